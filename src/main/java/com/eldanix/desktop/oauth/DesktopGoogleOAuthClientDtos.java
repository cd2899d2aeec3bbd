/*
 * Request and response records passed between the desktop client and the OAuth client service.
 * They carry the start result with the provider URL and the generated clientState, the polled
 * status, a two-factor code submission, and the start and completion payloads for native sign-in.
 */
package com.eldanix.desktop.oauth;

public final class DesktopGoogleOAuthClientDtos {

    private DesktopGoogleOAuthClientDtos() {
    }

    public record StartResponse(String url, String clientState, String loopbackCallbackUrl) {
    }

    public record StatusResponse(
            String status,
            boolean requires2FA,
            String userId,
            String token,
            String message
    ) {
    }

    public record Confirm2FARequest(
            String clientState,
            String code
    ) {
    }

    /** Desktop — стартер для нативной Apple Sign-In. */
    public record AppleNativeStartResponse(String clientState, String nonce) {
    }

    /**
     * Desktop — завершение нативного Apple входа.
     * <p>{@code ref} — необязательный код реферала.</p>
     */
    public record AppleNativeCompleteRequest(
            String clientState,
            String identityToken,
            String authorizationCode,
            String givenName,
            String familyName,
            String ref
    ) {
        /**
         * This five-argument form is for callers that have no referral code. It delegates to the
         * canonical constructor with ref set to null.
         */
        public AppleNativeCompleteRequest(String clientState, String identityToken,
                                          String authorizationCode, String givenName, String familyName) {
            this(clientState, identityToken, authorizationCode, givenName, familyName, null);
        }
    }
}
