/*
 * Builds rejection letters for suppliers whose tender proposal lost. forLosers skips the winning
 * index and calls render for every other response. render normalises request, recipient and sender
 * fields, picks a wording by language, and turns one list of paragraphs into both a plain-text and
 * an HTML body, while join and blank make missing optional fields vanish rather than leave empty
 * lines.
 */
package com.eldanix.sendlink.tender;

import java.util.ArrayList;
import java.util.List;

/**
 * Письма отказа поставщикам, чьё предложение не выбрано.
 */
public final class DeclineLetters {

  private DeclineLetters() {}

  /** Готовое письмо одному поставщику: адрес, имя, тема, текст и тот же текст в простом HTML. */
  public record Letter(String toEmail, String toName, String subject, String text, String html) {}

  /** Кто подписывает от имени заказчика. */
  public record Sender(String name, String title, String organization) {}

  /** Письма всем проигравшим, если победитель определён однозначно. */
  public static List<Letter> forLosers(
      TenderRequest request,
      List<SupplierResponse> responses,
      TenderScoring.Result result,
      Sender sender,
      String language) {
    List<Letter> out = new ArrayList<>();
    // With no winner or a tie nobody is told they lost, so the result is an empty list instead of
    // letters to everyone.
    if (result.winner() == null || result.tie()) return out;
    for (int i = 0; i < responses.size(); i++) {
      // winner() is an index into responses, so with winner 1 of three responses letters go to
      // indices 0 and 2.
      if (i == result.winner()) continue;
      out.add(render(request, responses.get(i), sender, language));
    }
    return out;
  }

