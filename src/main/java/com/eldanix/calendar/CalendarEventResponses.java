/*
 * Maps calendar entities to the record bodies the endpoints return, turning each nullable
 * java.util.Date into an Instant through one shared helper. Event and Invitee copy their entity's
 * fields one to one, while CallLink builds a join path from the room's invite slug.
 */
package com.eldanix.calendar;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.model.calendar.CalendarEventInvitee;
import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.model.calendar.CalendarInviteeRole;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

/** Response bodies of the calendar event endpoints. */
public final class CalendarEventResponses {

    private CalendarEventResponses() {}

    /**
     * Timestamps that are not set, such as cancelledAt on a live event, stay null in the response
     * instead of failing the conversion.
     */
    private static Instant instant(Date value) {
        return value == null ? null : value.toInstant();
    }

    public record Event(UUID id, UUID roomId, UUID organizerId, UUID createdOnBehalfBy, String title,
                        String agenda, String color, Instant startAt, Instant endAt, boolean allDay,
                        String timeZone, Integer reminderMinutes, String recurrenceRule, UUID seriesId,
                        Instant recurrenceId, Instant cancelledAt, String cancelReasonCode,
                        Instant createdAt, Instant updatedAt) {

        public static Event from(CalendarEvent e) {
            // The organizer field is filled from the entity's scheduledBy value, so organizerId in
            // the response and scheduledBy on the entity are the same user.
            return new Event(e.getId(), e.getRoomId(), e.getScheduledBy(), e.getCreatedOnBehalfBy(),
                    e.getTitle(), e.getAgenda(), e.getColor(), instant(e.getStartAt()),
                    instant(e.getEndAt()), e.isAllDay(), e.getTimeZone(), e.getReminderMinutes(),
                    e.getRecurrenceRule(), e.getSeriesId(), instant(e.getRecurrenceId()),
                    instant(e.getCancelledAt()), e.getCancelReasonCode(), instant(e.getCreatedAt()),
                    instant(e.getUpdatedAt()));
        }
    }

    /** The room's invite link; {@code path} is the app-relative join path. */
    public record CallLink(UUID roomId, String inviteSlug, String path) {

        public static CallLink from(LiveKitRoom room) {
            String slug = room.getInviteSlug();
            // A null slug gives a null path rather than "/i/null"; for slug "abc" the path is
            // "/i/abc".
            return new CallLink(room.getId(), slug, slug == null ? null : "/i/" + slug);
        }
    }

    /** An invitee; {@code invitationHeld} is true while the event's invitation mails are held back. */
    public record Invitee(UUID id, UUID eventId, UUID userId, String email, String displayName,
                          CalendarInviteeRole role, CalendarInviteeResponse response,
                          Instant respondedAt, boolean invitationHeld) {

        public static Invitee from(CalendarEventInvitee i) {
            // Without a flag the invitee is reported as not held, so callers that know the event's
            // mails are held back must use the two-argument form.
            return from(i, false);
        }

        /**
         * The held flag comes from the caller, not from the invitee entity.
         */
        public static Invitee from(CalendarEventInvitee i, boolean held) {
            return new Invitee(i.getId(), i.getEventId(), i.getUserId(), i.getEmail(),
                    i.getDisplayName(), i.getRole(), i.getResponse(), instant(i.getRespondedAt()),
                    held);
        }
    }
}
