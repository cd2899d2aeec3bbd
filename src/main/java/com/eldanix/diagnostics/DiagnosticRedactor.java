package com.eldanix.diagnostics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Strips secrets from diagnostic details before they leave the server: text under a secret-looking
 * key (password, token, secret, API key, credentials, cookies) becomes {@code [REDACTED]}, and
 * credentials embedded in URLs ({@code scheme://user:pass@host}) are masked. Flags and numbers are
 * kept, nested maps and lists are walked.
 */
final class DiagnosticRedactor {

    static final String REDACTED = "[REDACTED]";

    private static final Pattern SECRET_KEY = Pattern.compile(
            "(?i).*(passw|secret|token|api[_-]?key|private[_-]?key|access[_-]?key|credential|authorization|cookie|session[_-]?id).*");
    private static final Pattern URL_USERINFO = Pattern.compile("(?i)\\b([a-z][a-z0-9+.-]*://)[^/\\s@]+@");

    private DiagnosticRedactor() {
    }

    static Map<String, Object> redact(Map<String, Object> details) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (details == null) {
            return out;
        }
        details.forEach((key, value) -> out.put(key, redactValue(key, value)));
        return out;
    }

    private static Object redactValue(String key, Object value) {
        if (value instanceof CharSequence text) {
            if (key != null && SECRET_KEY.matcher(key).matches() && !text.isEmpty()) {
                return REDACTED;
            }
            return URL_USERINFO.matcher(text).replaceAll("$1" + REDACTED + "@");
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> nested = new LinkedHashMap<>();
            map.forEach((k, v) -> nested.put(String.valueOf(k), v));
            return redact(nested);
        }
        if (value instanceof Collection<?> items) {
            List<Object> list = new ArrayList<>(items.size());
            for (Object item : items) {
                list.add(redactValue(key, item));
            }
            return list;
        }
        return value;
    }
}
