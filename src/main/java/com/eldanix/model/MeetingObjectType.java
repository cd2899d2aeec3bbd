/*
 * Maps free-form type labels to one of two canonical constants; isValid is built on normalize.
 */
package com.eldanix.model;

import java.util.Locale;

public final class MeetingObjectType {

    public static final String PERSON = "PERSON";
    public static final String ORGANIZATION = "ORGANIZATION";

    private MeetingObjectType() {}

    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // Trimming and uppercasing with Locale.ROOT makes " org " map to ORGANIZATION under any
        // default locale; unknown labels return null.
        String upper = value.trim().toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "PERSON", "PERSONS", "PEOPLE" -> PERSON;
            case "ORGANIZATION", "ORGANIZATIONS", "ORG", "LEGAL_ENTITY" -> ORGANIZATION;
            default -> null;
        };
    }

    public static boolean isValid(String value) {
        return normalize(value) != null;
    }
}
