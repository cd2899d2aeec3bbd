/*
 * Wire shapes for the desktop ticket exchange: the app sends ticket, code verifier and code, and
 * gets the outcome, two-factor flag, token and user details.
 */
package com.eldanix.auth.desktop.dto;

public final class DesktopGoogleOAuthDtos {
    private DesktopGoogleOAuthDtos() {
    }

    public record ExchangeRequest(String ticket, String codeVerifier, String code) {
    }

    public record ExchangeResponse(
            boolean success,
            boolean requires2FA,
            String token,
            String userId,
            String serverUrl,
            String message
    ) {
    }
}
