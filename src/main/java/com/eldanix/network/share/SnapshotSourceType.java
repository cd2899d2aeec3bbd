package com.eldanix.network.share;

/**
 * The kind of a share snapshot inside the {@code network} module.
 * <p>
 * {@link #parse(String, SnapshotSourceType)} is a lenient mapper: unknown
 * string values (from the DB, from JSON) fall back to {@code fallback} instead
 * of throwing.
 */
public enum SnapshotSourceType {
    /**
     * Stored and wire values are matched against these names, so a renamed constant makes old
     * values parse to the fallback.
     */
    PAGE,
    PAGE_TREE,
    TASK,
    PROJECT,
    MEETING,
    EVENT,
    FILE,
    OTHER;

    /** Null, blank, and unknown → {@code fallback}; the "_snapshot" suffix is tolerated. */
    public static SnapshotSourceType parse(String raw, SnapshotSourceType fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String value = raw.trim();
        // "page_snapshot" becomes "page" and matches PAGE. A bare "_snapshot" leaves an empty
        // value, which gives the fallback.
        if (value.toUpperCase().endsWith("_SNAPSHOT")) {
            value = value.substring(0, value.length() - "_SNAPSHOT".length());
        }
        for (SnapshotSourceType candidate : values()) {
            if (candidate.name().equalsIgnoreCase(value)) return candidate;
        }
        return fallback;
    }
}
