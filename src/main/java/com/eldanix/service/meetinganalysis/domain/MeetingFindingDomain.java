/*
 * Maps a stored domain string to a constant, falling back to OTHER for null, blank or unrecognised
 * input.
 */
package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;

/**
 * Предметная область тезиса.
 */
public enum MeetingFindingDomain {
    STRATEGY, PRODUCT, ARCHITECTURE, COMMERCIAL, DELIVERY, OPERATIONS,
    INFRASTRUCTURE, LEGAL, SECURITY, UX, ORGANIZATION, OTHER;

    public static MeetingFindingDomain fromStored(String value) {
        if (value == null || value.isBlank()) return OTHER;
        // Trimming and upper-casing in the root locale make " ux " match UX whatever the default
        // locale is.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (MeetingFindingDomain d : values()) {
            if (d.name().equals(normalized)) return d;
        }
        return OTHER;
    }
}
