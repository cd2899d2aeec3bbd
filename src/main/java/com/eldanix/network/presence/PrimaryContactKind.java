package com.eldanix.network.presence;

/** What kind of point of contact a node advertises. */
public enum PrimaryContactKind {
    /** An office or reception desk. */
    OFFICE,
    /** A named person. */
    PERSON,
    /** A role or function (e.g. after hours, facilities). */
    ROLE;

    /** Trimmed, case-insensitive match; null, blank or unknown yields {@code fallback}. */
    public static PrimaryContactKind parse(String raw, PrimaryContactKind fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (PrimaryContactKind value : values()) {
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
