/*
 * Holds the JSON error body sent to clients. NON_NULL inclusion drops every null field, so inputs
 * the constructors turn into null do not appear in the output. The shorter constructors chain into
 * the six-argument one. That constructor trims path and correlation id, replaces a blank code with
 * ERR_UNSPECIFIED, stamps an ISO-8601 UTC timestamp, and redacts secrets in the message and in
 * string detail values.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiErrorResponse {
    /**
     * Matches a key name, then ":" or "=", then an optional auth scheme word (such as "Bearer") and a
     * value up to whitespace, comma or semicolon. For
     * example, "Token: abc123, x" becomes "Token=[REDACTED], x", keeping the key's case and always
     * writing "=".
     */
    private static final String SECRET_REDACTION_PATTERN =
            "(?i)(password|passwd|secret|token|authorization|api[-_]?key|jwt)\\s*[:=]\\s*"
                    + "(?:(?:bearer|basic|digest|negotiate|token)\\s+)?[^\\s,;]+";

    private boolean success;
    private String message;
    private String code;
    private String path;
    private String correlationId;
    private String timestamp;

    // Optional guidance fields, omitted from JSON when null.
    private String userMessage;
    private String recommendation;
    private String nextAction;
    /**
     * Boolean wrapper, so an unset value stays null and is omitted. The primitive success field,
     * by contrast, is always serialized.
     */
    private Boolean retryable;
    private Map<String, Object> details;

    public ApiErrorResponse(boolean success, String message, String code) {
        this(success, message, code, null, null, null);
    }

    public ApiErrorResponse(boolean success, String message, String code, String path, String correlationId) {
        this(success, message, code, path, correlationId, null);
    }

    public ApiErrorResponse(boolean success, String message, String code, String path, String correlationId, Map<String, Object> details) {
        this.success = success;
        this.message = redact(message);
        this.code = normalizeCode(code);
        this.path = blankToNull(path);
        this.correlationId = blankToNull(correlationId);
        this.timestamp = Instant.now().toString();
        this.details = redactDetails(details);
    }

    /**
     * Passes null path and correlation id, so both stay absent unless set later. userMessage and
     * recommendation are redacted but not trimmed, while nextAction is trimmed but not redacted.
     */
    public ApiErrorResponse(boolean success,
                            String message,
                            String code,
                            String userMessage,
                            String recommendation,
                            String nextAction,
                            Map<String, Object> details) {
        this(success, message, code, null, null, details);
        this.userMessage = redact(userMessage);
        this.recommendation = redact(recommendation);
        this.nextAction = blankToNull(nextAction);
    }

    private static String normalizeCode(String code) {
        String normalized = blankToNull(code);
        return normalized == null ? "ERR_UNSPECIFIED" : normalized;
    }

    private static String redact(String value) {
        if (value == null) {
            return null;
        }
        // Example: "db password=xyz; retry" becomes "db password=[REDACTED]; retry", because the
        // match stops at the semicolon.
        return value.replaceAll(SECRET_REDACTION_PATTERN, "$1=[REDACTED]");
    }

    /**
     * An empty map becomes null, so the field is omitted. Non-string values such as nested maps or
     * lists are put in unchanged and are not redacted. LinkedHashMap keeps the input's key order.
     */
    private static Map<String, Object> redactDetails(Map<String, Object> input) {
        if (input == null || input.isEmpty()) {
            return null;
        }

        Map<String, Object> sanitized = new LinkedHashMap<>();
        input.forEach((key, value) -> {
            if (value instanceof String text) {
                sanitized.put(key, redact(text));
            } else {
                sanitized.put(key, value);
            }
        });
        return sanitized;
    }

    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
