package com.eldanix.repository;

import com.eldanix.model.calendar.CalendarEvent;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Overlap in findWindowForUser is strict on both ends: an event ending exactly at from, or
 * starting exactly at to, is excluded. findWindowForUser and findSeriesForUser keep cancelled
 * events, while the recurring-window and push queries drop them. countByRoomIds returns pairs of
 * room id and Long count, and rooms without live events give no pair. The user-scoped queries use
 * distinct because an event can match both as scheduler and through an invitee row. The push
 * queries order by start and then id so that paging stays stable.
 */
public interface CalendarEventRepository extends JpaRepository<CalendarEvent, UUID> {
    /** Lookup by calendar UID. */
    Optional<CalendarEvent> findByCalendarUid(String calendarUid);

    /**
     * Includes deleted and cancelled events of the room.
     */
    List<CalendarEvent> findByRoomId(UUID roomId);

    /** All events belonging to any of the given series. */
    List<CalendarEvent> findBySeriesIdIn(Collection<UUID> seriesIds);

    /** All rows in one series. */
    List<CalendarEvent> findBySeriesId(UUID seriesId);

    /** Live (non-deleted, non-cancelled) events scheduled by the given user. */
    List<CalendarEvent> findByScheduledByAndDeletedAtIsNullAndCancelledAtIsNull(UUID scheduledBy);

    /** Non-deleted recurring events where the user is the scheduler or an invitee. */
    @Query("""
            select distinct e from CalendarEvent e
            where e.deletedAt is null and e.recurrenceRule is not null
              and (e.scheduledBy = :userId or exists (
                select i.id from CalendarEventInvitee i
                where i.eventId = e.id and i.userId = :userId))
            """)
    List<CalendarEvent> findSeriesForUser(@Param("userId") UUID userId);

    /** Non-deleted event counts per room. */
    @Query("""
            select e.roomId, count(e) from CalendarEvent e
            where e.roomId in :roomIds and e.deletedAt is null and e.cancelledAt is null group by e.roomId
            """)
    List<Object[]> countByRoomIds(@Param("roomIds") Collection<UUID> roomIds);

    /** Non-deleted events of the user (scheduler OR invitee) that overlap the window. */
    @Query("""
            select distinct e from CalendarEvent e
            where e.deletedAt is null
              and e.startAt < :to and e.endAt > :from
              and (e.scheduledBy = :userId or exists (
                select i.id from CalendarEventInvitee i
                where i.eventId = e.id and i.userId = :userId))
            order by e.startAt asc, e.id asc
            """)
    List<CalendarEvent> findWindowForUser(@Param("userId") UUID userId,
                                          @Param("from") Date from,
                                          @Param("to") Date to);

    /** The user's live recurring events (scheduler OR invitee) that start before {@code to}. */
    @Query("""
            select distinct e from CalendarEvent e
            where e.deletedAt is null
              and e.cancelledAt is null
              and e.recurrenceRule is not null
              and e.startAt < :to
              and (e.scheduledBy = :userId or exists (
                select i.id from CalendarEventInvitee i
                where i.eventId = e.id and i.userId = :userId))
            order by e.startAt asc, e.id asc
            """)
    List<CalendarEvent> findRecurringForUser(@Param("userId") UUID userId,
                                             @Param("to") Date to);

    /** Live one-off events that have not ended by {@code now} and start no later than {@code to}. */
    @Query("""
            select e from CalendarEvent e
            where e.deletedAt is null and e.cancelledAt is null
              and e.recurrenceRule is null
              and e.endAt > :now and e.startAt <= :to
            order by e.startAt asc, e.id asc
            """)
    List<CalendarEvent> findMobilePushCandidates(@Param("now") Date now,
                                                 @Param("to") Date to,
                                                 Pageable pageable);

    /** Live recurring events that start no later than {@code to}. */
    @Query("""
            select e from CalendarEvent e
            where e.deletedAt is null and e.cancelledAt is null
              and e.recurrenceRule is not null and e.startAt <= :to
            order by e.startAt asc, e.id asc
            """)
    List<CalendarEvent> findMobilePushSeriesCandidates(@Param("to") Date to,
                                                       Pageable pageable);
}
