package com.eldanix.network.presence;

/** Where an organisation's node stands in its life, kept apart from {@link NodeVisibility} and {@link AvailabilityStatus}. */
public enum LifecycleStatus {
    /** Operating normally. */
    ACTIVE,
    /** The card reports the organisation paused. */
    PAUSED,
    /** The card reports the organisation suspended. */
    SUSPENDED,
    /** A signed tombstone notice retired the node. */
    RETIRED,
    /** A signed relocation notice moved the node elsewhere. */
    RELOCATED,
    /** Its host has been silent beyond the orphan window with no signed notice. */
    ORPHANED;

    /** Trimmed, case-insensitive match; null, blank or unknown yields {@code fallback}. */
    public static LifecycleStatus parse(String raw, LifecycleStatus fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (LifecycleStatus value : values()) {
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
