package com.eldanix.network.route;

/** How this node may deliver to another node; the mailbox and deferred hops are always planned. */
public enum DeliveryMode {
    /** Straight to the recipient when it is reachable. */
    DIRECT_IF_AVAILABLE,
    /** Direct first, a relay when direct is not possible. */
    DIRECT_OR_RELAY,
    /** Only through a relay. */
    RELAY_ONLY,
    /** Neither direct nor relay: the recipient's mailbox, else deferred. */
    MAILBOX_ONLY;

    /** Trimmed, case-insensitive match; null, blank or unknown yields {@code fallback}. */
    public static DeliveryMode parse(String raw, DeliveryMode fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (DeliveryMode value : values()) {
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
