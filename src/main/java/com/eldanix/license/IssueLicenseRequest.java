/*
 * Request body serialized to JSON by LicenseIssuerClient for the issue endpoint; unset fields stay
 * null.
 */
package com.eldanix.license;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public class IssueLicenseRequest {
    public String subject;
    public String edition;
    public List<String> products;
    public List<String> features;
    public Integer validityDays;
    public Instant expiresAt;
    public Map<String, Object> hw;
    public String jti;
    public Integer maxSessions;
}
