/*
 * Holds an access token with its lifetime and an optional refresh token with its own lifetime. The
 * three constructors fill progressively more fields, and Lombok supplies only getters and setters.
 */
package com.eldanix.payload.response;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class JwtAuthenticationResp {
    private String accessToken;
    private long   expiresIn;       // seconds
    private String expiresAt;       // ISO-8601

    private String refreshToken;
    private long   refreshExpiresIn;
    private String refreshExpiresAt;

    /**
     * expiresAt and all refresh fields stay null here unless setters fill them later.
     */
    public JwtAuthenticationResp(String accessToken) {
        this.accessToken        = accessToken;
        this.expiresIn          = 0;
        this.refreshExpiresIn   = 0;
    }

    public JwtAuthenticationResp(String accessToken, long expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn   = expiresIn;
        // Computed from the clock at construction, so expiresIn 3600 gives an instant one hour
        // after now; zero or negative leaves it null.
        this.expiresAt   = expiresIn > 0 ? Instant.now().plusSeconds(expiresIn).toString() : null;
        this.refreshToken       = null;
        this.refreshExpiresIn   = 0;
        this.refreshExpiresAt   = null;
    }

    public JwtAuthenticationResp(String accessToken, long expiresIn,
                                 String refreshToken, long refreshExpiresIn, String refreshExpiresAt) {
        // Delegates so expiresAt is derived the same way, while refreshExpiresAt is taken as given
        // rather than computed.
        this(accessToken, expiresIn);
        this.refreshToken     = refreshToken;
        this.refreshExpiresIn = refreshExpiresIn;
        this.refreshExpiresAt = refreshExpiresAt;
    }
}
