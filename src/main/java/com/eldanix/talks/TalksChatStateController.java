package com.eldanix.talks;

import java.util.UUID;

/**
 * Talks chat state: the id parsing shared by the Talks controllers.
 */
public final class TalksChatStateController {

    private TalksChatStateController() {
    }

    /**
     * Returns null for non-strings, blanks and malformed UUIDs; it never throws.
     */
    public static UUID parseUuid(Object value) {
        if (value instanceof String s && !s.isBlank()) {
            try {
                return UUID.fromString(s.trim());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }
}
