/*
 * Snapshot held by LicenseService; subject is UNLICENSED when no valid license loaded.
 */
package com.eldanix.license;

import java.time.Instant;

public record LicenseState(
        String subject,
        Instant exp,
        LicenseMode mode,
        String jti,
        Integer maxSessions
) {}
