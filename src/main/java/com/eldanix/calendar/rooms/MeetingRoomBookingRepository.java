/*
 * Spring Data access to booking rows. The service uses the overlap search to find busy rooms, and
 * uses the delete by event both to clear an event's old bookings before rebooking and to release
 * them.
 */
package com.eldanix.calendar.rooms;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface MeetingRoomBookingRepository extends JpaRepository<MeetingRoomBooking, UUID> {

    /**
     * Two windows overlap when each starts before the other ends, and the strict comparisons mean
     * touching windows such as 10:00–11:00 and 11:00–12:00 do not match. A null exceptEventId
     * keeps every event; otherwise that event's own rows are skipped.
     */
    @Query("""
            select booking from MeetingRoomBooking booking
            where booking.roomId in :roomIds
              and booking.startAt < :endAt
              and booking.endAt   > :startAt
              and (:exceptEventId is null or booking.eventId <> :exceptEventId)
            """)
    List<MeetingRoomBooking> findOverlapping(
            @Param("roomIds") List<UUID> roomIds,
            @Param("startAt") Date startAt,
            @Param("endAt") Date endAt,
            @Param("exceptEventId") UUID exceptEventId
    );

    List<MeetingRoomBooking> findByEventId(UUID eventId);

    /**
     * With Spring's default propagation this joins the caller's open transaction, as it does in
     * book and release.
     */
    @Transactional
    @Modifying
    void deleteByEventId(UUID eventId);
}
