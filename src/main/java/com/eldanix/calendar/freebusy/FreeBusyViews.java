package com.eldanix.calendar.freebusy;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Wire shapes for the calendar's organizer/privacy affordances. */
public final class FreeBusyViews {

    private FreeBusyViews() {}

    /**
     * A busy block. {@code title} is populated ONLY when the requester is the person
     * themselves or holds {@code DETAILS} (or {@code MANAGE}) delegation — else it is
     * null and the block answers free/busy only. {@code location} is not filled in.
     */
    public record Interval(
            Instant startAt, Instant endAt, FreeBusyStatus status,
            String title, String location) {}

    /**
     * The service sets overall to BUSY when intervals is non-empty and FREE when it is empty.
     * UNKNOWN comes only with empty intervals and an unknownReason.
     */
    public record PersonFreeBusy(
            String email,
            UUID userId,            // null for external/unknown recipients
            FreeBusyStatus overall, // derived from intervals, but never FREE when nothing is known
            List<Interval> intervals,
            WorkingHoursView workingHours, // null for unknown recipients
            String unknownReason) {}        // set when overall == UNKNOWN

    /**
     * startTime and endTime run from 00:00 to 24:00; MeetingConflicts parses them back into
     * minutes.
     */
    public record WorkingHoursView(
            List<String> workingDays, // DayOfWeek names
            String startTime,         // HH:mm, local to the person
            String endTime,
            String timeZone) {}       // IANA zone id; UTC when the user has none
}
