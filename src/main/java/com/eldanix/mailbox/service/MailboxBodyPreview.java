package com.eldanix.mailbox.service;

import org.jsoup.Jsoup;

/**
 * Короткое превью тела письма — одна строка без разметки и лишних пробелов.
 */
final class MailboxBodyPreview {

    /** Наибольшая длина превью до обрезки. */
    private static final int MAX_CHARS = 200;

    private MailboxBodyPreview() {
    }

    /**
     * @return очищенное превью, либо {@code null}, если у письма вообще нет текста.
     */
    static String of(String textBody, String htmlBody) {
        String plain = plainText(textBody, htmlBody);
        if (plain == null) {
            return null;
        }
        // Любые пробелы и переводы строк склеиваются в одну строку: список рисует одну строку.
        String collapsed = plain.trim().replaceAll("\\s+", " ");
        // HTML made only of tags or whitespace gives an empty string here and ends up as null.
        if (collapsed.isBlank()) {
            return null;
        }
        if (collapsed.length() <= MAX_CHARS) {
            return collapsed;
        }
        // Cut to 200 characters, trim the trailing space, then add one ellipsis, so the result
        // never exceeds 201 characters.
        return collapsed.substring(0, MAX_CHARS).trim() + "…";
    }

    /**
     * @return текст письма безо всякой разметки. Text-часть оставляем как есть, а из HTML
     * убираем теги через jsoup.
     */
    private static String plainText(String textBody, String htmlBody) {
        // The text part wins whenever it has content, even if HTML is also present. A blank text
        // part falls back to HTML.
        if (textBody != null && !textBody.isBlank()) {
            return textBody;
        }
        if (htmlBody != null && !htmlBody.isBlank()) {
            return Jsoup.parse(htmlBody).text();
        }
        return null;
    }
}
