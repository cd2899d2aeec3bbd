/*
 * Strips HTML mark tags, both opening tags with any attributes and closing tags,
 * case-insensitively, while leaving their inner text in place.
 */
package com.eldanix.util;

import java.util.regex.Pattern;

public final class HtmlMarkCleaner {
    /**
     * The \b stops longer tag names such as <marker> from matching.
     */
    private static final Pattern MARK_OPEN_TAG_PATTERN = Pattern.compile("(?i)<\\s*mark\\b[^>]*>");
    private static final Pattern MARK_CLOSE_TAG_PATTERN = Pattern.compile("(?i)</\\s*mark\\s*>");

    private HtmlMarkCleaner() {
    }

    public static String removeMarkTags(String html) {
        if (html == null || html.isEmpty()) {
            return html;
        }
        String withoutOpenTags = MARK_OPEN_TAG_PATTERN.matcher(html).replaceAll("");
        return MARK_CLOSE_TAG_PATTERN.matcher(withoutOpenTags).replaceAll("");
    }
}
