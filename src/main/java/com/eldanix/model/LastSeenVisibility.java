package com.eldanix.model;

import java.util.Locale;

/**
 * Who may see a user's "last seen" time. DEFAULT follows the normal rules, CONTACTS limits it to
 * mutual contacts, NOBODY hides it.
 */
public enum LastSeenVisibility {
    DEFAULT,
    CONTACTS,
    NOBODY;

    /**
     * Reads a stored or requested value by constant name, ignoring case and surrounding blanks. A
     * missing or unknown value gives DEFAULT.
     */
    public static LastSeenVisibility parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT;
        }
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }
}
