/*
 * Turns free/busy answers into at most one Conflict per person for a proposed start and end. An
 * UNKNOWN person gets an UNKNOWN conflict. Otherwise the intervals that overlap the window are
 * ranked and the most severe status wins. Only when nothing ranked overlaps is the window checked
 * against the person's working hours, in the person's own time zone. All methods are static, and
 * MeetingTimeSuggestions calls of for every candidate slot.
 */
package com.eldanix.calendar.freebusy;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Conflict decisions for a PROPOSED meeting time, derived from the same
 * {@link FreeBusyViews.PersonFreeBusy} answers the free/busy lookup returns.
 *
 * Two honesty rules:
 *  - UNKNOWN is never silently FREE; it becomes an explicit {@link Severity#UNKNOWN}
 *    conflict ("cannot verify attendee availability").
 *  - Working hours are only evaluated when a working-hours object EXISTS.
 */
public final class MeetingConflicts {

    private MeetingConflicts() {}

    /**
     * Declaration order is the ranking: severityOf keeps the lowest ordinal, so BUSY beats
     * TENTATIVE beats AWAY. Reordering the constants changes which severity is reported.
     */
    public enum Severity { BUSY, TENTATIVE, AWAY, OFF_HOURS, UNKNOWN }

    /**
     * overlapping lists the intervals behind BUSY, TENTATIVE or AWAY and is empty for OFF_HOURS
     * and UNKNOWN; unknownReason is filled only for UNKNOWN.
     */
    public record Conflict(
            String email,
            UUID userId,
            Severity severity,
            List<FreeBusyViews.Interval> overlapping,
            String unknownReason) {}

    public static List<Conflict> of(
            List<FreeBusyViews.PersonFreeBusy> people, Instant startAt, Instant endAt) {
        // A null list, a missing bound, or a window where end is not after start yields no
        // conflicts at all.
        if (people == null || startAt == null || endAt == null || !endAt.isAfter(startAt)) {
            return List.of();
        }
        List<Conflict> conflicts = new ArrayList<>();
        for (FreeBusyViews.PersonFreeBusy person : people) {
            if (person == null) {
                continue;
            }
            // Checked before intervals, so any intervals an UNKNOWN person carries are ignored.
            if (person.overall() == FreeBusyStatus.UNKNOWN) {
                conflicts.add(new Conflict(
                        person.email(), person.userId(), Severity.UNKNOWN,
                        List.of(), person.unknownReason()));
                continue;
            }
            // A null interval list counts as empty; matching intervals keep their original order.
            List<FreeBusyViews.Interval> overlapping = (person.intervals() == null
                            ? List.<FreeBusyViews.Interval>of() : person.intervals())
                    .stream().filter(i -> overlaps(i, startAt, endAt)).toList();
            Severity severity = severityOf(overlapping);
            // The off-hours check runs only when no BUSY, TENTATIVE or OUT_OF_OFFICE block
            // overlaps, so a person never gets two conflicts. An overlapping FREE or UNKNOWN block
            // falls through to the check.
            if (severity != null) {
                conflicts.add(new Conflict(
                        person.email(), person.userId(), severity, overlapping, null));
            } else if (outsideWorkingHours(person.workingHours(), startAt, endAt)) {
                conflicts.add(new Conflict(
                        person.email(), person.userId(), Severity.OFF_HOURS, List.of(), null));
            }
        }
        return conflicts;
    }

    /**
     * Half-open comparison: a 10:00-11:00 block does not overlap an 11:00-11:30 proposal, so
     * back-to-back meetings produce no conflict. Intervals with a null bound never overlap.
     */
    private static boolean overlaps(
            FreeBusyViews.Interval interval, Instant startAt, Instant endAt) {
        return interval != null && interval.startAt() != null && interval.endAt() != null
                && interval.startAt().isBefore(endAt) && interval.endAt().isAfter(startAt);
    }

    /**
     * Returns null when no overlapping interval maps to a severity, which the caller reads as no
     * block conflict.
     */
    private static Severity severityOf(List<FreeBusyViews.Interval> overlapping) {
        Severity worst = null;
        for (FreeBusyViews.Interval interval : overlapping) {
            Severity severity = switch (interval.status()) {
                case BUSY -> Severity.BUSY;
                case TENTATIVE -> Severity.TENTATIVE;
                case OUT_OF_OFFICE -> Severity.AWAY;
                case FREE, UNKNOWN -> null;
            };
            // An overlap list holding a TENTATIVE block and then a BUSY one gives BUSY, because
            // BUSY's ordinal 0 is below TENTATIVE's 1.
            if (severity != null && (worst == null || severity.ordinal() < worst.ordinal())) {
                worst = severity;
            }
        }
        return worst;
    }

    /**
     * True when the proposed window touches the person's non-working days or steps
     * outside their daily hours. A window spilling past midnight counts as outside.
     */
    static boolean outsideWorkingHours(
            FreeBusyViews.WorkingHoursView hours, Instant startAt, Instant endAt) {
        // No working-hours view, as for unanswered recipients or external answers without hours,
        // means no off-hours warning.
        if (hours == null) {
            return false;
        }
        ZoneId zone;
        try {
            // A null or blank zone means UTC; ZoneId.of throws for an unknown id, and that case
            // yields no warning.
            zone = ZoneId.of(hours.timeZone() != null && !hours.timeZone().isBlank()
                    ? hours.timeZone() : "UTC");
        } catch (Exception ignored) {
            return false; // an unparseable stored zone is not a reason to warn
        }
        ZonedDateTime from = startAt.atZone(zone);
        ZonedDateTime to = endAt.atZone(zone);
        // Both the start day and the end day must be listed. This runs before the hours are
        // parsed, so a non-working day warns even when the stored times are malformed.
        if (!isWorkingDay(hours.workingDays(), from.getDayOfWeek())
                || !isWorkingDay(hours.workingDays(), to.getDayOfWeek())) {
            return true;
        }
        Integer dayStart = minutesOf(hours.startTime());
        Integer dayEnd = minutesOf(hours.endTime());
        // A stored end at or before the start, such as 22:00-06:00, is treated as malformed, so
        // overnight schedules never warn.
        if (dayStart == null || dayEnd == null || dayEnd <= dayStart) {
            return false; // malformed stored hours: no warning
        }
        int startMinute = from.getHour() * 60 + from.getMinute();
        int endMinute = to.getHour() * 60 + to.getMinute();
        // A window ending exactly at local midnight the next day, for example 17:00-00:00, counts
        // as crossing and warns even when the day ends at 24:00.
        if (!to.toLocalDate().equals(from.toLocalDate())) {
            return true; // crosses midnight
        }
        // With 09:00-18:00 (540-1080), 17:30-18:30 gives end 1110 > 1080 and warns, while exactly
        // 09:00-18:00 does not. Seconds are ignored, so an 18:00:30 end counts as 1080.
        return startMinute < dayStart || endMinute > dayEnd;
    }

    /**
     * Entries are trimmed and compared case-insensitively with full DayOfWeek names, so "monday"
     * matches but "Mon" never does.
     */
    private static boolean isWorkingDay(List<String> workingDays, DayOfWeek day) {
        // Empty list = "no constraint".
        if (workingDays == null || workingDays.isEmpty()) {
            return true;
        }
        String wanted = day.name();
        for (String value : workingDays) {
            if (value != null
                    && wanted.equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "H:mm"-style text with exactly one colon parses: "9:30" gives 570 and "24:00" gives
     * 1440. Hours above 24, minutes above 59, a seconds part, or non-digits give null.
     */
    private static Integer minutesOf(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = Integer.parseInt(parts[1].trim());
            if (hours < 0 || hours > 24 || minutes < 0 || minutes > 59) {
                return null;
            }
            return hours * 60 + minutes;
        } catch (NumberFormatException notATime) {
            return null;
        }
    }

    /**
     * Trims and uppercases with Locale.ROOT so the result does not depend on the default locale;
     * null stays null.
     */
    static String normalizeDay(String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }
}
