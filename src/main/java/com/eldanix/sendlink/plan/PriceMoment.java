package com.eldanix.sendlink.plan;

import java.util.Set;

/**
 * The closed set of {@code from} values for the price moment, and the event names
 * along the path from price to payment.
 */
public final class PriceMoment {

    private PriceMoment() {
    }

    public static final String SIGN_3RD = "sign-3rd";

    public static final String SEND_TRACKING = "send-tracking";

    public static final String TEAM_INVITE_2ND = "team-invite-2nd";

    /**
     * The closed set, which is immutable. clean() accepts only these values.
     */
    public static final Set<String> FROMS = Set.of(SIGN_3RD, SEND_TRACKING,
            TEAM_INVITE_2ND);

    public static final String PRICE_SHOWN = "price_shown";
    public static final String CHECKOUT_STARTED = "checkout_started";
    public static final String PAID = "paid";

    /** Normalizes a raw value to the closed set; absent or unknown values give null. */
    public static String clean(Object raw) {
        if (raw == null) {
            return null;
        }
        // Trimmed, then matched exactly and case-sensitively. For example, " sign-3rd " gives
        // "sign-3rd", but "Sign-3rd" gives null.
        String v = raw.toString().trim();
        return FROMS.contains(v) ? v : null;
    }
}
