/*
 * Issuer reply; LicenseIssuerClient rejects it unless license is non-blank.
 */
package com.eldanix.license;

import java.time.Instant;

public class IssueLicenseResponse {
    public String license; // JWS
    public String kid;
    public String jti;
    public String subject;
    public Long maxSessions;
    public Instant expiresAt;
}
