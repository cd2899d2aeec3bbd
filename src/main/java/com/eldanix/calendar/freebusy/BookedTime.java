package com.eldanix.calendar.freebusy;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Optional seam for a user's booked booking slots — a booked slot is busy time for
 * that user, and a scheduling search must not offer an already-booked slot.
 */
public interface BookedTime {

    /**
     * One booked slot for one host; FreeBusyService turns each into an untitled BUSY block.
     */
    record Slot(UUID userId, Instant startAt, Instant endAt) {}

    /** Booked slots for the given hosts overlapping the window. */
    List<Slot> lookup(List<UUID> userIds, Instant from, Instant to);
}
