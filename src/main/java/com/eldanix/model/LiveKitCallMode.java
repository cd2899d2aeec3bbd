package com.eldanix.model;

import java.util.Locale;

/**
 * Room-wide call mode. STANDARD lets every participant publish; WEBINAR lets only the host,
 * co-hosts and granted speakers publish, and is recorded automatically.
 */
public enum LiveKitCallMode {
    STANDARD(false, false),
    WEBINAR(true, true);

    private final boolean restrictsPublishing;
    private final boolean autoRecordable;

    LiveKitCallMode(boolean restrictsPublishing, boolean autoRecordable) {
        this.restrictsPublishing = restrictsPublishing;
        this.autoRecordable = autoRecordable;
    }

    public boolean restrictsPublishing() {
        return restrictsPublishing;
    }

    public boolean autoRecordable() {
        return autoRecordable;
    }

    /** Null stays STANDARD. */
    public static LiveKitCallMode orStandard(LiveKitCallMode mode) {
        return mode == null ? STANDARD : mode;
    }

    /** Case-insensitive; blank or unknown values give STANDARD. */
    public static LiveKitCallMode parse(String raw) {
        if (raw == null || raw.isBlank()) return STANDARD;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return STANDARD;
        }
    }
}
