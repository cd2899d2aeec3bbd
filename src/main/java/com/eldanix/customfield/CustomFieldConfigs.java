package com.eldanix.customfield;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.exception.CustomFieldValidationException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads, normalizes, and validates the per-type settings a field keeps in {@code config}:
 * {@code dateFormat} for dates, {@code multiple} for people,
 * {@code emoji} + {@code hideVoters} for votes, and {@code sort} for option-bearing fields. The
 * config is opaque JSON, so this is the single place that knows each field of it.
 */
public final class CustomFieldConfigs {

    public static final String DATE_FORMAT = "dateFormat";
    public static final String MULTIPLE = "multiple";
    public static final String EMOJI = "emoji";
    public static final String HIDE_VOTERS = "hideVoters";
    public static final String SORT = "sort";

    private static final Set<String> DATE_FORMATS = Set.of("full", "short", "mdy", "dmy", "ymd", "relative");
    private static final Set<String> SORTS = Set.of("manual", "alpha_asc", "alpha_desc");
    private static final int MAX_EMOJI_LENGTH = 64;

    /**
     * Shared by all calls. ObjectMapper is thread-safe once configured, and this one is never
     * reconfigured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private CustomFieldConfigs() {
    }

    /** Parsed config, empty when none is stored. */
    public static Map<String, Object> read(String stored) {
        // Every path returns a new mutable map that keeps key order, so callers may change it.
        if (stored == null || stored.isBlank()) {
            return new LinkedHashMap<>();
        }
        try {
            // JSON that is not an object, such as an array, fails here and reads as empty.
            return JSON.readValue(stored, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (Exception unreadable) {
            // an unreadable config reads as empty
            return new LinkedHashMap<>();
        }
    }

    /**
     * Validates the requested settings for {@code type} and returns defaults-filled JSON, or
     * {@code null} when the type has no settings. Unknown values are rejected rather than dropped.
     */
    public static String normalize(CustomFieldType type, Map<String, Object> requested) {
        // A null request yields all defaults, e.g. DATE gives {"dateFormat":"full"}.
        Map<String, Object> source = requested == null ? Map.of() : requested;
        Map<String, Object> result = new LinkedHashMap<>();
        // Only the keys of the given type are read. Keys belonging to other types are dropped, not
        // rejected.
        switch (type) {
            case DATE -> result.put(DATE_FORMAT, oneOf(source.get(DATE_FORMAT), DATE_FORMATS, "full"));
            case PEOPLE -> result.put(MULTIPLE, bool(source.get(MULTIPLE), true));
            case VOTING -> {
                result.put(EMOJI, emoji(source.get(EMOJI)));
                result.put(HIDE_VOTERS, bool(source.get(HIDE_VOTERS), false));
            }
            case SELECT, OPTION, MULTI_SELECT -> result.put(SORT, oneOf(source.get(SORT), SORTS, "manual"));
            default -> {
                // other types carry no settings
            }
        }
        // Types without settings store null rather than "{}".
        if (result.isEmpty()) {
            return null;
        }
        try {
            return JSON.writeValueAsString(result);
        } catch (Exception e) {
            // A map of strings and booleans is not expected to fail serialization; if it does, the
            // error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String oneOf(Object raw, Set<String> allowed, String fallback) {
        if (raw == null) {
            return fallback;
        }
        // The match is exact and case-sensitive, so "FULL" is rejected.
        String value = String.valueOf(raw);
        if (!allowed.contains(value)) {
            throw invalid("Unsupported setting value: " + value);
        }
        return value;
    }

    private static boolean bool(Object raw, boolean fallback) {
        if (raw == null) {
            return fallback;
        }
        // Only a real Boolean is accepted. The string "true" or the number 1 is rejected.
        if (raw instanceof Boolean flag) {
            return flag;
        }
        throw invalid("Setting must be true or false");
    }

    private static String emoji(Object raw) {
        if (raw == null) {
            return "👍";
        }
        String value = String.valueOf(raw).trim();
        // length() counts UTF-16 units, so the default 👍 already uses 2 of the 64. A value that is
        // blank after trimming is rejected.
        if (value.isEmpty() || value.length() > MAX_EMOJI_LENGTH) {
            throw invalid("Voting emoji is required");
        }
        return value;
    }

    private static CustomFieldValidationException invalid(String message) {
        return CustomFieldValidationException.badRequest("ERR_CUSTOM_FIELD_CONFIG", message);
    }
}
