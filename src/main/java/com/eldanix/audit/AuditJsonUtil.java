package com.eldanix.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Compact JSON for {@link AccessEvent#getDetails()}: request method, path and user agent from the
 * request snapshot (the IP and channel have their own columns), plus optional extra fields.
 */
public final class AuditJsonUtil {

    private static final ObjectMapper JSON = new ObjectMapper();

    private AuditJsonUtil() {
    }

    public static String requestDetails(AuditRequestCtx ctx) {
        return toJson(base(ctx));
    }

    public static String requestDetails(AuditRequestCtx ctx, String reason) {
        Map<String, Object> m = base(ctx);
        m.put("reason", AuditRequestCtx.safe(reason));
        return toJson(m);
    }

    public static String requestDetailsWith(AuditRequestCtx ctx, Map<String, Object> details) {
        Map<String, Object> m = base(ctx);
        if (details != null) {
            m.putAll(details);
        }
        return toJson(m);
    }

    /** Null or empty map gives null, so no details are stored. */
    public static String toJson(Map<String, Object> details) {
        if (details == null || details.isEmpty()) {
            return null;
        }
        try {
            return JSON.writeValueAsString(details);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private static Map<String, Object> base(AuditRequestCtx ctx) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (ctx != null) {
            m.put("method", AuditRequestCtx.safe(ctx.method()));
            m.put("path", AuditRequestCtx.safe(ctx.path()));
            m.put("ua", AuditRequestCtx.safe(ctx.ua()));
        }
        return m;
    }
}
