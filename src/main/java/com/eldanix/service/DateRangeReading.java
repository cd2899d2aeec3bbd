package com.eldanix.service;

import com.eldanix.payload.TaskDate;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Decides whether a {@code [start, end]} pair is inverted.
 *
 * <p>Two whole-day values are compared by their UTC day, two moments by their instant. A pair that
 * mixes a whole day with a moment is inverted only when the start's day lies more than one day
 * after the end's day.
 */
public final class DateRangeReading {

    /** One day in milliseconds. */
    private static final long DAY_MILLIS = 86_400_000L;

    private DateRangeReading() {
    }

    /**
     * The message for an inverted pair, or {@code null} when either side is missing or the pair is
     * in order.
     */
    public static String violation(String startField, TaskDate start, String endField, TaskDate end) {
        if (start == null || end == null) {
            return null;
        }
        if (!isInverted(start.value(), wholeDay(start), end.value(), wholeDay(end))) {
            return null;
        }
        return message(startField, start.toString(), endField, end.toString());
    }

    /**
     * The same rule for stored {@code Date} values, where a value at UTC midnight is read as a
     * whole day.
     */
    public static String violation(String startField, Date start, String endField, Date end) {
        if (start == null || end == null) {
            return null;
        }
        if (!isInverted(start, TaskDate.isUtcMidnight(start), end, TaskDate.isUtcMidnight(end))) {
            return null;
        }
        return message(startField, render(start), endField, render(end));
    }

    /** A date without a time, or one at UTC midnight, is read as a whole day. */
    private static boolean wholeDay(TaskDate date) {
        return !date.hasTime() || TaskDate.isUtcMidnight(date.value());
    }

    /**
     * Day comparison decides any pair with a whole-day side; two moments are compared by instant.
     */
    private static boolean isInverted(Date start, boolean startIsWholeDay, Date end, boolean endIsWholeDay) {
        if (startIsWholeDay || endIsWholeDay) {
            long startDay = startOfUtcDay(start);
            long endDay = startOfUtcDay(end);
            if (startIsWholeDay && endIsWholeDay) {
                return startDay > endDay;
            }
            return startDay - endDay > DAY_MILLIS;
        }
        return start.getTime() > end.getTime();
    }

    /** Floor division keeps instants before the epoch on their own day. */
    private static long startOfUtcDay(Date value) {
        return Math.floorDiv(value.getTime(), DAY_MILLIS) * DAY_MILLIS;
    }

    /** Whether both dates are the same instant; two nulls count as the same. */
    public static boolean sameMoment(Date one, Date other) {
        if (one == null || other == null) {
            return one == other;
        }
        return one.getTime() == other.getTime();
    }

    private static String render(Date value) {
        return TaskDate.isUtcMidnight(value)
                ? DateTimeFormatter.ISO_LOCAL_DATE.format(value.toInstant().atOffset(ZoneOffset.UTC))
                : value.toInstant().toString();
    }

    private static String message(String startField, String start, String endField, String end) {
        return startField + " (" + start + ") cannot be later than " + endField + " (" + end + ")";
    }
}
