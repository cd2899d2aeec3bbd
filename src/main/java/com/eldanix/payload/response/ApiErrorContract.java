/*
 * Builds ApiErrorResponse bodies stamped with the request path and a correlation id, and stores
 * that id in the SLF4J MDC under three keys. correlationId looks for the id in the
 * X-Correlation-Id header, then X-Request-Id, then the existing MDC values. setCorrelationId
 * sanitises that id, or generates a random UUID, and writes it back to the MDC. The MDC is
 * per-thread, so clearCorrelationId must run once a request ends, or the id will show up in later
 * work on the same thread.
 */
package com.eldanix.payload.response;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.MDC;

/**
 * API error contract helpers.
 */
public final class ApiErrorContract {
    public static final String HEADER_CORRELATION_ID = "X-Correlation-Id";
    public static final String HEADER_REQUEST_ID = "X-Request-Id";

    /**
     * Fixed, immutable set of contract codes. The error methods do not check their code argument
     * against it.
     */
    private static final Set<String> CORE_CODES = Set.of(
            "ERR_BAD_REQUEST",
            "ERR_VALIDATION",
            "ERR_REQUEST_BODY",
            "ERR_NOT_MULTIPART",
            "ERR_NOT_FOUND",
            "ERR_FORBIDDEN",
            "ERR_UNAUTHORIZED",
            "ERR_RATE_LIMIT",
            "ERR_CONCURRENCY",
            "ERR_UNEXPECTED"
    );

    private ApiErrorContract() {
    }

    public static Set<String> coreCodes() {
        return CORE_CODES;
    }

    public static ApiErrorResponse error(HttpServletRequest request, String message, String code) {
        return new ApiErrorResponse(false, message, code, path(request), correlationId(request));
    }

    public static ApiErrorResponse error(HttpServletRequest request, String message, String code, Map<String, Object> details) {
        return new ApiErrorResponse(false, message, code, path(request), correlationId(request), details);
    }

    /**
     * Never throws and never returns null. A null request, a blank URI or an exception from the
     * container all give "unknown".
     */
    public static String path(HttpServletRequest request) {
        if (request == null) {
            return "unknown";
        }
        try {
            String uri = request.getRequestURI();
            return uri == null || uri.isBlank() ? "unknown" : uri;
        } catch (Exception ignore) {
            return "unknown";
        }
    }

    /**
     * Has a side effect: it overwrites all three MDC keys. With no header and no MDC value, a
     * fresh UUID becomes the id.
     */
    public static String correlationId(HttpServletRequest request) {
        String id = firstNonBlank(
                header(request, HEADER_CORRELATION_ID),
                header(request, HEADER_REQUEST_ID)
        );

        id = firstNonBlank(
                id,
                MDC.get("correlationId"),
                MDC.get("corrId"),
                MDC.get("traceId")
        );

        return setCorrelationId(id);
    }

    public static String currentCorrelationId() {
        return setCorrelationId(firstNonBlank(
                MDC.get("correlationId"),
                MDC.get("corrId"),
                MDC.get("traceId")
        ));
    }

    /**
     * Always returns a non-null id. Example: " req 42#a " is trimmed to "req 42#a" and becomes
     * "req_42_a". Input longer than 128 characters is cut to 128 first, and the replacement is
     * one-for-one, so the result never exceeds 128.
     */
    public static String setCorrelationId(String candidate) {
        String id = normalizeCorrelationId(candidate);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        MDC.put("correlationId", id);
        MDC.put("corrId", id);
        MDC.put("traceId", id);
        return id;
    }

    public static void clearCorrelationId() {
        MDC.remove("correlationId");
        MDC.remove("corrId");
        MDC.remove("traceId");
    }

    private static String header(HttpServletRequest request, String name) {
        if (request == null) {
            return null;
        }
        try {
            return request.getHeader(name);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Returns the first value that is non-null and not blank, trimmed. A null varargs array gives
     * null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    private static String normalizeCorrelationId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.length() > 128) {
            normalized = normalized.substring(0, 128);
        }
        return normalized.replaceAll("[^A-Za-z0-9._:@/-]", "_");
    }
}
