package com.eldanix.carddav;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The public CardDAV server URL ({@code …/carddav/}) as a client outside reaches it: forwarded
 * host and proto win over the request's own; the scheme falls back to https.
 */
public final class CardDavPublicUrl {

    private CardDavPublicUrl() {}

    public static String of(HttpServletRequest request) {
        String host = first(request.getHeader("X-Forwarded-Host"));
        if (host == null) host = first(request.getHeader("Host"));
        if (host == null) host = hostWithPort(request);
        String proto = first(request.getHeader("X-Forwarded-Proto"));
        if (proto == null) proto = request.getScheme();
        if (proto == null || proto.isBlank()) proto = "https";
        if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        return proto + "://" + host + contextPath + "/carddav/";
    }

    private static String hostWithPort(HttpServletRequest request) {
        String name = request.getServerName();
        if (name == null || name.isBlank()) return "";
        int port = request.getServerPort();
        String scheme = request.getScheme();
        if (port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
            return name;
        }
        return name + ":" + port;
    }

    /** First entry of a comma list, trimmed; blank gives null. */
    private static String first(String raw) {
        if (raw == null || raw.isBlank()) return null;
        int comma = raw.indexOf(',');
        String v = (comma > 0 ? raw.substring(0, comma) : raw).trim();
        return v.isEmpty() ? null : v;
    }
}
