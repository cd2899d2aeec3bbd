package com.eldanix.audit;

import java.util.UUID;

/**
 * Immutable snapshot of HTTP request context for async audit writes.
 */
public record AuditRequestCtx(
        String ip,
        String ua,
        String method,
        String path,
        String via,
        UUID deviceId
) {
    /**
     * Used when there is no request: all strings are empty and deviceId is null.
     */
    public static AuditRequestCtx empty() {
        return new AuditRequestCtx("", "", "", "", "", null);
    }

    public static String safe(String s) {
        return s == null ? "" : s;
    }
}
