/*
 * Carries one row of a user's personal calendar to the client: an event's timing and status, the
 * caller's own invitee response, its organizer, join, recording and room details, and its colour,
 * agenda, reminder and recurrence settings. A shorter constructor supplies defaults for the two
 * fields most callers leave out.
 */
package com.eldanix.calendar;

import com.eldanix.model.calendar.CalendarInviteeResponse;

import java.time.Instant;
import java.util.UUID;

public record PersonalCalendarEventDto(
    UUID eventId,
    UUID roomId,
    String title,
    Instant startAt,
    Instant endAt,
    CalendarEventStatus status,
    CalendarInviteeResponse myResponse,
    OrganizerDto organizer,
    int inviteeCount,
    // Link to join the event's video call; null when there's no room to join.
    String joinUrl,
    UUID meetingPageId,
    boolean recordingReady,
    boolean roomAvailable,
    // Origin of the row; LAYERS unless given explicitly.
    String source,
    // Participant response endpoint; null unless given explicitly.
    String responseEndpoint,
    String color,
    String agenda,
    boolean roomShared,
    Integer reminderMinutes,
    String recurrenceRule,
    String occurrenceId,
    boolean allDay) {
    /**
     * Takes every component except source and responseEndpoint, in the same relative order as the
     * canonical form.
     */
    public PersonalCalendarEventDto(UUID eventId, UUID roomId, String title, Instant startAt, Instant endAt,
                                    CalendarEventStatus status, CalendarInviteeResponse myResponse,
                                    OrganizerDto organizer, int inviteeCount, String joinUrl,
                                    UUID meetingPageId, boolean recordingReady, boolean roomAvailable,
                                    String color, String agenda, boolean roomShared, Integer reminderMinutes,
                                    String recurrenceRule, String occurrenceId, boolean allDay) {
        // The two defaults go between roomAvailable and color, matching the component order, so
        // reordering components must update this call too.
        this(eventId, roomId, title, startAt, endAt, status, myResponse, organizer, inviteeCount, joinUrl,
            meetingPageId, recordingReady, roomAvailable, "LAYERS", null, color, agenda, roomShared,
            reminderMinutes, recurrenceRule, occurrenceId, allDay);
    }

    public record OrganizerDto(
            UUID id,
            String name,
            // Optional; null when not provided.
            String email) {
        /**
         * For callers that know only the organizer's id and name.
         */
        public OrganizerDto(UUID id, String name) {
            this(id, name, null);
        }
    }
}
