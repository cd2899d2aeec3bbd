/*
 * Turns cookie settings into Set-Cookie header strings through Spring's ResponseCookie and adds
 * them to the response. Deleting a cookie is the same write with an empty value and a max-age of
 * zero. domainForCurrentRequest decides whether a configured cookie domain fits the host of the
 * request bound to the current thread.
 */
package com.eldanix.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Writes and clears cookies as {@code Set-Cookie} headers (with SameSite).
 */
public final class CookieUtil {

    private CookieUtil() {
    }

    public static void setCookie(HttpServletResponse response, String name, String value, String domain, String path,
                                 long maxAgeSeconds, boolean httpOnly, boolean secure, String sameSite) {
        // A null value is written as an empty string, and a null path becomes "/" so the cookie
        // covers every path.
        ResponseCookie.ResponseCookieBuilder b = ResponseCookie.from(name, value == null ? "" : value)
                .path(path == null ? "/" : path)
                .maxAge(maxAgeSeconds)
                .httpOnly(httpOnly)
                .secure(secure);
        // With a blank domain no Domain attribute is set, which gives a host-only cookie; this
        // matches the null that domainForCurrentRequest returns.
        if (domain != null && !domain.isBlank()) b.domain(domain.trim());
        if (sameSite != null && !sameSite.isBlank()) b.sameSite(sameSite);
        // addHeader, not setHeader, so each cookie written in the same response keeps its own
        // header.
        response.addHeader(HttpHeaders.SET_COOKIE, b.build().toString());
    }

    public static void deleteCookie(HttpServletResponse response, String name, String domain, String path,
                                    boolean httpOnly, boolean secure, String sameSite) {
        // A browser matches cookies by name, domain and path, so the caller must pass the domain
        // and path the cookie was set with, or the old cookie stays.
        setCookie(response, name, "", domain, path, 0L, httpOnly, secure, sameSite);
    }

    /**
     * The cookie domain for the request being served: the configured domain when the request's host
     * is that domain or one of its subdomains, otherwise null (a host-only cookie).
     */
    public static String domainForCurrentRequest(String configuredDomain) {
        if (configuredDomain == null || configuredDomain.isBlank()) return null;
        // Normalizes the setting, so for example ".Example.com:8443" becomes "example.com".
        String domain = configuredDomain.trim().toLowerCase(Locale.ROOT);
        if (domain.startsWith(".")) domain = domain.substring(1);
        int colon = domain.indexOf(':');
        if (colon >= 0) domain = domain.substring(0, colon);
        HttpServletRequest request = currentRequest();
        // With no request bound to the thread, the configured domain is returned without a host
        // check.
        if (request == null) return domain;
        String host = request.getServerName();
        if (host == null || host.isBlank()) return domain;
        host = host.trim().toLowerCase(Locale.ROOT);
        // Host "app.example.com" matches domain "example.com", but "badexample.com" does not,
        // because the suffix test needs the leading dot.
        if (host.equals(domain) || host.endsWith("." + domain)) return domain;
        return null;
    }

    private static HttpServletRequest currentRequest() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
            return attrs.getRequest();
        }
        return null;
    }
}
