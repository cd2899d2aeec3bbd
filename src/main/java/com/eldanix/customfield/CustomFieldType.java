package com.eldanix.customfield;

import java.util.Optional;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The catalogued kinds of custom field: each has its wire code, whether it carries options, and
 * the rule its submitted values are checked with.
 *
 * <p>To add a type: declare it here with its value rule.</p>
 */
@Getter
@Accessors(fluent = true)
public enum CustomFieldType {

    /** Free text. */
    STRING("string", false, CustomFieldValueRules::text),
    /** An http(s) address. */
    LINK("link", false, CustomFieldValueRules::link),
    /** One of the field's options, by id. */
    SELECT("select", true, CustomFieldValueRules::option),
    /** One of the field's options, by id. */
    OPTION("option", true, CustomFieldValueRules::option),
    /** A 32-bit whole number. */
    INT("int", false, CustomFieldValueRules::int32),
    /** A 64-bit number. */
    LONG("long", false, CustomFieldValueRules::int64),
    /** A decimal number. */
    DOUBLE("double", false, CustomFieldValueRules::finiteNumber),
    /** A calendar date or an instant, ISO-8601. */
    DATE("date", false, CustomFieldValueRules::isoDate),
    /** true / false. */
    CHECKBOX("checkbox", false, CustomFieldValueRules::bool),
    /** Checked as free text. */
    ARRAY("array", false, CustomFieldValueRules::text),
    /** Checked as free text. */
    SECURE("secure", false, CustomFieldValueRules::text),
    /** An email address. */
    EMAIL("email", false, CustomFieldValueRules::email),
    /** A place, kept as text. */
    LOCATION("location", false, CustomFieldValueRules::text),
    /** A phone number in international format. */
    PHONE("phone", false, CustomFieldValueRules::phone),
    /** Several of the field's options, by id. */
    MULTI_SELECT("multi_select", true, CustomFieldValueRules::optionList),
    /** Several profiles, by id. */
    PEOPLE("people", false, CustomFieldValueRules::idList),
    /** Several profiles that voted, by id. */
    VOTING("voting", false, CustomFieldValueRules::idList),
    /** Attached resources, by id. */
    FILE("file", false, CustomFieldValueRules::idList);

    /**
     * Codes must be lowercase and unique. fromCode lowercases its input before comparing and
     * returns the first match.
     */
    private final String code;
    /**
     * This is true only for SELECT, OPTION and MULTI_SELECT.
     */
    private final boolean hasOptions;
    private final CustomFieldValueRule valueRule;

    CustomFieldType(String code, boolean hasOptions, CustomFieldValueRule valueRule) {
        this.code = code;
        this.hasOptions = hasOptions;
        this.valueRule = valueRule;
    }

    /**
     * Resolves a wire type code, ignoring surrounding blanks and case. Empty for anything the
     * catalog has no code for.
     */
    public static Optional<CustomFieldType> fromCode(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lowercasing independent of the server locale. Under a Turkish locale,
        // for example, "LINK" would not become "link".
        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT);
        // A linear scan over the constants. Input with inner spaces or an unknown spelling yields
        // empty.
        for (CustomFieldType type : values()) {
            if (type.code.equals(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
