package com.eldanix.calendar.freebusy;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Optional seam for free/busy of recipients NOT on Layers (external recipients).
 * Absent the bean, external emails simply cannot be looked up and
 * {@link FreeBusyService} returns an explicit {@code UNKNOWN} reason rather than
 * guessing {@code FREE}.
 */
public interface ExternalAvailability {

    /**
     * One block from the external provider; its status passes through unchanged into the free/busy
     * interval, with no title or location.
     */
    record Slot(Instant startAt, Instant endAt, FreeBusyStatus status) {}

    /** Free/busy answer for one external email, with an optional working-hours window
     *  so the meeting-time search can bound slot choice to the INVITEE's local schedule,
     *  not the host's. {@code workingHours} is null when the lookup returned only blocks. */
    record Answer(String email, List<Slot> slots, FreeBusyViews.WorkingHoursView workingHours) {}

    /** Answers for each external email; omitted emails mean "no answer". */
    List<Answer> lookup(UUID viewerId, List<String> emails, Instant from, Instant to);
}
