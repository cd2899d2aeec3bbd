package com.eldanix.service;

import java.util.Locale;

/**
 * The comparison form of a capability label: two labels that differ only in
 * case, «ё», punctuation at the ends or spacing are the same capability.
 */
public final class CapabilityLabels {

    /** The width of {@code capability_item.normalized_label}. */
    private static final int MAX_LENGTH = 200;

    private CapabilityLabels() {
    }

    public static boolean isBlank(String label) {
        return normalize(label).isEmpty();
    }

    public static String normalize(String label) {
        if (label == null) {
            return "";
        }
        String n = label.toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("\\s+", " ")
                .replaceAll("^[\\s.,;:!?\"'«»“”()\\[\\]]+|[\\s.,;:!?\"'«»“”()\\[\\]]+$", "")
                .trim();
        return n.length() > MAX_LENGTH ? n.substring(0, MAX_LENGTH).trim() : n;
    }
}
