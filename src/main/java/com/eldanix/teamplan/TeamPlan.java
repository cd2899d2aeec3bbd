package com.eldanix.teamplan;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Commercial constants of the team plan ("Plus"): product code, per-seat prices and trial timing.
 */
public final class TeamPlan {

    private TeamPlan() {
    }

    /** Product code used in Stripe metadata and URLs. */
    public static final String PRODUCT = "plus";

    /** Price per seat per month in USD cents ($9). */
    public static final long USD_MONTH_CENTS = 900L;
    /** Price per seat per month in USD cents for the PH price zone ($5). */
    public static final long PH_MONTH_CENTS = 500L;
    /** Price per seat per month in PHP for the PH price zone. */
    public static final long PH_MONTH_PHP = 290L;

    /** Free trial length. */
    public static final Duration TRIAL = Duration.ofDays(30);

    /** How long before the trial ends to remind about it. */
    public static final Duration REMIND_BEFORE = Duration.ofDays(3);

    /**
     * Whole-day form of TRIAL, sent to the frontend as trialDays; change both together.
     */
    public static final int TRIAL_DAYS = 30;

    /** Whether the country (ISO-3166 code) gets the Philippine price. */
    public static boolean phPrice(String country) {
        // Null gives false; trimming and upper-casing with Locale.ROOT make " ph " match without
        // depending on the server locale.
        return country != null && "PH".equals(country.trim().toUpperCase(Locale.ROOT));
    }

    /** The price grid for the frontend, in whole currency units. */
    public static Map<String, Object> prices(String country) {
        boolean ph = phPrice(country);
        Map<String, Object> usd = new LinkedHashMap<>();
        usd.put("currency", "usd");
        // Whole units by integer division of cents: 900 gives 9 and 500 gives 5; a price with
        // cents, such as 950, would show as 9.
        usd.put("month", (ph ? PH_MONTH_CENTS : USD_MONTH_CENTS) / 100);
        usd.put("perSeat", true);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("usd", usd);
        // The usd entry is always present; php is added only in the PH zone.
        if (ph) {
            Map<String, Object> php = new LinkedHashMap<>();
            php.put("currency", "php");
            php.put("month", PH_MONTH_PHP);
            php.put("perSeat", true);
            out.put("php", php);
        }
        return out;
    }
}
