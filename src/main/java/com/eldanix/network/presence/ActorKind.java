package com.eldanix.network.presence;

/** Who stands behind a node: an organisation or a single person. */
public enum ActorKind {
    ORG,
    PERSON;

    /** Trimmed, case-insensitive match; null, blank or unknown yields {@code fallback}. */
    public static ActorKind parse(String raw, ActorKind fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (ActorKind value : values()) {
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
