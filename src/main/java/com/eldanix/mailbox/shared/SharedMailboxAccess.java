package com.eldanix.mailbox.shared;

/**
 * What a member can do with a shared mailbox. READ only reads; REPLY can also
 * reply; MANAGE can also change access.
 */
public enum SharedMailboxAccess {
    READ,
    REPLY,
    MANAGE;

    /** Reply access (REPLY or MANAGE). */
    public boolean allowsReplying() {
        return this == REPLY || this == MANAGE;
    }

    /** Roster-management access. */
    public boolean allowsManaging() {
        return this == MANAGE;
    }

    /** Parses a stored or requested access string; null and unknown values are READ. */
    public static SharedMailboxAccess of(String raw) {
        if (raw == null) {
            return READ;
        }
        for (SharedMailboxAccess value : values()) {
            // Matching trims the input and ignores case, so " manage " parses as MANAGE.
            if (value.name().equalsIgnoreCase(raw.trim())) {
                return value;
            }
        }
        // A value that matches no constant falls back to READ instead of failing.
        return READ;
    }
}
