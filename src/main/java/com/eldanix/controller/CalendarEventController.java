/*
 * REST endpoints for calendar events, active only under the "server" profile and open only to
 * authenticated callers. Each handler passes the caller's id to CalendarEventManagementService,
 * which does the work, and maps the result into response records. MeetingRoomService is optional:
 * when present, create books rooms, update re-syncs them, and whole-event delete or cancel
 * releases them; when absent those steps are skipped and the room listing is empty. Only create
 * honours an Idempotency-Key header, replaying the stored response for a repeated request.
 */
package com.eldanix.controller;

import com.eldanix.calendar.CalendarEventManagementService;
import com.eldanix.calendar.CalendarEventRequests;
import com.eldanix.calendar.CalendarEventResponses;
import com.eldanix.calendar.rooms.MeetingRoomController;
import com.eldanix.calendar.rooms.MeetingRoomService;
import com.eldanix.profile.ProfileIdempotencyService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints for persisted calendar events. */
@RestController
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/calendar/events")
public class CalendarEventController {
    private static final String IDEMPOTENCY_HEADER = "Idempotency-Key";
    private final CalendarEventManagementService service;
    private final ProfileIdempotencyService idempotency;
    private final MeetingRoomService meetingRooms;

    public CalendarEventController(CalendarEventManagementService service,
                                   ProfileIdempotencyService idempotency) {
        // Delegates with a null room service, so instances built this way never book, sync or
        // release rooms.
        this(service, idempotency, null);
    }

    /**
     * Spring uses this constructor; the optional parameter receives null when no
     * MeetingRoomService bean exists.
     */
    @Autowired
    public CalendarEventController(CalendarEventManagementService service,
                                   ProfileIdempotencyService idempotency,
                                   @Autowired(required = false)
                                   MeetingRoomService meetingRooms) {
        this.service = service;
        this.idempotency = idempotency;
        this.meetingRooms = meetingRooms;
    }

    @PostMapping
    @Transactional
    public ResponseEntity<Object> create(@CurrentUser UserPrincipal user,
            @RequestBody CalendarEventRequests.Create request,
            @RequestHeader(value = IDEMPOTENCY_HEADER, required = false) String idemKey) {
        // The lookup is keyed by caller, idempotency key, operation name and request. On a hit,
        // the stored status and JSON are returned with Idempotent-Replay: true, and nothing is
        // created again.
        var replay = idempotency.lookup(user.getId(), idemKey, "calendar.event.create", request);
        if (replay.isPresent()) {
            return ResponseEntity.status(replay.get().status())
                    .header("Idempotent-Replay", "true")
                    .body(idempotency.parse(replay.get().json()));
        }
        // The event and its room bookings share this transaction, so an unchecked exception from
        // bookForNew also rolls back the new event.
        var created = service.create(user.getId(), request);
        // Book the requested meeting rooms for the new event.
        if (meetingRooms != null && request.meetingRoomIds() != null) {
            meetingRooms.bookForNew(user.getId(), created, request.meetingRoomIds());
        }
        var response = CalendarEventResponses.Event.from(created);
        // Stores the 200 response under the same key after success, so a retry with that key
        // replays it rather than creating a duplicate.
        idempotency.remember(user.getId(), idemKey, "calendar.event.create", request, 200, response);
        return ResponseEntity.ok(response);
    }

    @PatchMapping("/{eventId}")
    @Transactional
    public CalendarEventResponses.Event update(@CurrentUser UserPrincipal user,
            @PathVariable UUID eventId,
            @RequestParam(required = false) CalendarEventManagementService.Scope scope,
            @RequestParam(required = false) Instant occurrence,
            @RequestBody CalendarEventRequests.Update request) {
        // Scope and occurrence may be null and are passed through unchanged; the service decides
        // how they narrow the edit.
        var updated = service.update(user.getId(), eventId, request, scope, occurrence);
        // Sync room reservations in the same transaction, only when the edit returned
        // the event itself rather than a different one.
        if (meetingRooms != null && updated != null && eventId.equals(updated.getId())) {
            meetingRooms.afterUpdate(user.getId(), updated, request.meetingRoomIds());
        }
        return CalendarEventResponses.Event.from(updated);
    }

    /** The rooms booked for an event. */
    @GetMapping("/{eventId}/meeting-rooms")
    public List<MeetingRoomController.Room> meetingRooms(
            @CurrentUser UserPrincipal user, @PathVariable UUID eventId) {
        // Without a room service, an empty list is returned before any access check on the event.
        if (meetingRooms == null) return List.of();
        // Result unused; called to check the caller's access to the event.
        service.listInvitees(user.getId(), eventId);
        // Each booked room is mapped to the public Room record in the order ofEvent returns them.
        return meetingRooms.ofEvent(eventId).stream()
                .map(MeetingRoomController.Room::from)
                .toList();
    }

