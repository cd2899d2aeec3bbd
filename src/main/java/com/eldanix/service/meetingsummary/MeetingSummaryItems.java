/*
 * Validates edits to the three structured meeting-summary sections (topics, decisions,
 * highlights), rewrites them into a canonical JSON array string, and reads such strings back.
 * normalize checks the section name, the array shape and the row count, then passes each row to
 * row. row trims the text fields, parses the millisecond fields and drops rows that have no text.
 * read is lenient: blank or unparseable input gives an empty list instead of an error.
 */
package com.eldanix.service.meetingsummary;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* @meta
{"name":"MeetingSummaryItems","type":"Service","path":"com/eldanix/service/meetingsummary/MeetingSummaryItems.java","layer":"BUSINESS","domain":"meetingsummary","doc":"Правки структурных блоков сводки встречи (темы, решения, моменты)."}
@end */
public final class MeetingSummaryItems {

    /**
     * The limit is checked before any row is examined, so 201 rows fail even if most of them would
     * later be dropped as blank.
     */
    public static final int MAX_ITEMS = 200;
    /**
     * Shared type token, so read returns string-keyed maps rather than a raw list.
     */
    private static final TypeReference<List<Map<String, Object>>> ROWS = new TypeReference<>() {};

    private MeetingSummaryItems() {}

    /**
     * The comparison ignores case; a null section becomes an empty key and returns false instead
     * of throwing.
     */
    public static boolean structured(String section) {
        String key = section == null ? "" : section.toLowerCase(Locale.ROOT);
        return "topics".equals(key) || "decisions".equals(key) || "highlights".equals(key);
    }

    /**
     * A null raw value returns null rather than "[]", while an empty list serializes to "[]".
     */
    public static String normalize(String section, Object raw, ObjectMapper mapper) {
        if (raw == null) {
            return null;
        }
        if (!structured(section)) {
            throw new IllegalArgumentException("У раздела " + section + " правка без формы: только текст");
        }
        if (!(raw instanceof List<?> rows)) {
            throw new IllegalArgumentException("Правка раздела " + section + " должна быть массивом");
        }
        if (rows.size() > MAX_ITEMS) {
            throw new IllegalArgumentException("Слишком много строк: не больше " + MAX_ITEMS);
        }
        // Lower-casing is needed because row compares against lowercase names: without it,
        // "Decisions" would fall through to the topic branch and need a title.
        String key = section.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> cleaned = new ArrayList<>();
        for (Object row : rows) {
            if (!(row instanceof Map<?, ?> fields)) {
                throw new IllegalArgumentException("Строка правки должна быть объектом");
            }
            // A null item means the text or title was missing or blank; the row is dropped
            // silently, so the output can be shorter than the input.
            Map<String, Object> item = row(key, fields);
            if (item != null) {
                cleaned.add(item);
            }
        }
        try {
            return mapper.writeValueAsString(cleaned);
        } catch (Exception failure) {
            // Serialization failures surface as the same exception type that validation errors
            // use.
            throw new IllegalArgumentException("Правку не удалось записать: " + failure.getMessage());
        }
    }

    public static List<Map<String, Object>> read(String items, ObjectMapper mapper) {
        if (items == null || items.isBlank()) {
            return List.of();
        }
        try {
            // Any parse failure, including JSON that is not an array of objects, is swallowed and
            // yields an empty list.
            return mapper.readValue(items, ROWS);
        } catch (Exception unreadable) {
            return List.of();
        }
    }

    /**
     * The LinkedHashMap fixes the key order of the output JSON. Only the named fields are copied,
     * so any other input keys are discarded. Every section other than decisions and highlights
     * takes the topic branch.
     */
    private static Map<String, Object> row(String section, Map<?, ?> fields) {
        Map<String, Object> item = new LinkedHashMap<>();
        if ("decisions".equals(section)) {
            String text = text(fields.get("text"));
            if (text == null) {
                return null;
            }
            item.put("text", text);
            return item;
        }
        if ("highlights".equals(section)) {
            String text = text(fields.get("text"));
            if (text == null) {
                return null;
            }
            // atMs is optional: the key is still written, with a null value, when it is absent.
            item.put("atMs", millis(fields.get("atMs"), "atMs"));
            item.put("text", text);
            return item;
        }
        String title = text(fields.get("title"));
        if (title == null) {
            return null;
        }
        Long startMs = millis(fields.get("startMs"), "startMs");
        Long endMs = millis(fields.get("endMs"), "endMs");
        // The order is checked only when both ends are present; start 5000 with end 3000 is
        // rejected, and equal values pass.
        if (startMs != null && endMs != null && endMs < startMs) {
            throw new IllegalArgumentException("Конец темы раньше её начала");
        }
        item.put("startMs", startMs);
        item.put("endMs", endMs);
        item.put("title", title);
        return item;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        // Non-string values are converted to text, so the number 42 becomes "42".
        String trimmed = String.valueOf(value).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static Long millis(Object value, String field) {
        // Only the exact empty string counts as absent; "  " trims to "", fails parseLong, and is
        // reported as not a number.
        if (value == null || "".equals(value)) {
            return null;
        }
        final long millis;
        try {
            // Numbers are truncated, so 1500.9 becomes 1500, while the string "1500.9" fails
            // parseLong and is rejected.
            millis = value instanceof Number number
                    ? number.longValue()
                    : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException notANumber) {
            throw new IllegalArgumentException("Поле " + field + " должно быть числом миллисекунд");
        }
        if (millis < 0) {
            throw new IllegalArgumentException("Поле " + field + " не может быть отрицательным");
        }
        return millis;
    }
}
