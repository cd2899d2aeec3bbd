package com.eldanix.auth.desktop.dto;

/**
 * Wire models for native "Sign in with Apple" on the desktop app.
 */
public final class DesktopAppleNativeDtos {
    /**
     * Holder for the nested records only; cannot be instantiated.
     */
    private DesktopAppleNativeDtos() {
    }

    /** App -> server: a successful native Apple sign-in. */
    public record NativeSignInRequest(
            String identityToken,
            String authorizationCode,
            String nonce,
            String givenName,
            String familyName,
            String codeChallenge,
            String codeChallengeMethod,
            String ref
    ) {
        /** Constructor without {@code ref}. */
        public NativeSignInRequest(String identityToken, String authorizationCode, String nonce,
                                   String givenName, String familyName, String codeChallenge,
                                   String codeChallengeMethod) {
            // ref is null whenever this shorter constructor is used.
            this(identityToken, authorizationCode, nonce, givenName, familyName,
                    codeChallenge, codeChallengeMethod, null);
        }
    }

    /** Server -> app: the one-time ticket for the signed-in user. */
    public record NativeSignInResponse(String ticket, String userId, String serverUrl) {
    }
}
