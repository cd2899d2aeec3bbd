package com.eldanix.device;

import com.fasterxml.jackson.annotation.JsonValue;
import com.eldanix.security.UserPrincipal;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Coarse client "application surface" classification — WHICH client is talking
 * to us (mobile app / desktop wrapper / web browser). Kept separate from
 * {@link DeviceKind}, which models the underlying physical device rather than
 * the app driving the session.
 *
 * <p>Wire value is the lowercase name (see {@link #getApiValue()}).
 */
public enum ClientKind {

    MOBILE("mobile"),
    DESKTOP("desktop"),
    WEB("web");

    /** Optional explicit client identification header. */
    public static final String HEADER = "X-Layers-Client";

    /** When set to "1", the request is classified as coming from the mobile app. */
    public static final String MOBILE_WEBVIEW_HEADER = "X-Layers-Mobile-WebView";

    /** Lowercase API/wire string, single mapping place (never {@code .name()}/ordinal). */
    private final String apiValue;

    ClientKind(String apiValue) {
        this.apiValue = apiValue;
    }

    @JsonValue
    public String getApiValue() {
        return apiValue;
    }

    /** Parse an explicit header/API value. Unknown values intentionally yield null. */
    public static ClientKind parse(String raw) {
        if (raw == null) return null;
        // Trimmed and lowercased with Locale.ROOT, so " Electron " and "ELECTRON" both parse to
        // DESKTOP.
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            // Tablets count as MOBILE here, even though DeviceKind keeps TABLET separate.
            case "mobile", "phone", "ios", "android", "tablet" -> MOBILE;
            case "desktop", "electron", "pc" -> DESKTOP;
            case "web", "browser" -> WEB;
            default -> null;
        };
    }

    /**
     * Prefer an explicit client self-identification header and fall back to
     * User-Agent heuristics.
     */
    public static ClientKind of(String explicitHeader, String userAgent) {
        ClientKind explicit = parse(explicitHeader);
        // An unrecognised header value falls through to User-Agent heuristics rather than failing
        // the classification.
        return explicit != null ? explicit : fromUserAgent(userAgent);
    }

    /**
     * Derive a {@link ClientKind} from a raw User-Agent string. Electron and
     * native mobile runtime tokens are checked before falling through to a
     * generic mobile-vs-browser judgement.
     *
     * @return the matched {@link ClientKind}, or {@code null} when the UA is
     *         blank or matches no known pattern
     */
    public static ClientKind fromUserAgent(String userAgent) {
        if (userAgent == null || userAgent.isBlank()) return null;
        String lower = userAgent.toLowerCase(Locale.ROOT);

        // Electron is the desktop runner.
        if (lower.contains("electron/")) return DESKTOP;

        // okhttp/ and dalvik/ are Android runtimes used by the native app
        // client (not a WebView UA) — MOBILE.
        if (lower.contains("okhttp/") || lower.startsWith("dalvik/")) return MOBILE;

        // A CFNetwork/Darwin UA without Mozilla/ comes from Apple's native networking stack, not a
        // browser. A browser UA carrying these tokens falls through to the Mozilla/ branch.
        if (lower.contains("cfnetwork/") && lower.contains("darwin/") &&
                !lower.contains("mozilla/")) {
            return MOBILE;
        }

        // Generic browser fallback: a non-mobile Mozilla/ UA (desktop browser)
        // is WEB; without any browser-family signal at all, leave it
        // unclassified (null) rather than guessing.
        if (!lower.contains("mozilla/")) return null;
        // Only reached after the Electron check, because Electron UAs also contain Mozilla/. PC
        // and UNKNOWN device kinds end up as WEB.
        DeviceKind kind = UserAgentParser.describe(userAgent, null).kind();
        return (kind == DeviceKind.MOBILE || kind == DeviceKind.TABLET) ? MOBILE : WEB;
    }

    public static ClientKind fromRequest(HttpServletRequest request) {
        if (request == null) return null;
        ClientKind explicit = parse(request.getHeader(HEADER));
        if (explicit != null) return explicit;
        // Only the exact value "1" after trimming counts. It is checked before the User-Agent
        // because a WebView UA would otherwise look like a browser.
        if ("1".equals(trim(request.getHeader(MOBILE_WEBVIEW_HEADER)))) {
            return MOBILE;
        }
        return fromUserAgent(request.getHeader("User-Agent"));
    }

    /** Classify the current servlet request, or null when there is none. */
    public static ClientKind ofCurrentRequest() {
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request (no bound attributes, or a non-servlet kind), the result is
        // null.
        if (attrs instanceof ServletRequestAttributes sra) {
            return fromRequest(sra.getRequest());
        }
        return null;
    }

    /** Classify the current request only when the authenticated principal is
     *  the given user; otherwise null. */
    public static ClientKind ofCurrentRequestBy(UUID userId) {
        if (userId == null) return null;
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous or non-UserPrincipal authentication, or a different user id, yields null. This
        // keeps the current request from being attributed to another user.
        if (auth == null
                || !(auth.getPrincipal() instanceof UserPrincipal p)
                || !userId.equals(p.getId())) {
            return null;
        }
        return ofCurrentRequest();
    }

    /** Enum or null → its wire string. */
    public static String apiValueOf(ClientKind kind) {
        return kind == null ? null : kind.apiValue;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
