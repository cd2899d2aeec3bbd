/*
 * Builds two kinds of billing email: the AI credits exhaustion warning and the payment or
 * closing-documents confirmation. Each builder first resolves the language with lang and replaces
 * a null brand with the default. It then picks built-in text arrays for ru, es or en, or fetches
 * loop-mail text keys for any other supported language. The texts go in a fixed order into
 * ReminderTexts.MailBuilder. The receipt path also builds its subject with subject and its table
 * with rows, and fileName names the matching PDF attachment. Everything is static and keeps no
 * state between calls.
 */
package com.eldanix.aigate;

import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The AI billing letter family: the credits exhaustion warning and the payment
 * receipt. Russian, Spanish and English texts are built in; other supported
 * languages come from the loop-mail texts.
 */
public final class AiLetters {

  /** Letter kind of the exhaustion warning. */
  public static final String CREDITS = "ai-credits";

  /** Letter kind of a payment receipt. */
  public static final String RECEIPT = "receipt";

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private AiLetters() {}

  /** Resolves a locale tag to a supported language: blank gives ru, unsupported gives en. */
  public static String lang(String lang) {
    // A null or blank tag becomes ru without consulting LoopMailTexts. Any other tag is normalized
    // by LoopMailTexts.lang. ru and es are accepted even if LoopMailTexts.has reports them absent,
    // because their texts are built in here, and anything unknown falls back to en.
    if (lang == null || lang.isBlank()) return "ru";
    String l = LoopMailTexts.lang(lang);
    return (l.equals("ru") || l.equals("es") || LoopMailTexts.has(l)) ? l : "en";
  }

  /**
   * Used only for languages without built-in texts. Callers pass vars as alternating name and
   * value, for example "ws", ws.
   */
  private static String f(String lang, String key, String... vars) {
    return LoopMailTexts.f(lang, key, vars);
  }

  /**
   * ru, en and es show the amount string exactly as given, while other languages let LoopMailTexts
   * localize it.
   */
  private static String amount(String lang, String usd) {
    return (lang.equals("ru") || lang.equals("en") || lang.equals("es"))
        ? usd
        : LoopMailTexts.amount(lang, usd);
  }

  /**
   * Replacing null with DEFAULT keeps the later b.name() calls from failing.
   */
  private static SendLinkMail.Brand brand(SendLinkMail.Brand b) {
    return b == null ? SendLinkMail.Brand.DEFAULT : b;
  }

  private static String date(LocalDate d, String lang) {
    // A null date returns null, which the exhaustion letter uses to leave out its "until" clause.
    if (d == null) return null;
    if (lang.equals("ru") || lang.equals("en") || lang.equals("es")) {
      return d.format(
          DateTimeFormatter.ofPattern(
              "ru".equals(lang) ? "d MMMM yyyy" : "es".equals(lang) ? "d 'de' MMMM 'de' yyyy" : "MMMM d, yyyy",
              Locale.forLanguageTag(lang)));
    }
    // Languages other than ru, en and es get their date format from LoopMailTexts.
    return LoopMailTexts.date(lang, d);
  }

  // ── Credits exhaustion ──

  public static ReminderTexts.Letter creditsExhausted(
      String lang, SendLinkMail.Brand brand, String workspace, String topUpUrl, LocalDate resetsOn, String returnPath) {
    SendLinkMail.Brand b = brand(brand);
    String l = lang(lang);
    String app = b.name();
    // A null or blank workspace becomes an ellipsis so the sentences still read, and a given name
    // is trimmed.
    String ws = workspace == null || workspace.isBlank() ? "…" : workspace.trim();
    String when = date(resetsOn, l);
    // Every branch yields five strings in this order: subject, heading, lead paragraph, button
    // label and footer reason. The indices 0 to 4 used below rely on that order, so a new language
    // branch must keep it.
    String[] t =
        switch (l) {
          case "ru" ->
              new String[] {
                "Кредиты ИИ закончились",
                "Кредиты ИИ в «" + ws + "» закончились",
                "Помощник и другие функции ИИ в пространстве не работают"
                    + (when == null ? "" : " до " + when)
                    + ". Пополните кредиты — и всё сразу заработает снова.",
                "Пополнить",
                "Вы получили это письмо, потому что отвечаете за оплату пространства «"
                    + ws
                    + "» в "
                    + app
                    + ". Пишем один раз за расчётный период."
              };
          case "es" ->
              new String[] {
                "Se acabaron los créditos de IA",
                "Se acabaron los créditos de IA en «" + ws + "»",
                "El asistente y las demás funciones de IA del espacio no funcionarán"
                    + (when == null ? "" : " hasta el " + when)
                    + ". Recargue los créditos y todo volverá a funcionar al instante.",
                "Recargar",
                "Recibe este correo porque es responsable del pago del espacio «"
                    + ws
                    + "» en "
                    + app
                    + ". Le escribimos una vez por periodo."
              };
          case "en" ->
              new String[] {
                "Your AI credits have run out",
                "AI credits in “" + ws + "” have run out",
                "The assistant and other AI features in the workspace are paused"
                    + (when == null ? "" : " until " + when)
                    + ". Top up and everything works again right away.",
                "Top up",
                "You received this email because you are responsible for paying for the workspace “"
                    + ws
                    + "” in "
                    + app
                    + ". We write once per billing period."
              };
          // The lead uses a different key depending on whether a reset date is known, and only the
          // dated key receives "when".
          default ->
              new String[] {
                f(l, "credits.subject"),
                f(l, "credits.heading", "ws", ws),
                when == null ? f(l, "credits.lead") : f(l, "credits.leadUntil", "when", when),
                f(l, "credits.button"),
                f(l, "credits.why", "ws", ws, "app", app)
              };
        };
    // Consumes t in index order. The button links to topUpUrl and signup receives returnPath
    // unchanged.
    return ReminderTexts.MailBuilder.loop(l, CREDITS, b)
        .service()
        .subject(ReminderTexts.Subject.of(t[0]))
        .heading(t[1])
        .p(t[2])
        .button(t[3], topUpUrl)
        .why(t[4])
        .signup(returnPath)
        .letter();
  }

