/*
 * Body of the license answer; a license is present only when ok is true.
 */
package com.eldanix.license;

import java.time.Instant;

public record UserLicenseResponse(
 boolean ok,
 String kind,
 Instant expiresAt,
 String license,
 String jti,
 String kid
) {}
