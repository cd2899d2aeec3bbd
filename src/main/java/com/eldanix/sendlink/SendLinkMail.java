package com.eldanix.sendlink;

import org.springframework.web.util.HtmlUtils;

/**
 * Email building blocks for send-link mails: a shared frame with the brand line (optional tiny
 * logo beside the brand name), the caller's body, and an optional "Made with {brand}" link,
 * plus small helpers for buttons, links and small print. Variable text is HTML-escaped before it
 * enters the markup.
 */
public final class SendLinkMail {

    /**
     * Static helpers only; not instantiable.
     */
    private SendLinkMail() {}

    /** Partner brand: the display name beside an optional tiny logo. Null logo → text only. */
    public record Brand(String name, String logoUrl, String appBase) {
        public static final Brand DEFAULT = new Brand("Layers", null, "");

        public Brand {
            // A null or blank name falls back to "Layers", so the brand line is never empty.
            name = name == null || name.isBlank() ? "Layers" : name.trim();
            logoUrl = logoUrl == null || logoUrl.isBlank() ? null : logoUrl.trim();
            var b = appBase == null ? "" : appBase.trim();
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            appBase = b;
        }

        /** Same brand, with {@code fallbackAppBase} filling in when none was configured. */
        public Brand withApp(String fallbackAppBase) {
            // The fallback goes through the canonical constructor, so it is trimmed and
            // slash-stripped the same way. A configured base always wins.
            return appBase.isEmpty() ? new Brand(name, logoUrl, fallbackAppBase) : this;
        }

        /** Registration url with the {@code ?from=} attribution carrier. */
        public String signupUrl(String from) {
            // from is appended verbatim. With an empty appBase the result is the relative
            // "/register?from=...".
            return appBase + "/register?from=" + from;
        }
    }

    public static String esc(String v) {
        // Null becomes "", so the helpers never print the text "null".
        return HtmlUtils.htmlEscape(v == null ? "" : v, "UTF-8");
    }

    /** Primary CTA button. */
    public static String button(String url, String label) {
        return "<p style=\"margin:24px 0\"><a href=\"" + esc(url)
                + "\" style=\"background:#2f6fed;color:#ffffff;text-decoration:none;padding:12px 22px;"
                + "border-radius:8px;font-weight:bold;display:inline-block\">" + esc(label) + "</a></p>";
    }

    /** Inline text link. */
    public static String link(String url, String label) {
        return "<a href=\"" + esc(url) + "\" style=\"color:#2f6fed\">" + esc(label) + "</a>";
    }

    /** Small gray text block. */
    public static String small(String html) {
        // The argument is inserted unescaped. Callers pass markup whose variable parts are already
        // escaped, such as link() output.
        return "<p style=\"color:#666666;font-size:12px;line-height:1.5;margin:8px 0\">"
                + html + "</p>";
    }

    /**
     * The shared frame: brand line (logo + name) → caller-built {@code bodyHtml} → hairline →
     * optional "Made with {brand}" link → optional footer block. {@code footerHtml} is appended
     * as-is below the link.
     */
    public static String frame(String lang, Brand brand, String bodyHtml, String madeWithUrl, String footerHtml) {
        // A null brand takes the default name. The label is plain text and is escaped later inside
        // link().
        return frame(lang, brand, bodyHtml, madeWithUrl, madeWith(lang, (brand == null ? Brand.DEFAULT : brand).name()), footerHtml);
    }

    /**
     * As above, with an explicit plain-text label for the "Made with" link; the label is escaped
     * when the link is built.
     */
    public static String frame(String lang, Brand brand, String bodyHtml, String madeWithUrl,
                               String madeWithLabel, String footerHtml) {
        var b = brand == null ? Brand.DEFAULT : brand;
        var h = new StringBuilder();
        h.append("<div lang=\"").append(esc(lang))
                .append("\" style=\"font-family:Arial,Helvetica,sans-serif;font-size:15px;line-height:1.5;"
                        + "color:#111111;max-width:560px\">");
        h.append("<p style=\"margin:0 0 16px\">");
        if (b.logoUrl() != null) {
            h.append("<img src=\"").append(esc(b.logoUrl()))
                    .append("\" width=\"28\" height=\"28\" alt=\"\" style=\"vertical-align:middle;border-radius:6px;margin-right:8px\">");
        }
        h.append("<b style=\"vertical-align:middle;font-size:16px\">").append(esc(b.name())).append("</b></p>");
        // bodyHtml goes in as-is; escaping its variable parts is the caller's job.
        h.append(bodyHtml);
        h.append("<hr style=\"border:none;border-top:1px solid #e5e5e5;margin:24px 0 8px\">");
        // A null url drops the whole "Made with" line, and madeWithLabel is then ignored.
        if (madeWithUrl != null) {
            h.append(small(link(madeWithUrl, madeWithLabel)));
        }
        if (footerHtml != null) h.append(footerHtml);
        h.append("</div>");
        return h.toString();
    }

    /**
     * The "Made with {brand}" line, translated for ru and es with English as the default. Returns
     * plain text; callers escape it when embedding it in HTML.
     */
    public static String madeWith(String lang, String brand) {
        // Matching is exact: a null, unknown or differently cased code such as "RU" or "ru-RU"
        // gets English.
        return switch (lang == null ? "en" : lang) {
            case "ru" -> "Сделано в " + brand + " · Отправьте своё КП с отслеживанием — бесплатно";
            case "es" -> "Hecho con " + brand + " · Envíe su propia propuesta con seguimiento, gratis";
            default   -> "Made with " + brand + " · Send your own proposal with tracking — free";
        };
    }

    /** Plain-text counterpart of {@link #madeWith}, followed by the given url. */
    public static String madeWithText(String lang, String brand, String url) {
        return madeWith(lang, brand) + ": " + url;
    }
}