  // ── Payment receipt / closing documents ──

  /** Which confirmation this is: a payment receipt or the closing documents for an invoice. */
  public enum Kind {
    RECEIPT,
    CLOSING
  }

  /** Raw fields of one confirmation. */
  public record Receipt(
      Kind kind,
      String number,
      long tokens,
      String amount,
      String payment,
      String payer,
      String seller,
      LocalDate paidOn) {}

  /**
   * Appends the number to the subject, and the CLOSING kind switches the wording to invoice
   * closing documents.
   */
  static String subject(String lang, Receipt r) {
    boolean closing = r.kind() == Kind.CLOSING;
    return switch (lang(lang)) {
      case "ru" -> (closing ? "Закрывающие документы по счёту " : "Чек за вычисления ") + r.number();
      case "es" -> (closing ? "Documentos de cierre de la factura " : "Recibo de cómputo ") + r.number();
      case "en" -> (closing ? "Closing documents for invoice " : "Compute receipt ") + r.number();
      default -> f(lang(lang), closing ? "receipt.subjectClosing" : "receipt.subject", "number", r.number());
    };
  }

  /**
   * Label and value rows of the confirmation table; blank optional fields are left out.
   */
  public static List<String[]> rows(String lang, Receipt r) {
    String l = lang(lang);
    boolean closing = r.kind() == Kind.CLOSING;
    // Rows keep a fixed order: number, paid date, payment, volume, payer, seller and amount.
    // Number, volume and amount are always present. A RECEIPT with no paid date and a blank
    // payment, payer and seller therefore yields just three rows.
    List<String[]> rows = new ArrayList<>();
    switch (l) {
      case "ru" -> {
        rows.add(new String[] {closing ? "Счёт" : "Заказ", r.number()});
        if (r.paidOn() != null) rows.add(new String[] {"Дата оплаты", date(r.paidOn(), l)});
        if (!blank(r.payment())) rows.add(new String[] {"Платёж", r.payment()});
        // Built-in languages print tokens with no digit grouping, so 1500000 shows as "1500000".
        // CLOSING relabels the figure as credits.
        rows.add(new String[] {closing ? "Кредитов" : "Объём, токенов", String.valueOf(r.tokens())});
        if (!blank(r.payer())) rows.add(new String[] {"Плательщик", r.payer()});
        if (!blank(r.seller())) rows.add(new String[] {"Продавец", r.seller()});
        rows.add(new String[] {"Сумма", r.amount()});
      }
      case "es" -> {
        rows.add(new String[] {closing ? "Factura" : "Pedido", r.number()});
        if (r.paidOn() != null) rows.add(new String[] {"Fecha de pago", date(r.paidOn(), l)});
        if (!blank(r.payment())) rows.add(new String[] {"Pago", r.payment()});
        rows.add(new String[] {closing ? "Créditos" : "Volumen, tokens", String.valueOf(r.tokens())});
        if (!blank(r.payer())) rows.add(new String[] {"Pagador", r.payer()});
        if (!blank(r.seller())) rows.add(new String[] {"Vendedor", r.seller()});
        rows.add(new String[] {"Importe", r.amount()});
      }
      case "en" -> {
        rows.add(new String[] {closing ? "Invoice" : "Order", r.number()});
        if (r.paidOn() != null) rows.add(new String[] {"Paid on", date(r.paidOn(), l)});
        if (!blank(r.payment())) rows.add(new String[] {"Payment", r.payment()});
        rows.add(new String[] {closing ? "Credits" : "Volume, tokens", String.valueOf(r.tokens())});
        if (!blank(r.payer())) rows.add(new String[] {"Payer", r.payer()});
        if (!blank(r.seller())) rows.add(new String[] {"Seller", r.seller()});
        rows.add(new String[] {"Amount", r.amount()});
      }
      default -> {
        rows.add(new String[] {f(l, closing ? "receipt.invoice" : "receipt.order"), r.number()});
        if (r.paidOn() != null) rows.add(new String[] {f(l, "receipt.paidOn"), date(r.paidOn(), l)});
        if (!blank(r.payment())) rows.add(new String[] {f(l, "receipt.payment"), r.payment()});
        // Languages outside the built-in three group digits with their own locale's integer
        // format.
        rows.add(new String[] {
          f(l, closing ? "receipt.credits" : "receipt.tokens"),
          NumberFormat.getIntegerInstance(LoopMailTexts.locale(l)).format(r.tokens())
        });
        if (!blank(r.payer())) rows.add(new String[] {f(l, "receipt.payer"), r.payer()});
        if (!blank(r.seller())) rows.add(new String[] {f(l, "receipt.seller"), r.seller()});
        // Unlike the built-in branches, this one passes the amount through amount(), which
        // delegates to LoopMailTexts.
        rows.add(new String[] {f(l, "receipt.amount"), amount(l, r.amount())});
      }
    }
    return rows;
  }

