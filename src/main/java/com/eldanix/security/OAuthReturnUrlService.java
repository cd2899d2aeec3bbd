package com.eldanix.security;

import com.eldanix.config.ExternalConfig;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Validates and persists the user's "return" URL across an OAuth2 round-trip.
 *
 * <p>The URL is stashed in the {@link #COOKIE_NAME} cookie before the login
 * flow starts, then read back after a successful login and used to pick the
 * final post-login redirect target.
 *
 * <p>Only same-origin URLs (or relative paths starting with {@code /}) are
 * accepted, never cross-host — prevents an open-redirect via
 * {@code ?returnUrl=https://attacker.example/...}.
 */
@Service
public class OAuthReturnUrlService {

    static final String COOKIE_NAME = "oauthReturnUrl";
    private static final String COOKIE_PATH = "/auth";
    private static final long TTL_SECONDS = 600L;    // 10 min
    private static final int MAX_LENGTH = 2000;       // bound cookie size

    private final ExternalConfig externalConfig;

    public OAuthReturnUrlService(ExternalConfig externalConfig) {
        this.externalConfig = externalConfig;
    }

    /**
     * @param raw caller-supplied URL (query parameter or form value)
     * @return the path+query to redirect to if the URL is same-origin/relative,
     *         else {@link Optional#empty()}
     */
    public Optional<String> sanitize(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String value = raw.trim();
        if (value.isEmpty() || value.length() > MAX_LENGTH) {
            return Optional.empty();
        }

        // Reject control characters (CR/LF/etc) and backslashes so they can never
        // be smuggled into a Location header.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\\') {
                return Optional.empty();
            }
        }

        // Relative path: must start with a single '/', rejecting protocol-
        // relative URLs ("//host/...") which a browser would resolve to a host.
        if (value.startsWith("//")) {
            return Optional.empty();
        }
        if (value.startsWith("/")) {
            return Optional.of(value);
        }

        // Absolute URL: must be http/https on the same origin as appRedirectUrl.
        URI candidate;
        try {
            candidate = URI.create(value);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        if (candidate.getScheme() == null || candidate.getHost() == null) {
            return Optional.empty();
        }
        String scheme = candidate.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return Optional.empty();
        }

        URI appBase = URI.create(externalConfig.getAppRedirectUrl());
        if (!origin(candidate).equals(origin(appBase))) {
            return Optional.empty();
        }
        // Convert absolute same-origin URL back to path+query.
        String path = candidate.getRawPath() == null || candidate.getRawPath().isEmpty() ? "/" : candidate.getRawPath();
        String query = candidate.getRawQuery() == null ? "" : "?" + candidate.getRawQuery();
        return Optional.of(path + query);
    }

    /**
     * Sanitize the caller-supplied URL and write it to a one-shot cookie scoped
     * to {@code /auth}. No-op when the value doesn't pass validation, so the
     * caller can pipe the raw query value in unconditionally.
     */
    public void remember(HttpServletResponse response, String requestedReturnUrl) {
        sanitize(requestedReturnUrl).ifPresent(path -> {
            String encoded = URLEncoder.encode(path, StandardCharsets.UTF_8);
            CookieUtil.setCookie(
                    response, COOKIE_NAME, encoded,
                    null,
                    COOKIE_PATH,
                    TTL_SECONDS,
                    true,
                    true,
                    "Lax"
            );
        });
    }

    /**
     * Resolve the redirect target after a successful OAuth login and consume
     * (delete) the cookie. Falls back to
     * {@code appRedirectUrl + "?from=<provider>"} if no return URL was stashed.
     *
     * @param request          incoming request (read cookies from)
     * @param response         outgoing response (clear cookie via Max-Age=0)
     * @param provider         identifier embedded in the {@code from} parameter
     * @return absolute URL to redirect to
     */
    public String successUrl(HttpServletRequest request, HttpServletResponse response, String provider) {
        return successUrl(request, response, provider, false);
    }

    /**
     * Same as {@link #successUrl(HttpServletRequest, HttpServletResponse, String)},
     * but {@code newAccount=true} adds {@code signup=1}.
     */
    public String successUrl(HttpServletRequest request, HttpServletResponse response, String provider,
                             boolean newAccount) {
        // from=<provider> is appended after any existing query params, and
        // signup=1 only for a brand-new account. Apart from this service's own
        // params, the stored query string is kept as is; a fragment is split off
        // to append params before it, then reattached.
        String marker = "from=" + provider + (newAccount ? "&signup=1" : "");

        Optional<String> stored = consume(request, response);
        if (stored.isEmpty()) {
            return externalConfig.getAppRedirectUrl() + "?" + marker;
        }
        return appOrigin() + withMarker(stored.get(), marker);
    }

    /** Query-param keys this service appends internally. */
    private static final Set<String> OWN_PARAMS = Set.of("from", "signup", "magic");

    /**
     * Drop any params this service appends (from/signup/magic), so a stored
     * returnUrl that already carries them doesn't duplicate them.
     */
    static String withoutOwnParams(String path) {
        // No query string → nothing to strip, return untouched (fragment and all).
        int firstHash = path.indexOf('#');
        String noFragment = firstHash < 0 ? path : path.substring(0, firstHash);
        if (noFragment.indexOf('?') < 0) {
            return path;
        }
        // Preserve the fragment exactly and strip own-params from the
        // pre-fragment part only.
        int hash = path.indexOf('#');
        String fragment = hash < 0 ? "" : path.substring(hash);
        String head = hash < 0 ? path : path.substring(0, hash);

        // Drop only our own params, keeping the other segments exactly
        // (no decode/encode round-trip).
        int q = head.indexOf('?');
        StringBuilder kept = new StringBuilder();
        for (String part : head.substring(q + 1).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            String name = part.split("=", 2)[0];
            if (OWN_PARAMS.contains(name)) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(part);
        }
        String base = head.substring(0, q);
        String cleaned = kept.length() == 0 ? base : base + "?" + kept;
        return cleaned + fragment;
    }

    /** Append a marker as an extra query param, before any fragment. */
    static String withMarker(String path, String marker) {
        String clean = withoutOwnParams(path);
        int hash = clean.indexOf('#');
        String fragment = hash < 0 ? "" : clean.substring(hash);
        String head = hash < 0 ? clean : clean.substring(0, hash);
        return head + (head.contains("?") ? "&" : "?") + marker + fragment;
    }

    /**
     * Build the 2FA challenge redirect, carrying the stashed return URL along
     * as a URL-encoded {@code returnUrl} parameter.
     */
    public String twoFactorUrl(HttpServletRequest request, HttpServletResponse response, String userId) {
        String base = externalConfig.getAppRedirectUrl() + "/login/2fa?userId=" + userId;
        return consume(request, response)
                .map(path -> base + "&returnUrl="
                        + URLEncoder.encode(withoutOwnParams(path), StandardCharsets.UTF_8))
                .orElse(base);
    }

    /** Return the stored same-origin return URL if present, clearing the
     *  cookie, without building a redirect. */
    public Optional<String> consume(HttpServletRequest request, HttpServletResponse response) {
        String raw = null;
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE_NAME.equals(cookie.getName())) {
                    raw = cookie.getValue();
                    break;
                }
            }
        }
        if (raw != null) {
            // Clear the cookie first so we never re-use it on a retry path.
            CookieUtil.setCookie(
                    response, COOKIE_NAME, "",
                    null,
                    COOKIE_PATH,
                    0L,
                    true, true, "Lax"
            );
            String decoded;
            try {
                decoded = URLDecoder.decode(raw, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
            // Re-sanitize defensively: a stale/tampered cookie value must never
            // become an open-redirect target.
            return sanitize(decoded);
        }
        return Optional.empty();
    }

    /** Origin of the configured app redirect URL. */
    private String appOrigin() {
        URI app = URI.create(externalConfig.getAppRedirectUrl());
        return origin(app);
    }

    /** Scheme+host+port origin string, normalised to lowercase host and omitting default ports. */
    private static String origin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        String portPart;
        if (port == -1 || (port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"))) {
            portPart = "";
        } else {
            portPart = ":" + port;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return scheme + "://" + host + portPart;
    }
}
