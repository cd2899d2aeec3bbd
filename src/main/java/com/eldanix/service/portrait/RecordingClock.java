package com.eldanix.service.portrait;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A shared recording clock, derived from per-track skews.
 *
 * <p>A clock is adopted only when enough tracks were measured and their skews
 * agree within {@link #MAX_SPREAD_SECONDS}; the adopted skew is their
 * median.</p>
 */
public final class RecordingClock {

    /** Fewest measured tracks needed to adopt a clock. */
    public static final int MIN_TRACKS = 2;

    /** Widest spread between the measured skews still accepted as one clock. */
    public static final double MAX_SPREAD_SECONDS = 1.0;

    private RecordingClock() {
    }

    /**
     * The adopted clock. {@code skewSeconds} is added to a time to place it on
     * the shared clock; {@code fromTracks} and {@code spreadSeconds} describe
     * how it was measured.
     */
    public record Clock(double skewSeconds, int fromTracks, double spreadSeconds) {

        /**
         * The skew is added, so a positive skew moves times later on the shared clock.
         */
        public double place(double timecodeSeconds) {
            return timecodeSeconds + skewSeconds;
        }

        public String describe() {
            return String.format(Locale.ROOT,
                    "сдвиг %.2fс, измерен по %d дорожкам, разброс %.2fс",
                    skewSeconds, fromTracks, spreadSeconds);
        }
    }

    /** The adopted clock, or empty when there is nothing solid to adopt. */
    public static Optional<Clock> of(List<Double> skewsSeconds) {
        return of(skewsSeconds, MIN_TRACKS, MAX_SPREAD_SECONDS);
    }

    /**
     * The adopted clock, or empty when there is nothing solid to adopt.
     *
     * <p>Null and non-finite skews are ignored. The remaining skews must
     * number at least {@code minTracks} and must not spread more than
     * {@code maxSpreadSeconds}; the adopted skew is their median.</p>
     */
    static Optional<Clock> of(List<Double> skewsSeconds, int minTracks, double maxSpreadSeconds) {
        if (skewsSeconds == null) return Optional.empty();
        List<Double> kept = new ArrayList<>();
        for (Double skew : skewsSeconds) {
            if (skew != null && Double.isFinite(skew)) kept.add(skew);
        }
        // A minTracks below 1 is treated as 1, so the median below always has at least one skew to
        // read.
        if (kept.size() < Math.max(1, minTracks)) return Optional.empty();
        kept.sort(Double::compareTo);
        // After sorting, the spread is simply the last skew minus the first.
        double spread = kept.get(kept.size() - 1) - kept.get(0);
        if (spread > maxSpreadSeconds) return Optional.empty();
        int mid = kept.size() / 2;
        // Example: the skews 0.2, 0.5, 0.9 and 1.1 have a spread of 0.9, which is accepted, and
        // the median is (0.5 + 0.9) / 2 = 0.7.
        double median = kept.size() % 2 == 1
                ? kept.get(mid)
                : (kept.get(mid - 1) + kept.get(mid)) / 2.0;
        return Optional.of(new Clock(median, kept.size(), spread));
    }

    /**
     * Why there is no clock: too few measured tracks, or else how far the
     * measured tracks diverge.
     */
    public static String whyNoClock(List<Double> skewsSeconds, int minTracks, double maxSpreadSeconds) {
        // Non-null, finite skews are counted as measured. If the count meets the minimum, the message
        // reports the spread instead.
        int measured = skewsSeconds == null ? 0
                : (int) skewsSeconds.stream().filter(s -> s != null && Double.isFinite(s)).count();
        if (measured < Math.max(1, minTracks)) {
            return String.format(Locale.ROOT,
                    "часы записи измерить не по чему: по звуку сверилось %d %s, "
                            + "а нужно хотя бы %d",
                    measured, measured == 1 ? "дорожка" : "дорожек", Math.max(1, minTracks));
        }
        double min = skewsSeconds.stream().filter(s -> s != null && Double.isFinite(s))
                .mapToDouble(Double::doubleValue).min().orElse(0);
        double max = skewsSeconds.stream().filter(s -> s != null && Double.isFinite(s))
                .mapToDouble(Double::doubleValue).max().orElse(0);
        return String.format(Locale.ROOT,
                "сверенные дорожки разошлись на %.1fс — общих часов у этой записи нет, "
                        + "и ставить по ним остальные нельзя", max - min);
    }
}
