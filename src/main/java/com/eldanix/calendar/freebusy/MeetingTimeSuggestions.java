package com.eldanix.calendar.freebusy;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Free slots where EVERY attendee is genuinely available — conflicts come from the same
 * {@link MeetingConflicts} rules the proposed-time warnings use, so a suggested slot can
 * never contradict a displayed warning.
 *
 * UNKNOWN blocks every candidate, by design: Layers cannot verify such an attendee, and
 * a slot recommended in silence would be a fabricated guarantee.
 */
public final class MeetingTimeSuggestions {

    private MeetingTimeSuggestions() {}

    public record Slot(Instant startAt, Instant endAt) {}

    public static List<Slot> find(
            List<FreeBusyViews.PersonFreeBusy> people,
            Instant desiredStart, Instant desiredEnd, Instant searchUntil, int limit) {
        if (desiredStart == null || desiredEnd == null || !desiredEnd.isAfter(desiredStart)
                || searchUntil == null || !searchUntil.isAfter(desiredStart)) {
            return List.of();
        }
        Duration duration = Duration.between(desiredStart, desiredEnd);
        // Candidates on a 15-minute grid, starting one step after the desired start.
        Instant cursor = desiredStart.plus(15L, ChronoUnit.MINUTES);
        List<Slot> result = new ArrayList<>();
        // The limit is kept within 1..10. A candidate ending exactly at searchUntil is still
        // offered; the loop stops once a candidate would end after it.
        while (result.size() < Math.max(1, Math.min(limit, 10))
                && !cursor.plus(duration).isAfter(searchUntil)) {
            Instant end = cursor.plus(duration);
            // Reuses the conflict rules, so one UNKNOWN attendee leaves no candidate
            // conflict-free. Off-hours candidates are skipped as well.
            if (MeetingConflicts.of(people, cursor, end).isEmpty()) {
                result.add(new Slot(cursor, end));
            }
            cursor = cursor.plus(15L, ChronoUnit.MINUTES);
        }
        return result;
    }
}
