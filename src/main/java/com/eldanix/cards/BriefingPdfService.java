/*
 * Builds two printable PDF forms from briefing data: a landscape journal with one row per
 * assignment, and a portrait knowledge-check protocol for one assignment. Each public method looks
 * up employee names through the user repository, puts escaped values into fixed Russian-language
 * HTML, and passes it to render, which adds the page style and runs the PDF renderer. The page
 * text cannot break the XML the renderer parses, because every dynamic value goes through esc.
 */
package com.eldanix.cards;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/** Renders a printable briefing journal and knowledge-check protocols as PDF from Layers briefing data. */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class BriefingPdfService {

  /**
   * Classpath path to the font that render embeds, so Cyrillic text has glyphs in the PDF.
   */
  private static final String FONT =
      "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
  private final UserRepository users;

  public BriefingPdfService(UserRepository users) { this.users = users; }

  public byte[] printableJournal(Briefing b, List<BriefingAssignment> rows) {
    // Loads all the users in one query instead of one query per row. Assignments whose user is not
    // found fall back to showing the raw user id.
    Map<UUID,User> employees = users.findAllById(rows.stream().map(BriefingAssignment::getUserId).toList())
        .stream().collect(Collectors.toMap(User::getId, Function.identity()));
    StringBuilder t = new StringBuilder();
    int n = 1;
    for (BriefingAssignment a : rows) {
      User u = employees.get(a.getUserId());
      // Writes eleven cells to match the eleven header columns. Only the number, date, name and
      // briefing title are filled in; the other cells stay blank so they can be completed and
      // signed by hand. The number starts at 1 and counts assignments in list order.
      t.append("<tr><td>").append(n++).append("</td><td>").append(esc(date(a.getCompletedAt()))).append("</td><td>")
       .append(esc(u == null ? a.getUserId().toString() : u.getName())).append("</td><td></td><td></td><td></td><td></td><td></td><td>")
       .append(esc(b.getTitle())).append("</td><td></td><td></td></tr>");
    }
    // Without assignments the journal still gets one blank row for the briefing
    if (rows.isEmpty()) t.append("<tr><td>1</td><td></td><td></td><td></td><td></td><td></td><td></td><td></td><td>").append(esc(b.getTitle())).append("</td><td></td><td></td></tr>");
    // The rows in t are already escaped, so the builder is appended as is; only the title is
    // escaped here.
    String html = "<h1>Журнал регистрации инструктажей по охране труда</h1>"
      + "<p><b>Работодатель:</b> ________________________________ &#160; <b>Подразделение:</b> ________________________________</p>"
      + "<p class='warning'><b>Вспомогательная форма для печати.</b> Журнал инструктажей по охране труда ведётся на бумаге с личными подписями. Электронные данные Layers не заменяют бумажный журнал.</p>"
      + "<p><b>Инструктаж:</b> " + esc(b.getTitle()) + "</p>"
      + "<table><thead><tr><th>№</th><th>Дата</th><th>Ф.И.О. инструктируемого</th><th>Год рождения</th><th>Профессия, должность</th><th>Подразделение</th><th>Вид инструктажа и причина проведения</th><th>Ф.И.О. и должность инструктирующего</th><th>Программа, инструкция или локальный акт</th><th>Подпись инструктируемого</th><th>Подпись инструктирующего</th></tr></thead><tbody>" + t
      + "</tbody></table><p class='law'>Форма утверждается работодателем. Реквизиты подготовлены по пп. 86–88 Правил обучения по охране труда, утв. постановлением Правительства РФ № 2464. Ограничение электронного кадрового документооборота: ч. 3 ст. 22.1 ТК РФ.</p>";
    return render(html, true);
  }

  /**
   * Builds a one-page protocol for a single assignment. The organization name is supplied by the
   * caller, and the commission fields are left as lines to fill in by hand.
   */
  public byte[] knowledgeProtocol(Briefing b, BriefingAssignment a, String organization) {
    User u = users.findById(a.getUserId()).orElse(null);
    String fio = u == null ? a.getUserId().toString() : u.getName();
    // Names a signature id as the identification method when the assignment has one, and otherwise
    // the Layers account id. The text is escaped when it is inserted below.
    String mode = a.getSignatureId() == null ? "учётная запись Layers (userId " + a.getUserId() + ")" : "электронная подпись в Диске (идентификатор " + a.getSignatureId() + ")";
    // A passed value of null prints as unsatisfactory. A null score prints a dash, while a score
    // of 85 prints "(85 %)".
    String html = "<h1>ПРОТОКОЛ<br/>проверки знаний: " + esc(b.getTitle()) + "</h1>"
      + "<p class='center'>№ " + esc(b.getId().toString()) + " / " + esc(a.getUserId().toString()) + "</p>"
      + "<table class='protocol'>"
      + "<tr><th>Организация</th><td>" + esc(organization) + "</td></tr>"
      + "<tr><th>Приказ о создании комиссии (дата и номер)</th><td>________________________________________</td></tr>"
      + "<tr><th>Председатель, заместители и члены комиссии</th><td>________________________________________</td></tr>"
      + "<tr><th>Дата проверки</th><td>" + esc(date(a.getCompletedAt())) + "</td></tr>"
      + "<tr><th>Работник</th><td>" + esc(fio) + "</td></tr>"
      + "<tr><th>Профессия (должность), место работы</th><td>________________________________________</td></tr>"
      + "<tr><th>Программа обучения / материал и продолжительность</th><td>" + esc(b.getTitle()) + "</td></tr>"
      + "<tr><th>Результат</th><td>" + (Boolean.TRUE.equals(a.getPassed()) ? "удовлетворительно" : "неудовлетворительно") + " (" + (a.getScore() == null ? "—" : a.getScore() + " %") + ")</td></tr>"
      + "<tr><th>Регистрационный номер в реестре обученных лиц</th><td>________________________________________</td></tr>"
      + "<tr><th>Способ идентификации работника</th><td>" + esc(mode) + "</td></tr>"
      + "</table><p>Председатель комиссии ____________________ / ____________________</p>"
      + "<p>Члены комиссии __________________________ / ____________________</p>"
      + "<p>Работник _________________________________ / " + esc(fio) + "</p>"
      + "<p class='law'>Электронный протокол сформирован в соответствии с п. 93 Правил обучения по охране труда, утв. постановлением Правительства РФ № 2464. По запросу работника протокол или выписка выдаётся на бумаге (п. 94). Этот протокол проверки знаний не заменяет бумажный журнал инструктажей по охране труда.</p>";
    return render(html, false);
  }

  /**
   * Wraps the body in an XHTML page with A4 size and shared table styles. landscape gives the wide
   * journal table room for its eleven columns. The paginate property lets long tables continue
   * across pages.
   */
  private static byte[] render(String body, boolean landscape) {
    // The renderer parses the page as XML, so markup must be well formed. That is why bodies use
    // <br/> and &#160; rather than named HTML entities.
    String html = "<html xmlns='http://www.w3.org/1999/xhtml'><head><meta charset='UTF-8'/><style>"
      + "@page{size:A4" + (landscape ? " landscape" : "") + ";margin:12mm}"
      + "body{font-family:'Liberation Sans',sans-serif;font-size:9pt;color:#111}h1{text-align:center;font-size:14pt;margin:0 0 6mm}"
      + "table{width:100%;border-collapse:collapse;-fs-table-paginate:paginate}th,td{border:.6pt solid #222;padding:2mm;vertical-align:top}"
      + "th{font-weight:bold}.warning{border:1pt solid #222;padding:3mm;font-size:9pt}.law{font-size:8pt;margin-top:6mm}.center{text-align:center}.protocol th{width:38%;text-align:left}"
      + "</style></head><body>" + body + "</body></html>";
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      PdfRendererBuilder b = new PdfRendererBuilder();
      b.useFastMode();
      // The family name registered here must match the font-family in the CSS, or the renderer
      // will not use the embedded font.
      b.useFont(BriefingPdfService::font, "Liberation Sans");
      // With a null base URI, no relative resources are resolved, so the page relies only on its
      // inline style and the registered font.
      b.withHtmlContent(html, null);
      b.toStream(os);
      b.run();
      return os.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot render briefing PDF", e);
    }
  }

  /**
   * Called by the renderer as a font supplier. Each call opens a new stream on the classpath
   * resource.
   */
  private static InputStream font() {
    return BriefingPdfService.class.getResourceAsStream(FONT);
  }

  /**
   * Creates a new formatter on each call because SimpleDateFormat is not thread-safe. The output
   * is day.month.four-digit year in the JVM default time zone, and null becomes an empty cell.
   */
  private static String date(Date d) { return d == null ? "" : new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(d); }
  /**
   * Replaces & first so the entities added afterwards are not escaped again; for example "A&B<"
   * becomes "A&amp;B&lt;". null becomes an empty string.
   */
  private static String esc(String s) { return s == null ? "" : s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
}
