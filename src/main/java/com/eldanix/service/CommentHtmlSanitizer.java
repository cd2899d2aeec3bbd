package com.eldanix.service;

import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Server-side sanitizer for user-authored comment/message rich text, applied where a
 * comment's body is persisted ({@link CommentService}).
 *
 * <p>A block-list drops active and foreign-content tags wholesale, event-handler attributes
 * are stripped, and URL attributes with unsafe schemes are removed, while benign formatting
 * is preserved.
 *
 * <p>Text with no {@code '<'} (the common plain-text comment) is returned unchanged.
 */
public final class CommentHtmlSanitizer {

    private CommentHtmlSanitizer() {}

    /**
     * Tags dropped wholesale, including their text content.
     */
    private static final String FORBIDDEN_TAGS =
            "script, style, iframe, frame, frameset, object, embed, applet, link, meta, base,"
                    + " form, input, button, textarea, select, option, svg, math, template, noscript";

    private static final Set<String> URL_ATTRS = Set.of("href", "src", "xlink:href", "action");
    private static final Set<String> SAFE_SCHEMES = Set.of("http", "https", "mailto", "tel");

    /**
     * Returns {@code html} with stored-XSS vectors removed, preserving benign formatting.
     * Plain text ({@code null}/empty or no {@code '<'}) is returned unchanged without parsing.
     */
    public static String clean(String html) {
        if (html == null || html.isEmpty()) return html;
        // Fast path: no markup → nothing to sanitize (and output equals input).
        if (html.indexOf('<') < 0) return html;

        // Parse as a body fragment (tags preserved; text & entities kept verbatim).
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);

        // Drop active/ foreign-parse content wholesale (text content included).
        doc.body().select(FORBIDDEN_TAGS).remove();

        // Strip event handlers anywhere, and unsafe (non-http(s)/mailto/tel) URLs in
        // URL attributes — EXCEPT a data:image/* URL on an <img>.
        for (Element el : doc.body().getAllElements()) {
            boolean isImage = "img".equals(el.tagName());
            for (Attribute attr : el.attributes().asList()) {
                String name = attr.getKey().toLowerCase(Locale.ROOT);
                if (name.startsWith("on") || name.equals("srcdoc") || name.equals("formaction")) {
                    el.removeAttr(attr.getKey());
                } else if (URL_ATTRS.contains(name) && !isAllowedAddress(attr.getValue(), isImage)) {
                    el.removeAttr(attr.getKey());
                }
            }
        }

        return doc.body().html();
    }

    /** True for an allowed address (any relative/fragment; http/https/mailto/tel), or —
     *  only on an {@code img} — a {@code data:image/*} payload. */
    private static boolean isAllowedAddress(String value, boolean insideImage) {
        String v = value.trim();
        int colon = v.indexOf(':');
        int slash = v.indexOf('/');
        if (colon < 0 || (slash >= 0 && slash < colon)) return true; // relative path/anchor/no scheme
        String scheme = v.substring(0, colon).toLowerCase(Locale.ROOT);
        if (SAFE_SCHEMES.contains(scheme)) return true;
        return insideImage && v.toLowerCase(Locale.ROOT).startsWith("data:image/");
    }
}
