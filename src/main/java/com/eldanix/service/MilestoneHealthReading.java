package com.eldanix.service;

import com.eldanix.payload.MilestoneHealth;
import com.eldanix.payload.MilestoneStatus;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Pure reading of a milestone's on- or off-track health from its plan and
 * progress.
 *
 * <p>Expected progress is linear over the day-aligned plan window and computed
 * in the requesting user's calendar via the reported UTC offset. {@code null}
 * means health is unknown: missing plan dates or missing progress. DONE
 * milestones return {@code null}.
 */
public final class MilestoneHealthReading {

    /**
     * Lag is expected percent minus actual progress, in points. A lag up to 5 is on track, over 5
     * up to 15 is at risk, and over 15 is delayed. For example, expected 40 and progress 30 gives
     * a lag of 10, which is AT_RISK.
     */
    static final double LAG_ON_TRACK = 5.0;
    static final double LAG_AT_RISK = 15.0;

    private MilestoneHealthReading() {}

    /**
     * @param status          current milestone status; DONE short-circuits to null
     * @param startDatePlan   planned start, null when not yet set
     * @param endDatePlan     planned end, null when not yet set
     * @param progress        current progress percent, 0-100
     * @param now             reference instant
     * @param requesterOffset reporting user's zone offset; UTC when null
     */
    public static MilestoneHealth read(MilestoneStatus status, Date startDatePlan, Date endDatePlan,
            Integer progress, Instant now, ZoneOffset requesterOffset) {
        if (status == MilestoneStatus.DONE) {
            return null;
        }
        if (startDatePlan == null || endDatePlan == null || progress == null || now == null) {
            return null;
        }
        // Day boundaries follow the requester's offset, so plan dates land on the calendar day
        // that user sees.
        ZoneOffset offset = requesterOffset == null ? ZoneOffset.UTC : requesterOffset;
        Instant windowStart = startOfDay(startDatePlan, offset);
        Instant windowEnd = endOfDay(endDatePlan, offset);
        // For a plan from the 1st to the 10th, the window is 10 days. Noon on the 5th is 4.5 days
        // in, so 45% is expected.
        double expected = expectedPercent(windowStart, windowEnd, now);
        double lag = expected - progress;
        // A window that has fully elapsed can never be "on track" while the
        // work is unfinished — flag it without waiting for the grace band.
        if (expected >= 100.0 && progress < 100) {
            return MilestoneHealth.DELAYED;
        }
        if (lag > LAG_AT_RISK) {
            return MilestoneHealth.DELAYED;
        }
        if (lag > LAG_ON_TRACK) {
            return MilestoneHealth.AT_RISK;
        }
        return MilestoneHealth.ON_TRACK;
    }

    /** Linear expected percent across [windowStart, windowEnd], clamped to 0-100. */
    private static double expectedPercent(Instant windowStart, Instant windowEnd, Instant now) {
        long total = windowEnd.toEpochMilli() - windowStart.toEpochMilli();
        // This only happens when the plan end falls before the start. Before the window end
        // nothing is expected; at or after it everything is.
        if (total <= 0) {
            return now.isBefore(windowEnd) ? 0.0 : 100.0;
        }
        double elapsed = (double) (now.toEpochMilli() - windowStart.toEpochMilli()) / total;
        // Before the window opens this clamps to 0, and after it closes it clamps to 100.
        return Math.max(0.0, Math.min(1.0, elapsed)) * 100.0;
    }

    /** Midnight of the plan start date, in the given offset. */
    private static Instant startOfDay(Date date, ZoneOffset offset) {
        return date.toInstant().atOffset(offset).toLocalDate().atStartOfDay(offset).toInstant();
    }

    /** First instant after the plan end's local day, so the last day is fully counted. */
    private static Instant endOfDay(Date date, ZoneOffset offset) {
        return date.toInstant().atOffset(offset).toLocalDate().plusDays(1)
                .atStartOfDay(offset).toInstant();
    }

    /**
     * Parses a reported UTC offset in minutes (UTC+2 → 120) into a zone offset.
     * Out-of-range or null input falls back to UTC.
     */
    public static ZoneOffset offsetOf(Integer minutesFromUtc) {
        if (minutesFromUtc == null) {
            return ZoneOffset.UTC;
        }
        int minutes = minutesFromUtc;
        // ZoneOffset only accepts ±18 hours and would throw beyond that, so such input falls back
        // to UTC.
        if (minutes < -18 * 60 || minutes > 18 * 60) {
            return ZoneOffset.UTC;
        }
        return ZoneOffset.ofTotalSeconds(minutes * 60);
    }
}
