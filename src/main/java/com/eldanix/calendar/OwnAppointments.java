package com.eldanix.calendar;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Read contract the CALENDAR module needs from the BOOKINGS module to
 * surface an assignee's appointments as a personal-calendar layer.
 */
public interface OwnAppointments {

    /**
     * The calendar module reads bookings only through this method, so Entry is the whole
     * appointment shape it sees.
     */
    List<Entry> mine(UUID userId, Instant from, Instant to);

    /** One appointment as the own calendar shows it: WHAT (offering), WITH WHOM (customer),
     *  WHEN, and its lifecycle status. */
    record Entry(
        UUID appointmentId,
        String offeringName,
        String customerName,
        String customerPhone,
        Instant startAt,
        Instant endAt,
        String status,
        boolean cancelled) {
    }
}
