package com.eldanix.mailbox.service;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Очистка HTML тела письма: разрешена обычная вёрстка и медиа,
 * всё исполняемое вырезается.
 */
final class MailboxHtmlSanitizer {

    private MailboxHtmlSanitizer() {
    }

    /** Relaxed плюс выравнивание блоков; ftp-ссылки и относительные ссылки не пропускаем. */
    private static final Safelist SAFELIST = Safelist.relaxed()
            .addAttributes("p", "align")
            .addAttributes("div", "align")
            .addAttributes("blockquote", "align")
            .addAttributes("h1", "align")
            .addAttributes("h2", "align")
            .addAttributes("h3", "align")
            .removeProtocols("a", "href", "ftp")
            .preserveRelativeLinks(false);

    /**
     * Очищает тело письма; null — если оно пустое или после очистки ничего не осталось.
     */
    static String clean(String html) {
        if (html == null || html.isBlank()) {
            return null;
        }
        // Markup that cleans down to whitespace returns null, the same as blank input.
        String cleaned = Jsoup.clean(html, SAFELIST);
        return cleaned.isBlank() ? null : cleaned;
    }
}
