/*
 * Builds the externally visible base URL of the request bound to the current thread: scheme, host
 * and context path. The host is the first X-Forwarded-Host value, then Host, then the server name
 * with any non-default port. The scheme comes from the forwarded proto, SSL or port headers, else
 * from the request itself, upgraded to https for hosts that are not loopback or private. Outside a
 * servlet request, or when no host is found, it falls back to Spring's
 * ServletUriComponentsBuilder.
 */
package com.eldanix.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public final class PublicRequestUrlUtils {

    private PublicRequestUrlUtils() {
    }

    public static String currentContextPath() {
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs instanceof ServletRequestAttributes servletAttrs) {
            HttpServletRequest request = servletAttrs.getRequest();

            // firstNonBlank trims the chosen value; an X-Forwarded-Host of "hostA, hostB" yields
            // "hostA".
            String host = firstNonBlank(
                firstHeaderValue(request.getHeader("X-Forwarded-Host")),
                request.getHeader("Host"),
                serverHostWithPort(request)
            );

            String proto = publicProto(request, host);
            String contextPath = request.getContextPath();

            if (host != null && !host.isBlank()) {
                // A port in the host, e.g. "host:8443", is kept as is.
                return proto + "://" + trimSlashes(host) + normalizeContextPath(contextPath);
            }
        }

        // Reached when the attributes are not servlet ones or every host source is blank; trailing
        // slashes are stripped to match the form of the branch above.
        return trimTrailingSlash(
            ServletUriComponentsBuilder.fromCurrentContextPath().toUriString()
        );
    }

    public static String currentContextPathWith(String path) {
        String base = currentContextPath();
        if (path == null || path.isBlank()) {
            return base;
        }
        // A slash is added when path lacks one, so "a/b" and "/a/b" give the same URL.
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    private static String publicProto(HttpServletRequest request, String host) {
        // Only the first comma-separated value counts, and anything other than https, ignoring
        // case, becomes http.
        String xfProto = firstHeaderValue(request.getHeader("X-Forwarded-Proto"));
        if (xfProto != null && !xfProto.isBlank()) {
            return normalizeProto(xfProto);
        }

        String xfSsl = firstHeaderValue(request.getHeader("X-Forwarded-Ssl"));
        if ("on".equalsIgnoreCase(xfSsl)) {
            return "https";
        }

        String xfPort = firstHeaderValue(request.getHeader("X-Forwarded-Port"));
        if ("443".equals(xfPort)) {
            return "https";
        }

        // The https upgrade applies only to the request's own scheme, never to a forwarded value,
        // so an explicit X-Forwarded-Proto of http is kept.
        String scheme = normalizeProto(request.getScheme());

        // Публичный host без forwarded-заголовков считаем https.
        if ("http".equals(scheme) && isPublicHost(host)) {
            return "https";
        }

        return scheme;
    }

    private static String serverHostWithPort(HttpServletRequest request) {
        if (request == null || request.getServerName() == null || request.getServerName().isBlank()) {
            return null;
        }

        String host = request.getServerName();
        int port = request.getServerPort();
        String proto = normalizeProto(request.getScheme());

        // Default ports are dropped: http on 80 or https on 443 gives the bare name, http on 8080
        // gives name:8080, and a non-positive port is left off.
        if (port > 0
            && !("http".equals(proto) && port == 80)
            && !("https".equals(proto) && port == 443)) {
            return host + ":" + port;
        }

        return host;
    }

    private static boolean isPublicHost(String rawHost) {
        if (rawHost == null || rawHost.isBlank()) {
            return false;
        }

        String host = rawHost.trim().toLowerCase(Locale.ROOT);

        // Cuts a port after the first colon; "::1" has its colon at index 0 and stays whole, so
        // the equality check below still sees it.
        int colonIndex = host.indexOf(':');
        if (colonIndex > 0) {
            host = host.substring(0, colonIndex);
        }

        // Loopback and the 10, 192.168 and 172.16–31 prefixes count as non-public; any other name,
        // including single-label hosts, counts as public.
        return !host.equals("localhost")
            && !host.equals("127.0.0.1")
            && !host.equals("::1")
            && !host.startsWith("127.")
            && !host.startsWith("10.")
            && !host.startsWith("192.168.")
            && !isPrivate172(host);
    }

    private static boolean isPrivate172(String host) {
        if (host == null || !host.startsWith("172.")) {
            return false;
        }

        String[] parts = host.split("\\.");
        if (parts.length < 2) {
            return false;
        }

        try {
            int second = Integer.parseInt(parts[1]);
            return second >= 16 && second <= 31;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static String firstHeaderValue(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        // Headers may hold a comma list; the first entry is taken and trimmed, so "https, http"
        // gives "https".
        int comma = raw.indexOf(',');
        return (comma >= 0 ? raw.substring(0, comma) : raw).trim();
    }

    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }

        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }

        return null;
    }

    private static String normalizeProto(String raw) {
        if (raw == null || raw.isBlank()) {
            return "http";
        }

        return raw.trim().equalsIgnoreCase("https") ? "https" : "http";
    }

    private static String normalizeContextPath(String contextPath) {
        // A root or empty context path adds nothing, which avoids a lone trailing slash; "app/"
        // becomes "/app".
        if (contextPath == null || contextPath.isBlank() || "/".equals(contextPath)) {
            return "";
        }

        return contextPath.startsWith("/")
            ? trimTrailingSlash(contextPath)
            : "/" + trimTrailingSlash(contextPath);
    }

    private static String trimSlashes(String value) {
        // Unlike trimTrailingSlash, this reduces a lone "/" to an empty string.
        String s = value == null ? "" : value.trim();

        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }

        return s;
    }

    private static String trimTrailingSlash(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String s = value.trim();
        // The length guard keeps a single "/" rather than emptying the string.
        while (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }

        return s;
    }

}