    @PostMapping("/call-link")
    public CalendarEventResponses.CallLink prepareCallLink(@CurrentUser UserPrincipal user,
            @RequestBody CalendarEventRequests.PrepareCallLink request) {
        // Only the listed request fields are passed on; the service builds the link.
        return CalendarEventResponses.CallLink.from(service.prepareCallLink(
                user.getId(), request.workspaceId(), request.title(),
                request.callMode(), request.maxParticipants(), request.emptyTimeoutSec()));
    }

    @DeleteMapping("/call-link/{roomId}")
    public ResponseEntity<Void> discardCallLink(@CurrentUser UserPrincipal user, @PathVariable UUID roomId) {
        service.discardCallLink(user.getId(), roomId);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{eventId}/call-link")
    public CalendarEventResponses.CallLink callLink(@CurrentUser UserPrincipal user, @PathVariable UUID eventId) {
        return CalendarEventResponses.CallLink.from(service.createCallLink(user.getId(), eventId));
    }

    @DeleteMapping("/{eventId}")
    public ResponseEntity<Void> delete(@CurrentUser UserPrincipal user, @PathVariable UUID eventId,
            @RequestParam(required = false) CalendarEventManagementService.Scope scope,
            @RequestParam(required = false) Instant occurrence) {
        // The service delete runs first, so the rooms are released only if the delete did not
        // throw.
        service.delete(user.getId(), eventId, scope, occurrence);
        // Release the rooms only when the whole event is deleted.
        if (meetingRooms != null && wholeEvent(scope, occurrence)) meetingRooms.release(eventId);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{eventId}/cancel")
    public CalendarEventResponses.Event cancel(@CurrentUser UserPrincipal user, @PathVariable UUID eventId,
            @RequestParam(required = false) CalendarEventManagementService.Scope scope,
            @RequestParam(required = false) Instant occurrence,
            @RequestBody(required = false) CalendarEventRequests.Cancel request) {
        // A missing body sends a null reason code to the service.
        var cancelled = service.cancel(user.getId(), eventId, request == null ? null : request.reasonCode(), scope, occurrence);
        // Release the rooms only when the whole event is cancelled.
        if (meetingRooms != null && wholeEvent(scope, occurrence)) meetingRooms.release(eventId);
        return CalendarEventResponses.Event.from(cancelled);
    }

    /** Whole-event actions: no occurrence given, or no scope or scope ALL. */
    private static boolean wholeEvent(CalendarEventManagementService.Scope scope, Instant occurrence) {
        // For example, a null scope or ALL releases rooms even when an occurrence is given, and a
        // null occurrence releases them for any scope; only a non-ALL scope combined with an
        // occurrence keeps them.
        return occurrence == null
                || scope == null
                || scope == CalendarEventManagementService.Scope.ALL;
    }

    @GetMapping("/{eventId}/invitees")
    public ResponseEntity<List<CalendarEventResponses.Invitee>> invitees(@CurrentUser UserPrincipal user, @PathVariable UUID eventId) {
        // no-store keeps invitee lists out of caches, because they change as invitees respond.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(service.listInvitees(user.getId(), eventId).stream().map(CalendarEventResponses.Invitee::from).toList());
    }

    @PostMapping("/{eventId}/invitees")
    public List<CalendarEventResponses.Invitee> addInvitees(@CurrentUser UserPrincipal user, @PathVariable UUID eventId,
            @RequestBody CalendarEventRequests.AddInvitees request) {
        var added = service.addInvitees(user.getId(), eventId, request);
        // Fetched once after adding and applied to every added invitee's response.
        var held = service.invitationsHeld(eventId);
        return added.stream().map(i -> CalendarEventResponses.Invitee.from(i, held)).toList();
    }

    @DeleteMapping("/{eventId}/invitees/{inviteeId}")
    public ResponseEntity<Void> removeInvitee(@CurrentUser UserPrincipal user, @PathVariable UUID eventId, @PathVariable UUID inviteeId) {
        service.removeInvitee(user.getId(), eventId, inviteeId);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{eventId}/response")
    public CalendarEventResponses.Invitee respond(@CurrentUser UserPrincipal user, @PathVariable UUID eventId,
            @RequestBody CalendarEventRequests.Respond request) {
        // Records the caller's own response to the event and returns their updated invitee entry.
        return CalendarEventResponses.Invitee.from(service.respond(user.getId(), eventId, request.response()));
    }
}
