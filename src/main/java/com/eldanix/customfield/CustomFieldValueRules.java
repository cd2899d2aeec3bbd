package com.eldanix.customfield;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.exception.CustomFieldValidationException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Value rules for the field types of {@link CustomFieldType}. A value that violates its type is
 * rejected at write time ({@code ERR_CUSTOM_FIELD_VALUE}).
 *
 * <p>Rules receive the field's options lazily; only the option rules load them.</p>
 */
public final class CustomFieldValueRules {

    /** Longest accepted text value. */
    public static final int MAX_TEXT_LENGTH = 10_000;
    /**
     * The length is checked after trimming.
     */
    public static final int MAX_LINK_LENGTH = 2048;

    /**
     * This is also the limit for an email after trimming.
     */
    private static final int MAX_NAME_LIKE_LENGTH = 320; // longest accepted email address
    /**
     * The scheme is case-insensitive. The host part may not contain whitespace, '/', '?', '#' or
     * '@', and everything after the host must be free of whitespace.
     */
    private static final Pattern WEB_LINK = Pattern.compile("(?i)https?://[^\\s/?#@]+(?:[/?#]\\S*)?");
    /**
     * The domain needs at least one dot and no empty label, so "a@b" and "a@b..c" are rejected.
     */
    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@.]+(?:\\.[^\\s@.]+)+");
    /**
     * A plus sign, a first digit other than zero, then 7 to 15 digits in all.
     */
    private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{6,14}");
    /**
     * These separators are stripped before matching. For example, "+44 (20) 7946-0000" is stored
     * as "+442079460000".
     */
    private static final Pattern PHONE_SEPARATORS = Pattern.compile("[\\s()\\-.]");

    /** Upper bound on an identifier list. */
    private static final int MAX_LIST_SIZE = 200;
    private static final ObjectMapper JSON = new ObjectMapper();

    private CustomFieldValueRules() {
    }

    /** Free text up to {@link #MAX_TEXT_LENGTH} characters. */
    public static String text(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        // Text is neither trimmed nor changed. Length counts UTF-16 chars.
        return requireLength(value, MAX_TEXT_LENGTH);
    }

    public static String link(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        String trimmed = requireLength(value.trim(), MAX_LINK_LENGTH);
        if (!WEB_LINK.matcher(trimmed).matches()) {
            throw invalidValue("Link must be an http(s) address without spaces");
        }
        return trimmed;
    }

    /** A single-select value is the id of one of the field's options. */
    public static String option(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        try {
            // The stored form is the canonical UUID string, so uppercase input comes back
            // lowercase.
            UUID optionId = UUID.fromString(value.trim());
            // Options are loaded only once the value parses as a UUID.
            if (optionIds.get().contains(optionId)) {
                return optionId.toString();
            }
        } catch (IllegalArgumentException ignored) {
            // not a uuid → rejected below
        }
        throw invalidValue("Value must be one of the field options");
    }

    public static String email(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        String trimmed = requireLength(value.trim(), MAX_NAME_LIKE_LENGTH);
        if (!EMAIL.matcher(trimmed).matches()) {
            throw invalidValue("Value must be an email address");
        }
        return trimmed;
    }

    /**
     * Accepts international format and stores it without separators, so the same number written
     * with different dialling separators is one value.
     */
    public static String phone(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        String compact = PHONE_SEPARATORS.matcher(value.trim()).replaceAll("");
        if (!E164.matcher(compact).matches()) {
            throw invalidValue("Value must be a phone number in international format");
        }
        return compact;
    }

    /** A multi-select value is a list of option ids. */
    public static String optionList(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        List<UUID> ids = parseIdList(value);
        Set<UUID> allowed = optionIds.get();
        // The check runs on the de-duplicated list, so repeated option ids are accepted and stored
        // once.
        if (!allowed.containsAll(ids)) {
            throw invalidValue("Value must contain only the field options");
        }
        return writeIdList(ids);
    }

    /** An id-list value ({@code people}, {@code voting}, {@code file}): a list of ids. */
    public static String idList(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        // The ids are not checked against any set; only their shape is checked.
        return writeIdList(parseIdList(value));
    }

    public static List<UUID> parseIdList(String value) {
        List<?> raw;
        try {
            // Anything that does not read as a JSON array, such as an object or plain text, is
            // rejected.
            raw = JSON.readValue(value.trim(), List.class);
        } catch (Exception notJson) {
            throw invalidValue("Value must be a JSON array of identifiers");
        }
        if (raw == null) {
            throw invalidValue("Value must be a JSON array of identifiers");
        }
        // The set drops duplicates and keeps first-seen order.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        for (Object item : raw) {
            try {
                // Each item goes through String.valueOf. Numbers or nested arrays fail UUID
                // parsing and reject the whole value.
                ids.add(UUID.fromString(String.valueOf(item)));
            } catch (IllegalArgumentException notUuid) {
                throw invalidValue("Value must be a JSON array of identifiers");
            }
        }
        // The limit applies after de-duplication, so a longer input full of repeats can pass.
        if (ids.size() > MAX_LIST_SIZE) {
            throw invalidValue("Value has more than " + MAX_LIST_SIZE + " items");
        }
        return new java.util.ArrayList<>(ids);
    }

    public static String writeIdList(List<UUID> ids) {
        if (ids.isEmpty()) {
            // An empty array is stored as "", the same as a cleared value.
            return "";
        }
        try {
            return JSON.writeValueAsString(ids.stream().map(UUID::toString).toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A leading minus and leading zeros are allowed, a plus sign is not. Re-printing stores "007"
     * as "7" and "-0" as "0".
     */
    private static final Pattern INTEGER = Pattern.compile("-?[0-9]+");
    private static final Pattern DECIMAL =
        Pattern.compile("-?[0-9]+(?:\\.[0-9]+)?(?:[eE][-+]?[0-9]+)?");

    /** Exact 32-bit integer: integer shapes only, range checked by the parser. */
    public static String int32(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        String trimmed = requireAscii(value, INTEGER, "an integer");
        // Overflow surfaces as NumberFormatException. For example, "2147483648" is rejected with
        // the integer message.
        return Integer.toString(parse("an integer", () -> Integer.parseInt(trimmed)));
    }

    /** Exact 64-bit integer: integer shapes only, range checked by the parser. */
    public static String int64(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        String trimmed = requireAscii(value, INTEGER, "an integer");
        return Long.toString(parse("an integer", () -> Long.parseLong(trimmed)));
    }

    /**
     * A finite decimal number. Scientific notation is accepted at the edge and normalized away,
     * so the stored form never leaks exponents and two spellings of one value compare equal.
     */
    public static String finiteNumber(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        // A digit is required before any dot, so ".5" and "5." are rejected.
        String trimmed = requireAscii(value, DECIMAL, "a number");
        double parsed = parse("a number", () -> Double.parseDouble(trimmed));
        // An exponent beyond the double range, such as "1e400", parses to infinity and is rejected
        // here.
        if (Double.isInfinite(parsed)) {
            throw invalidValue("Value must be a finite number");
        }
        // BigDecimal is built from the text, not the double, so no binary rounding happens. For
        // example, "1.50e2" becomes "150" and "2.50" becomes "2.5".
        java.math.BigDecimal decimal = parse("a number", () -> new java.math.BigDecimal(trimmed));
        if (parsed == 0 && decimal.signum() != 0) {
            throw invalidValue("Value is out of range");
        }
        return decimal.stripTrailingZeros().toPlainString();
    }

    private static String requireAscii(String value, Pattern pattern, String what) {
        String trimmed = value.trim();
        if (!pattern.matcher(trimmed).matches()) {
            throw invalidValue("Value must be " + what);
        }
        return trimmed;
    }

    public static String isoDate(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        String trimmed = value.trim();
        try {
            // A plain date is tried first, then a date-time with an offset. A date-time without an
            // offset is rejected.
            java.time.LocalDate.parse(trimmed);
            // The trimmed text is stored as sent, so two spellings of one instant stay different
            // values.
            return trimmed;
        } catch (java.time.format.DateTimeParseException notADate) {
            try {
                java.time.OffsetDateTime.parse(trimmed);
                return trimmed;
            } catch (java.time.format.DateTimeParseException notADateTime) {
                throw invalidValue("Value must be an ISO-8601 date");
            }
        }
    }

    public static String bool(String value, java.util.function.Supplier<Set<UUID>> optionIds) {
        // Stored lowercase, so "TRUE" becomes "true".
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (!normalized.equals("true") && !normalized.equals("false")) {
            throw invalidValue("Value must be true or false");
        }
        return normalized;
    }

    static String requireLength(String value, int max) {
        if (value.length() > max) {
            throw invalidValue("Value is longer than " + max + " characters");
        }
        return value;
    }

    /**
     * Only NumberFormatException maps to a value error. Any other exception propagates.
     */
    private static <T> T parse(String what, Supplier<T> parser) {
        try {
            return parser.get();
        } catch (NumberFormatException e) {
            throw invalidValue("Value must be " + what);
        }
    }

    private static CustomFieldValidationException invalidValue(String message) {
        return CustomFieldValidationException.badRequest("ERR_CUSTOM_FIELD_VALUE", message);
    }
}
