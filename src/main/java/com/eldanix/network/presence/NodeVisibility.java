package com.eldanix.network.presence;

/**
 * Whether a node appears in discovery at all, independent of how healthy or active it is. Only
 * {@link #LISTED} makes the node publishable. Kept separate from {@link LifecycleStatus}.
 */
public enum NodeVisibility {

    /** Discoverable. */
    LISTED,
    /** Not listed in discovery. */
    UNLISTED,
    /** Private node. */
    PRIVATE,
    /** Suspended node. */
    SUSPENDED;

    public boolean listed() {
        return this == LISTED;
    }

    /**
     * Matching is trimmed and case-insensitive. Null, blank or an unknown name yields the
     * fallback, never an exception.
     */
    public static NodeVisibility parse(String raw, NodeVisibility fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (NodeVisibility value : values()) {
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
