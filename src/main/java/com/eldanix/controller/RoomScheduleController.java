/*
 * Creates a calendar event bound to a room from inside that room. The handler rebuilds the
 * incoming create request with the path's room id in place of the body's, then passes it with the
 * caller's id to CalendarEventManagementService and returns the created event converted by
 * CalendarEventResponses.Event.from. Access is required for every method through the class-level
 * @PreAuthorize.
 */
package com.eldanix.controller;

import com.eldanix.calendar.CalendarEventManagementService;
import com.eldanix.calendar.CalendarEventRequests;
import com.eldanix.calendar.CalendarEventResponses;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * "Create a calendar event for this room" from inside the conference room:
 * POST /v1/rooms/{roomId}/schedule with the usual event fields. The room
 * comes from the path and replaces any room id in the body.
 */
@RestController
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/rooms")
public class RoomScheduleController {

    /**
     * Performs the actual creation and any checks on the caller, workspace and room.
     */
    private final CalendarEventManagementService service;

    public RoomScheduleController(CalendarEventManagementService service) {
        this.service = service;
    }

    /**
     * Answers with the event object directly, so the status is the default 200 and any service
     * exception propagates unhandled here.
     */
    @PostMapping("/{roomId}/schedule")
    public CalendarEventResponses.Event schedule(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID roomId,
            @RequestBody CalendarEventRequests.Create request) {
        // Copies each field by hand; a new field added to Create must also be added here, or it is
        // dropped for events scheduled through this route.
        var withRoom = new CalendarEventRequests.Create(
                roomId, request.workspaceId(), request.title(), request.agenda(),
                request.startAt(), request.endAt(), request.color(),
                request.reminderMinutes(), request.recurrenceRule(), request.allDay(),
                request.timeZone());
        // The caller's id comes from the principal, never from the body.
        return CalendarEventResponses.Event.from(service.create(user.getId(), withRoom));
    }
}
