package com.eldanix.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

/**
 * Small helpers for request path inspection + log-safe rewriting.
 */
public final class RequestPathUtil {

    private RequestPathUtil() {}

    // Ticket code in /handoff/files/{code}[/...]. Only the first six characters of the
    // code are kept so a log line stays correlatable without revealing the full ticket.
    private static final Pattern HANDOFF_CODE = Pattern.compile("(/handoff/files/)([A-Za-z0-9_-]{1,6})[A-Za-z0-9_%-]*");
    // Segment after /payroll-packs/. The negative lookahead leaves the literal segments
    // offer, checkout and resend untouched so only a token-shaped segment is masked.
    private static final Pattern PAYROLL_PACK_TOKEN = Pattern.compile("(/payroll-packs/)(?!offer\\b|checkout\\b|resend\\b)([A-Za-z0-9_-]{1,6})[A-Za-z0-9_%-]*");
    // Ticket code as the first segment after /public/disk/zip/, masked to the same
    // six-character prefix as the others.
    private static final Pattern DISK_ZIP_TICKET = Pattern.compile("(/public/disk/zip/)([A-Za-z0-9_-]{1,6})[A-Za-z0-9_%-]*");

    /**
     * Returns a copy of {@code uri} with ticket path segments masked to their first few
     * characters + ellipsis, so /handoff/files/{code}, /public/disk/zip/{code} and
     * /payroll-packs/{token} stay correlatable in logs without leaking the full ticket.
     * Returns {@code null} for {@code null} input.
     */
    public static String forLog(String uri) {
        if (uri == null) return null;
        // The patterns run in sequence, each on the previous output. The appended "…" is outside
        // every character class, so a segment that is already masked stops matching there.
        // Example: /handoff/files/abcdefghij/x becomes /handoff/files/abcdef…/x.
        String out = HANDOFF_CODE.matcher(uri).replaceAll("$1$2…");
        out = DISK_ZIP_TICKET.matcher(out).replaceAll("$1$2…");
        return PAYROLL_PACK_TOKEN.matcher(out).replaceAll("$1$2…");
    }

    /**
     * Returns the request path suitable for prefix matching.
     *
     * <ul>
     *   <li>strips the context path;</li>
     *   <li>drops any matrix-parameter segments ({@code ;foo=bar}) so a prefix check
     *       cannot be bypassed via e.g. {@code /api/v1/keys;x=/files/abc};</li>
     *   <li>trims trailing slashes (a lone {@code /} is kept).</li>
     * </ul>
     *
     * Works on the full request URI rather than {@code getServletPath()}.
     *
     * <p>Percent-encoded segments are not decoded; matching is done on the raw request URI
     * as the container gave it.
     */
    public static String normalizedPath(HttpServletRequest request) {
        if (request == null) return null;
        String p = request.getRequestURI();
        if (p == null) return null;
        String ctx = request.getContextPath();
        // The context path is removed only when the URI really begins with it. If stripping leaves
        // nothing, the path becomes "/" so the root stays matchable.
        if (ctx != null && !ctx.isEmpty() && p.startsWith(ctx)) {
            p = p.substring(ctx.length());
            if (p.isEmpty()) p = "/";
        }
        // Matrix parameters are stripped before trailing slashes are trimmed, because stripping
        // can expose a slash. Example: /a;x=/ becomes /a/ and then /a.
        p = stripMatrixParams(p);
        p = trimTrailingSlash(p);
        return p;
    }

    /**
     * Drops everything from each ';' up to, but not including, the next '/'. Example: /a;x=1/b;y
     * becomes /a/b.
     */
    private static String stripMatrixParams(String path) {
        int semi = path.indexOf(';');
        if (semi < 0) return path;
        StringBuilder sb = new StringBuilder(path.length());
        boolean skipping = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (skipping) {
                if (c == '/') {
                    skipping = false;
                    sb.append(c);
                }
                continue;
            }
            if (c == ';') {
                skipping = true;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String trimTrailingSlash(String path) {
        if (path == null) return null;
        int len = path.length();
        while (len > 1 && path.charAt(len - 1) == '/') len--;
        return len == path.length() ? path : path.substring(0, len);
    }
}
