/*
 * Importance levels whose declaration order doubles as a sort rank; stored strings parse
 * case-insensitively, with MEDIUM as the fallback.
 */
package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;

/** Важность тезиса в обсуждении. */
public enum MeetingImportance {
    CRITICAL, HIGH, MEDIUM, LOW;

    public static MeetingImportance fromStored(String value) {
        if (value == null || value.isBlank()) return MEDIUM;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (MeetingImportance i : values()) {
            if (i.name().equals(normalized)) return i;
        }
        return MEDIUM;
    }

    /** Меньшее значение означает более важное. */
    public int rank() {
        // Rank is the ordinal, so CRITICAL is 0 and LOW is 3, and reordering the constants changes
        // sorting.
        return ordinal();
    }
}
