package com.eldanix.network.primarycontact;

import com.eldanix.network.contact.ContactStatus;

/**
 * The principal's own filter policy for inbound reception.
 *
 * <ul>
 *   <li>{@link #OPEN} — admits every sender.</li>
 *   <li>{@link #CONTACTS} — admits any known relation except {@code DISCOVERED} and
 *       {@code BLOCKED}.</li>
 *   <li>{@link #CONFIRMED} — only senders with a MUTUAL_CONFIRMED relation.</li>
 *   <li>{@link #CLOSED} — refuse everyone (the principal is unreachable).</li>
 * </ul>
 */
public enum PrimaryContactRoutingPolicy {
    OPEN,
    CONTACTS,
    CONFIRMED,
    CLOSED;

    /** Lenient parse — unknown / blank returns the supplied fallback. */
    public static PrimaryContactRoutingPolicy parse(String raw, PrimaryContactRoutingPolicy fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            // Trimmed and upper-cased, so " open " parses as OPEN.
            return valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * True iff a sender whose relation to the principal is {@code status} clears this filter.
     */
    public boolean admits(ContactStatus status) {
        // The switch expression has no default, so adding a constant will not compile until it is
        // handled here.
        return switch (this) {
            case OPEN -> true;
            // A null status (no relation at all) is refused here, while OPEN admits it.
            case CONTACTS -> status != null
                    && status != ContactStatus.DISCOVERED
                    && status != ContactStatus.BLOCKED;
            case CONFIRMED -> status == ContactStatus.MUTUAL_CONFIRMED;
            case CLOSED -> false;
        };
    }
}
