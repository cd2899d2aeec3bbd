/*
 * Provenance labels for continuity data, where UNKNOWN is what fromLabel returns for any text it
 * cannot match.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ContinuityProvenance {
    SOURCE,
    RECONSTRUCTION,
    HYPOTHESIS,
    RECOMMENDATION,
    HUMAN,
    UNKNOWN;

    /**
     * Trims the label and compares it to each constant name ignoring case, so " human " gives
     * HUMAN. Null, blank or unmatched text gives UNKNOWN instead of an exception.
     */
    public static ContinuityProvenance fromLabel(String label) {
        if (label == null || label.isBlank()) {
            return UNKNOWN;
        }
        for (ContinuityProvenance value : values()) {
            if (value.name().equalsIgnoreCase(label.trim())) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
