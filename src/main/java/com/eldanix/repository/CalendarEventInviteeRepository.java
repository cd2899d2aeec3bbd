/*
 * Stores calendar event invitees and drives their email reminders: two candidate queries pick
 * invitees to remind, markReminderQueued claims an invitee for a given event start by recording
 * the queued task, and the top-100 query reads claimed rows not yet marked sent. Other methods
 * look invitees up by event, user, email or RSVP token.
 */
package com.eldanix.repository;

import com.eldanix.model.calendar.CalendarEventInvitee;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface CalendarEventInviteeRepository extends JpaRepository<CalendarEventInvitee, UUID> {
    /**
     * Loads the invitees of many events in one query.
     */
    List<CalendarEventInvitee> findByEventIdIn(Collection<UUID> eventIds);

    /** The invitee row of one user for one event. */
    Optional<CalendarEventInvitee> findByEventIdAndUserId(UUID eventId, UUID userId);

    /** Invitee lookup by email, ignoring case. */
    Optional<CalendarEventInvitee> findByEventIdAndEmailIgnoreCase(UUID eventId, String email);

    /** Resolve an RSVP token to its invitee row. */
    Optional<CalendarEventInvitee> findByRsvpToken(String rsvpToken);

    /** All invitees of an event. */
    List<CalendarEventInvitee> findByEventId(UUID eventId);

    /** Removal of a single invitee of an event. */
    @Transactional
    void deleteByEventIdAndId(UUID eventId, UUID id);

    /**
     * Reminder scan for events that are not deleted or cancelled and start in (now, cutoff],
     * limited to invitees who have an email and have not declined. Comparing reminderForStartAt
     * with startAt lets a moved event be reminded again: a reminder stored for 10:00 no longer
     * matches once the event starts at 11:00. Ordering by start then id keeps pages stable.
     */
    @Query("""
            select invitee from CalendarEventInvitee invitee, CalendarEvent event
            where event.id = invitee.eventId
              and event.deletedAt is null
              and event.cancelledAt is null
              and event.startAt > :now
              and event.startAt <= :cutoff
              and invitee.response <> com.eldanix.model.calendar.CalendarInviteeResponse.DECLINED
              and invitee.email is not null
              and invitee.email <> ''
              and (invitee.reminderForStartAt is null
                or invitee.reminderForStartAt <> event.startAt)
            order by event.startAt asc, invitee.id asc
            """)
    List<CalendarEventInvitee> findReminderCandidates(
            @Param("now") Date now,
            @Param("cutoff") Date cutoff,
            Pageable pageable);

    /** Invitees with an email who have not declined, on live recurring events. */
    @Query("""
            select invitee from CalendarEventInvitee invitee, CalendarEvent event
            where event.id = invitee.eventId
              and event.deletedAt is null
              and event.cancelledAt is null
              and event.recurrenceRule is not null
              and invitee.response <> com.eldanix.model.calendar.CalendarInviteeResponse.DECLINED
              and invitee.email is not null
              and invitee.email <> ''
            order by invitee.id asc
            """)
    List<CalendarEventInvitee> findSeriesReminderCandidates(Pageable pageable);

    /**
     * Claims the reminder only when none is recorded for this start, so a repeat call with the
     * same startAt updates nothing and returns 0. Clearing reminderSentAt resets the sent state
     * for the new start.
     */
    @Modifying
    @Query("""
            update CalendarEventInvitee invitee
            set invitee.reminderForStartAt = :startAt,
                invitee.reminderEmailTaskId = :taskId,
                invitee.reminderQueuedAt = :queuedAt,
                invitee.reminderSentAt = null
            where invitee.id = :inviteeId
              and (invitee.reminderForStartAt is null
                or invitee.reminderForStartAt <> :startAt)
            """)
    int markReminderQueued(@Param("inviteeId") UUID inviteeId,
                           @Param("startAt") Date startAt,
                           @Param("taskId") Long taskId,
                           @Param("queuedAt") Date queuedAt);

    /**
     * At most 100 queued but unsent reminders, oldest queue time first.
     */
    List<CalendarEventInvitee> findTop100ByReminderEmailTaskIdIsNotNullAndReminderSentAtIsNullOrderByReminderQueuedAtAsc();
}
