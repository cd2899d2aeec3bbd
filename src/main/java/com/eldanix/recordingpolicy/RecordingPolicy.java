package com.eldanix.recordingpolicy;

import java.util.Locale;
import java.util.Optional;

/**
 * Who may start a recording in a room: only the organizer and moderators
 * ({@code HOST}), any call participant ({@code EVERYONE}), or no one
 * ({@code NOBODY}).
 */
public enum RecordingPolicy {
    HOST,
    EVERYONE,
    NOBODY;

    /** The policy named by {@code raw}, any case, surrounding blanks ignored; empty when none. */
    public static Optional<RecordingPolicy> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (RecordingPolicy p : values()) {
            if (p.name().equals(name)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }
}