  public static Letter render(
      TenderRequest request, SupplierResponse to, Sender sender, String language) {
    // The switch compares against "ja", "de", "es" and "ru"; any other value returned by
    // TenderLang.of gets the English wording.
    String lang = TenderLang.of(language);
    String title = request.title().trim();
    // Идентификатор прибавляем к теме только если он задан.
    String ref = blank(request.reference()) ? "" : request.reference().trim();
    // With reference "T-7" and title "Fleet" the subject stem is "T-7 — Fleet"; a blank reference
    // leaves just "Fleet".
    String subjectRef = ref.isEmpty() ? title : ref + " — " + title;
    // name stays null, not empty, so each language can fall back to its impersonal greeting; the
    // Letter also carries it as toName.
    String name = blank(to.contactName()) ? null : to.contactName().trim();
    String company = blank(to.company()) ? "" : to.company().trim();
    // The sender's organization is preferred, then the request's; if both are blank the signature
    // has no organization line.
    String org =
        sender != null && !blank(sender.organization())
            ? sender.organization().trim()
            : blank(request.organization()) ? "" : request.organization().trim();
    // A null sender is allowed: name and title become empty and join leaves them out of the
    // signature.
    String signName = sender != null && !blank(sender.name()) ? sender.name().trim() : "";
    String signTitle = sender != null && !blank(sender.title()) ? sender.title().trim() : "";

    String subject;
    List<String> paras = new ArrayList<>();
    switch (lang) {
      case "ja" -> {
        subject = "お見積りの件につきまして（" + subjectRef + "）";
        // Company first, person on the next line; with a blank company the paragraph starts with a
        // newline that the later strip calls remove.
        paras.add(company + (name == null ? "\nご担当者様" : "\n" + name + "様"));
        paras.add(
            "いつも大変お世話になっております。"
                + org
                + (signName.isEmpty() ? "でございます。" : "の" + signName + "でございます。"));
        paras.add(
            "このたびは「"
                + title
                + "」のお見積りにつきまして、ご多忙のところ丁寧なご提案をいただき、誠にありがとうございました。");
        paras.add(
            "社内にて慎重に検討を重ねました結果、誠に恐縮ではございますが、今回はご提案を見送らせていただくことと"
                + "なりました。ご期待に沿えず大変申し訳ございません。何卒ご理解賜りますようお願い申し上げます。");
        paras.add(
            "ご提案に多くのお時間とご尽力を賜りましたこと、心より御礼申し上げます。"
                + "また別の機会がございました際には、ぜひご相談させていただければ幸いです。");
        paras.add("末筆ながら、貴社のますますのご発展をお祈り申し上げます。");
        // Unlike the other languages the order is organization, title, name, and the line may be
        // entirely empty.
        paras.add(join("\n", org, signTitle, signName));
      }
      case "de" -> {
        subject = subjectRef + ": Ergebnis Ihres Angebots";
        paras.add(name == null ? "Sehr geehrte Damen und Herren," : "Guten Tag " + name + ",");
        paras.add(
            "vielen Dank für Ihr Angebot zu „" + title + "“ und die Zeit, die Ihr Team in die Ausarbeitung investiert hat.");
        paras.add(
            "Wir haben alle Angebote anhand der veröffentlichten Kriterien sorgfältig geprüft und"
                + " uns entschieden, den Auftrag an einen anderen Anbieter zu vergeben. Wir bedauern,"
                + " Ihnen keine bessere Nachricht geben zu können.");
        paras.add(
            "Wenn Sie wissen möchten, wie Ihr Angebot bewertet wurde, antworten Sie gern auf diese"
                + " Nachricht – wir vereinbaren dann ein kurzes Gespräch. Wir würden uns freuen, Sie"
                + " bei künftigen Anfragen wieder unter den Anbietern zu sehen.");
        // Since join drops blank parts, knowing only the organization gives "Mit freundlichen
        // Grüßen" followed by that single line.
        paras.add("Mit freundlichen Grüßen\n" + join("\n", signName, signTitle, org));
      }
      case "es" -> {
        subject = subjectRef + ": resultado de la evaluación";
        paras.add(name == null ? "Estimados señores:" : "Estimado/a " + name + ":");
        paras.add(
            "Le agradecemos sinceramente su propuesta para «" + title + "» y el tiempo que su"
                + " equipo dedicó a prepararla.");
        paras.add(
            "Tras evaluar todas las propuestas según los criterios publicados, hemos decidido"
                + " adjudicar el contrato a otro proveedor. Lamentamos no poder darle una respuesta"
                + " favorable en esta ocasión.");
        paras.add(
            "Si desea conocer cómo se valoró su propuesta, responda a este mensaje y concertaremos"
                + " una breve llamada. Será un placer contar con su participación en futuras convocatorias.");
        paras.add("Atentamente,\n" + join("\n", signName, signTitle, org));
      }
      case "ru" -> {
        subject =
            subjectRef
                + ": итоги рассмотрения предложений";
        paras.add(name == null ? "Добрый день!" : "Здравствуйте, " + name + "!");
        paras.add("Благодарим вас за предложение по закупке «" + title + "» и за время, "
                + "которое ваша команда уделила его подготовке.");
        paras.add("Мы рассмотрели все предложения по опубликованным критериям и приняли решение "
                + "выбрать другого поставщика. Жаль, что в этот раз не можем ответить вам согласием.");
        paras.add("Если хотите узнать, как было оценено ваше предложение, ответьте на это письмо — "
                + "договоримся о коротком звонке. Будем рады вашим предложениям в следующих закупках.");
        paras.add("С уважением,\n" + join("\n", signName, signTitle, org));
      }
      default -> {
        subject = subjectRef + ": outcome of your proposal";
        paras.add(name == null ? "Hello," : "Dear " + name + ",");
        paras.add(
            "Thank you for your proposal for " + title + " and for the time your team put into it.");
        paras.add(
            "After evaluating all proposals against the published criteria, we have decided to award"
                + " the contract to another supplier. We are sorry not to have better news this time.");
        paras.add(
            "If you would like a short debrief on how your proposal was scored, reply to this message"
                + " and we will arrange a call. We would be glad to receive your proposals for future requests.");
        paras.add("Sincerely,\n" + join("\n", signName, signTitle, org));
      }
    }
    // strip trims the leading newline of a company-less Japanese greeting and the trailing newline
    // left when a closing has no signature lines.
    String text = String.join("\n\n", paras).strip();
    // Each paragraph becomes one p element; br tags are inserted after ComparisonWorkbook.xmlText,
    // so they never pass through that call.
    StringBuilder html = new StringBuilder();
    for (String p : paras) {
      // An all-blank paragraph, such as an empty Japanese signature, produces no empty p element.
      if (p.isBlank()) continue;
      html.append("<p>")
          .append(ComparisonWorkbook.xmlText(p.strip()).replace("\n", "<br>"))
          .append("</p>");
    }
    return new Letter(to.contactEmail(), name, subject, text, html.toString());
  }

  /**
   * Keeps non-blank parts in order: join(",", "", "a", null, "b") gives "a,b", and all-blank input
   * gives an empty string.
   */
  private static String join(String sep, String... parts) {
    List<String> out = new ArrayList<>();
    for (String p : parts) if (!blank(p)) out.add(p);
    return String.join(sep, out);
  }

  /**
   * Null and whitespace-only strings both count as missing throughout this class.
   */
  private static boolean blank(String s) {
    return s == null || s.isBlank();
  }
}
