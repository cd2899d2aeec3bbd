/*
 * Builds the subject, HTML body and plain-text body of the e-mail that carries a one-time signing
 * code. of normalizes the language and asks texts twice for the localized phrases: once with
 * HTML-escaped document and sender names and once with raw ones. It then assembles both bodies
 * around the same code. An unsubscribe line is added to both bodies only when a non-blank URL is
 * given.
 */
package com.eldanix.sendlink.sign;

import org.springframework.web.util.HtmlUtils;

/**
 * The one-time-code letter in the signer's language, with an optional unsubscribe link.
 */
final class SignCodeLetters {

    private SignCodeLetters() {}

    record Letter(String subject, String html, String text) {}

    static Letter of(String lang, String code, String documentName, String senderName,
                     String unsubscribeUrl) {
        String l = SignAgreementTexts.normalize(lang);
        // Escape interpolations for the HTML part only; text part gets raw values.
        String doc = documentName == null ? "" : documentName;
        String who = senderName == null ? "" : senderName;
        // HTML phrases: a name such as "A&B" appears here as "A&amp;B" but stays raw in p.
        String[] h = texts(l, code, HtmlUtils.htmlEscape(doc), HtmlUtils.htmlEscape(who));
        String[] p = texts(l, code, doc, who);
        StringBuilder html = new StringBuilder("<p>").append(h[1]).append("</p>")
                .append("<p style=\"font-size:28px;letter-spacing:6px;font-weight:bold\">")
                .append(code).append("</p>")
                .append("<p style=\"color:#666;font-size:12px\">").append(h[2]).append("</p>");
        StringBuilder text = new StringBuilder(p[1]).append("\n\n").append(code)
                .append("\n\n").append(p[2]).append("\n");
        if (unsubscribeUrl != null && !unsubscribeUrl.isBlank()) {
            // The URL is escaped for the href attribute; the text body repeats it unescaped after
            // the localized label.
            html.append("<p style=\"color:#666;font-size:12px\"><a href=\"")
                    .append(HtmlUtils.htmlEscape(unsubscribeUrl)).append("\">").append(h[3]).append("</a></p>");
            text.append("\n").append(p[3]).append(": ").append(unsubscribeUrl).append("\n");
        }
        // The subject comes from the raw variant because a mail header is not HTML, and escaped
        // entities would show literally.
        return new Letter(p[0], html.toString(), text.toString());
    }

    /** [subject, intro, validity, unsubscribe]. */
    private static String[] texts(String l, String code, String doc, String who) {
        // Only ru, de, es and ja have their own wording. en, id and pt are all valid results of
        // normalize, and each gets the English phrases from the default branch.
        return switch (l) {
            case "ru" -> new String[] {
                    "Код для подписи: " + code,
                    "Ваш код для подписи документа «" + doc + "»"
                            + (who.isEmpty() ? "" : " от " + who) + ":",
                    "Код действует 10 минут. Если вы не просили код, просто не вводите его.",
                    "Отписаться от писем по этому документу" };
            case "de" -> new String[] {
                    "Ihr Signaturcode: " + code,
                    "Ihr Code zum Unterschreiben von „" + doc + "“"
                            + (who.isEmpty() ? "" : " von " + who) + ":",
                    "Der Code ist 10 Minuten gültig. Wenn Sie ihn nicht angefordert haben, geben Sie ihn einfach nicht ein.",
                    "Keine E-Mails mehr zu diesem Dokument" };
            case "es" -> new String[] {
                    "Su código de firma: " + code,
                    "Su código para firmar «" + doc + "»"
                            + (who.isEmpty() ? "" : " de " + who) + ":",
                    "El código es válido durante 10 minutos. Si no lo solicitó, simplemente no lo introduzca.",
                    "Dejar de recibir correos sobre este documento" };
            case "ja" -> new String[] {
                    "署名用コード: " + code,
                    "「" + doc + "」" + (who.isEmpty() ? "" : "（" + who + "）")
                            + "に署名するためのコード:",
                    "コードの有効期限は10分です。心当たりがない場合は、入力しないでください。",
                    "この書類に関するメールの配信を停止する" };
            // Example: doc "Lease" with who "" gives the intro "Your code to sign “Lease”:"; with
            // who "HR" it ends " from HR:".
            default -> new String[] { // en
                    "Your signing code: " + code,
                    "Your code to sign “" + doc + "”"
                            + (who.isEmpty() ? "" : " from " + who) + ":",
                    "The code is valid for 10 minutes. If you did not request it, simply do not enter it.",
                    "Stop emails about this document" };
        };
    }
}
