package com.eldanix.auth.handoff;

import com.eldanix.security.CookieUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Writes the auth cookies for a signed-in
 * {@link LoginHandoffService.Redeemed.SignedIn}.
 */
public final class HandoffCookies {

    private HandoffCookies() {
    }

    public static void set(HttpServletRequest request, HttpServletResponse response,
                           LoginHandoffService.Redeemed.SignedIn ok) {
        boolean secure = secure(request);
        // The access cookie lifetime follows the token's own expiresIn.
        CookieUtil.setCookie(response, "accessToken", ok.tokens().getAccessToken(), null, "/", ok.tokens().getExpiresIn(), true, secure, "Lax");
        // 30 × 24 × 60 × 60 = 2,592,000, the number of seconds in 30 days.
        CookieUtil.setCookie(response, "deviceId", ok.deviceId(), null, "/", 30L * 24L * 60L * 60L, true, secure, "Lax");
        if (ok.tokens().getRefreshToken() != null) {
            // Scoped to /v1/auth so only auth endpoints receive it. Skipped when no refresh token
            // was issued.
            CookieUtil.setCookie(response, "refreshToken", ok.tokens().getRefreshToken(), null, "/v1/auth", ok.tokens().getRefreshExpiresIn(), true, secure, "Lax");
        }
    }

    /**
     * A request counts as secure when it is, or when a terminating proxy
     * reports {@code X-Forwarded-Proto: https}.
     */
    public static boolean secure(HttpServletRequest request) {
        // The header value is compared case-insensitively.
        return request.isSecure() || "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"));
    }
}
