package com.eldanix.network.share;

/** Who may find a published snapshot. */
public enum ShareVisibility {
    /** Shown in the node's list of published shares. */
    LISTED,
    /** Reached only by its link. */
    LINK_ONLY;

    /** Trimmed, case-insensitive match; null, blank or unknown yields {@code fallback}. */
    public static ShareVisibility parse(String raw, ShareVisibility fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (ShareVisibility value : values()) {
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