  /** File name for the PDF attachment: keeps only ASCII letters, digits and hyphens of the number. */
  public static String fileName(Receipt r) {
    // Strips every character except A–Z, a–z, 0–9 and hyphens, so a RECEIPT numbered "A 12/b-7"
    // gives receipt-A12b-7.pdf. A null number, or one that loses every character such as "///",
    // falls back to 1, as in closing-1.pdf.
    String n = r.number() == null ? "" : r.number().replaceAll("[^A-Za-z0-9-]", "");
    return (r.kind() == Kind.CLOSING ? "closing-" : "receipt-") + (n.isEmpty() ? "1" : n) + ".pdf";
  }

  /**
   * The array order here is heading, lead, button label and reason. The subject comes separately
   * from subject(), and only the CLOSING lead embeds the number.
   */
  public static ReminderTexts.Letter receipt(String lang, SendLinkMail.Brand brand, Receipt r, String creditsUrl) {
    SendLinkMail.Brand b = brand(brand);
    String l = lang(lang);
    String app = b.name();
    boolean closing = r.kind() == Kind.CLOSING;
    String[] t =
        switch (l) {
          case "ru" ->
              new String[] {
                closing ? "Счёт оплачен — закрывающие документы" : "Спасибо за оплату",
                closing
                    ? "Счёт " + r.number() + " оплачен, кредиты начислены. Документ — во вложении (PDF)."
                    : "Оплата прошла, кредиты начислены. Чек — во вложении (PDF).",
                "Открыть кредиты",
                "Вы получили это письмо, потому что оплатили вычисления в "
                    + app
                    + ". Сохраните его — это ваш чек."
              };
          case "es" ->
              new String[] {
                closing ? "Factura pagada: documentos de cierre" : "Gracias por su pago",
                closing
                    ? "La factura " + r.number() + " está pagada y los créditos acreditados. El documento va adjunto (PDF)."
                    : "El pago se realizó y los créditos están acreditados. El recibo va adjunto (PDF).",
                "Abrir créditos",
                "Recibe este correo porque pagó cómputo en "
                    + app
                    + ". Guárdelo: es su recibo."
              };
          case "en" ->
              new String[] {
                closing ? "Invoice paid — closing documents" : "Thank you for your payment",
                closing
                    ? "Invoice " + r.number() + " is paid and the credits are added. The document is attached (PDF)."
                    : "The payment went through and the credits are added. The receipt is attached (PDF).",
                "Open credits",
                "You received this email because you paid for compute in "
                    + app
                    + ". Keep it — it is your receipt."
              };
          default ->
              new String[] {
                f(l, closing ? "receipt.headingClosing" : "receipt.heading"),
                closing ? f(l, "receipt.leadClosing", "number", r.number()) : f(l, "receipt.lead"),
                f(l, "receipt.button"),
                f(l, "receipt.why", "app", app)
              };
        };
    // The subject and table are built with the already resolved language, so they match the body
    // text.
    ReminderTexts.MailBuilder m =
        ReminderTexts.MailBuilder.loop(l, RECEIPT, b)
            .service()
            .subject(ReminderTexts.Subject.of(subject(l, r)))
            .heading(t[0])
            .p(t[1])
            .table(rows(l, r), true);
    // A null creditsUrl leaves the letter without a button, while the footer reason is still
    // added.
    if (creditsUrl != null) m.button(t[2], creditsUrl);
    return m.why(t[3]).letter();
  }

  private static boolean blank(String v) {
    // Treats null and whitespace-only values alike, which is how rows drops empty optional fields.
    return v == null || v.isBlank();
  }
}
