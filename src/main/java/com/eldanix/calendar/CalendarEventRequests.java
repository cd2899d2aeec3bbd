package com.eldanix.calendar;

import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.model.calendar.CalendarInviteeRole;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Request bodies of the calendar event endpoints. */
public final class CalendarEventRequests {

    private CalendarEventRequests() {}

    /**
     * A new event. Without {@code roomId} a call room is created in {@code workspaceId};
     * {@code onBehalfOf} names the organizer when a delegate creates it; {@code meetingRoomIds}
     * are the meeting rooms to book.
     */
    public record Create(UUID roomId, UUID workspaceId, String title, String agenda,
                         Instant startAt, Instant endAt, String color, Integer reminderMinutes,
                         String recurrenceRule, Boolean allDay, String timeZone,
                         UUID onBehalfOf, List<UUID> meetingRoomIds) {

        /** Without delegation and meeting rooms. */
        public Create(UUID roomId, UUID workspaceId, String title, String agenda,
                      Instant startAt, Instant endAt, String color, Integer reminderMinutes,
                      String recurrenceRule, Boolean allDay, String timeZone) {
            this(roomId, workspaceId, title, agenda, startAt, endAt, color, reminderMinutes,
                    recurrenceRule, allDay, timeZone, null, null);
        }
    }

    /**
     * A patch: null fields stay as they are. {@code meetingRoomIds} null keeps the booked rooms,
     * an empty list releases them.
     */
    public record Update(String title, String agenda, Instant startAt, Instant endAt, String color,
                         Integer reminderMinutes, String recurrenceRule, Boolean allDay,
                         List<UUID> meetingRoomIds) {

        /** Without a meeting-room change. */
        public Update(String title, String agenda, Instant startAt, Instant endAt, String color,
                      Integer reminderMinutes, String recurrenceRule, Boolean allDay) {
            this(title, agenda, startAt, endAt, color, reminderMinutes, recurrenceRule, allDay, null);
        }
    }

    /** A call link made ahead of the event. */
    public record PrepareCallLink(UUID workspaceId, String title, String callMode,
                                  Integer maxParticipants, Integer emptyTimeoutSec) {}

    public record Cancel(String reasonCode) {}

    public record Respond(CalendarInviteeResponse response) {}

    /** Workspace users by id and external guests by address. */
    public record AddInvitees(List<UUID> users, List<ExternalInvitee> emails) {}

    public record ExternalInvitee(String email, String displayName, CalendarInviteeRole role) {}
}
