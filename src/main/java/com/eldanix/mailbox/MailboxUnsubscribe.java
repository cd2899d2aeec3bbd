package com.eldanix.mailbox;

/**
 * What a letter advertises for its own unsubscription, parsed from its
 * {@code List-Unsubscribe} (RFC 2369) and {@code List-Unsubscribe-Post}
 * (RFC 8058) headers.
 */
public record MailboxUnsubscribe(
        /** The first {@code http}/{@code https} target that has a host. */
        String http,
        /** The first {@code mailto} target, including the {@code mailto:} prefix. */
        String mailto,
        /**
         * {@link #http} is an {@code https} target on the default port and the
         * letter declared the RFC 8058 one-click contract.
         */
        boolean oneClick) {

    /** One angle-bracketed entry of {@code List-Unsubscribe}. */
    private static final java.util.regex.Pattern ENTRY = java.util.regex.Pattern.compile("<\\s*([^<>]+?)\\s*>");

    /**
     * Parse both headers, or {@code null} when the letter advertises no
     * {@code http(s)} or {@code mailto} target. Entries with other schemes are
     * skipped.
     */
    public static MailboxUnsubscribe of(String listUnsubscribe, String listUnsubscribePost) {
        if (listUnsubscribe == null || listUnsubscribe.isBlank()) {
            return null;
        }
        String http = null;
        String mailto = null;
        java.util.regex.Matcher entry = ENTRY.matcher(listUnsubscribe);
        while (entry.find()) {
            // Whitespace inside an entry is removed, so a URI broken across folded header lines is
            // read as one URI.
            String value = entry.group(1).replaceAll("\\s+", "");
            String scheme = schemeOf(value);
            // The first usable entry of each kind wins and later ones are ignored. An http(s)
            // entry without a host is skipped.
            if (http == null && (scheme.equals("https") || scheme.equals("http")) && hostOf(value) != null) {
                http = value;
            } else if (mailto == null && scheme.equals("mailto") && value.length() > "mailto:".length()) {
                mailto = value;
            }
        }
        if (http == null && mailto == null) {
            return null;
        }
        // One-click requires all of these: the kept target is https, it is on port 443 or has no
        // port, and the Post header reads List-Unsubscribe=One-Click. The header is compared
        // ignoring whitespace and case.
        boolean oneClick = http != null && schemeOf(http).equals("https") && defaultHttpsPort(http)
                && listUnsubscribePost != null
                && listUnsubscribePost.replaceAll("\\s+", "").equalsIgnoreCase("List-Unsubscribe=One-Click");
        return new MailboxUnsubscribe(http, mailto, oneClick);
    }

    private static String schemeOf(String uri) {
        int colon = uri.indexOf(':');
        // With no colon, or a colon at index 0, the result is empty, which matches no accepted
        // scheme.
        return colon <= 0 ? "" : uri.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean defaultHttpsPort(String uri) {
        try {
            int port = java.net.URI.create(uri).getPort();
            // -1 means the URI names no port, so the https default applies.
            return port == -1 || port == 443;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static String hostOf(String uri) {
        try {
            String host = java.net.URI.create(uri).getHost();
            return host == null || host.isBlank() ? null : host;
        } catch (IllegalArgumentException invalid) {
            // A malformed URI counts as having no host, so its entry is skipped.
            return null;
        }
    }
}
