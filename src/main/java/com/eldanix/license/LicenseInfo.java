/*
 * Claims LicenseVerifier extracts from a verified token; exp, hw and maxSessions may be null.
 */
package com.eldanix.license;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

public record LicenseInfo(
        String subject,
        Set<String> features,
        Instant exp,
        String jti,
        Map<String, Object> hw,
        Integer maxSessions
) {}
