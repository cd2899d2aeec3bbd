package com.eldanix.network.share;

/**
 * Data classification for a shared snapshot.
 */
public enum ShareClassification {

    PUBLIC,
    INTERNAL,
    RESTRICTED,
    CONFIDENTIAL;

    /**
     * Whether snapshots carrying this classification may be mirrored.
     * PUBLIC and INTERNAL are mirrorable; RESTRICTED and CONFIDENTIAL are not.
     */
    public boolean mirrorable() {
        return this == PUBLIC || this == INTERNAL;
    }

    /**
     * Parse a classification by its constant name, case-insensitive, falling
     * back when the input is blank or unrecognized.
     */
    public static ShareClassification parse(String raw, ShareClassification fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (ShareClassification c : values()) {
            // Input is trimmed and matched case-insensitively, so " Internal " yields INTERNAL.
            // Unknown names yield the fallback, which may itself be null.
            if (c.name().equalsIgnoreCase(raw.trim())) return c;
        }
        return fallback;
    }
}
