/*
 * Static helpers that decide whether a request for an unknown path should receive the single-page
 * app's index page. isBrowserGet accepts only a GET whose Accept header contains text/html.
 * resolveOriginalPath recovers the path from a servlet error dispatch. shouldForward rejects root,
 * dotted paths and reserved backend prefixes.
 */
package com.eldanix.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public final class ServerSpaRouteSupport {

    static final List<String> BLOCKED_PREFIXES = List.of(
            "/api",
            "/v1",
            "/actuator",
            "/swagger-ui",
            "/v3/api-docs",
            "/ws",
            "/public",
            "/auth",
            "/oauth2",
            "/h2-console",
            "/layers/license");

    private ServerSpaRouteSupport() {
    }

    public static boolean isBrowserGet(HttpServletRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        String accept = request.getHeader(HttpHeaders.ACCEPT);
        return accept != null && accept.toLowerCase().contains(MediaType.TEXT_HTML_VALUE);
    }

    public static String resolveOriginalPath(HttpServletRequest request) {
        // During an error dispatch getRequestURI names the error page, so the attribute holds the
        // path the client really asked for.
        Object errorPath = request.getAttribute("jakarta.servlet.error.request_uri");
        if (errorPath instanceof String path && !path.isBlank()) {
            return path;
        }
        return request.getRequestURI();
    }

    public static boolean shouldForward(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return false;
        }
        // Any dot, as in /app.js or /v1.2/x, marks the path as file-like, so it is never given the
        // index page.
        if (path.indexOf('.') >= 0) {
            return false;
        }
        for (String prefix : BLOCKED_PREFIXES) {
            // A prefix matches only exactly or before a slash, so /api/x is blocked while /apis
            // stays forwardable.
            if (path.equals(prefix) || path.startsWith(prefix + "/")) {
                return false;
            }
        }
        return true;
    }
}
