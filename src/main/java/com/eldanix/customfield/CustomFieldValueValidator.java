package com.eldanix.customfield;

import com.eldanix.exception.CustomFieldValidationException;

import java.util.Set;
import java.util.UUID;

/**
 * Write-time checks for field names, option labels and field values.
 */
public final class CustomFieldValueValidator {

    public static final int MAX_NAME_LENGTH = 50;
    public static final int MAX_LABEL_LENGTH = 50;

    private CustomFieldValueValidator() {
    }

    /** Resolves a wire type code, rejecting unknown codes. */
    public static CustomFieldType requireType(String raw) {
        // A null code also lands here, and the message then ends in "null".
        return CustomFieldType.fromCode(raw).orElseThrow(() -> CustomFieldValidationException.badRequest(
                "ERR_CUSTOM_FIELD_TYPE", "Unknown custom field type: " + raw));
    }

    public static String requireName(String raw) {
        return requireShortText(raw, "ERR_CUSTOM_FIELD_NAME", "Field name", MAX_NAME_LENGTH);
    }

    /**
     * Re-sending a field's own stored name (after trimming) keeps it as it is without checking
     * it again; any other name is validated.
     */
    public static String requireName(String raw, String current) {
        // An unchanged name skips the length check, so a stored name over 50 chars survives being
        // re-sent. The comparison is case-sensitive.
        return isUnchanged(raw, current) ? current : requireName(raw);
    }

    /** The same rule as {@link #requireName(String, String)}, for option labels. */
    public static String requireLabel(String raw, String current) {
        return isUnchanged(raw, current) ? current : requireLabel(raw);
    }

    private static boolean isUnchanged(String raw, String current) {
        // A blank stored value never counts as unchanged, so it must be replaced with a valid one.
        return raw != null && current != null && !current.isBlank() && raw.trim().equals(current);
    }

    public static String requireLabel(String raw) {
        return requireShortText(raw, "ERR_FIELD_OPTION_LABEL", "Option label", MAX_LABEL_LENGTH);
    }

    /**
     * Runs the value rule of the field's type; an unknown type is checked as text. A null or
     * blank value clears the value.
     */
    public static String normalizeValue(String storedType, String value,
            java.util.function.Supplier<Set<UUID>> optionIds) {
        // Blank is checked before the type, so it clears the value for every type, including
        // checkbox and number.
        if (value == null || value.isBlank()) {
            return "";
        }
        // An unknown stored type is not rejected. It falls back to text with the 10,000 char
        // limit.
        return CustomFieldType.fromCode(storedType)
                .map(type -> type.valueRule().normalize(value, optionIds))
                .orElseGet(() -> CustomFieldValueRules.text(value, optionIds));
    }

    private static String requireShortText(String raw, String code, String what, int maxLength) {
        // Null is treated as empty and reported as required.
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) {
            throw CustomFieldValidationException.badRequest(code, what + " is required");
        }
        // Length is counted after trimming.
        if (trimmed.length() > maxLength) {
            throw CustomFieldValidationException.badRequest(code,
                    what + " is longer than " + maxLength + " characters");
        }
        return trimmed;
    }
}
