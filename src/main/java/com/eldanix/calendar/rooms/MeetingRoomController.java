/*
 * REST endpoints under /v1/calendar/meeting-rooms, open to authenticated users, for listing,
 * creating, updating and archiving rooms, plus free-room and busy-room queries. Each handler
 * passes the caller's id to MeetingRoomService and maps the results into the Room and Busy
 * records. Times are Instant at the HTTP edge and are converted to and from Date for the service
 * layer.
 */
package com.eldanix.calendar.rooms;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * CRUD переговорных рабочего пространства. Доступен только в профиле server.
 */
@RestController
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/calendar/meeting-rooms")
public class MeetingRoomController {

    private final MeetingRoomService service;

    public MeetingRoomController(MeetingRoomService service) {
        this.service = service;
    }

    /**
     * The response view of a room copies only these six fields of the entity.
     */
    public record Room(UUID id, UUID workspaceId, String name, String location, Integer capacity, String equipment) {
        public static Room from(MeetingRoom r) {
            return new Room(r.getId(), r.getWorkspaceId(), r.getName(), r.getLocation(), r.getCapacity(), r.getEquipment());
        }
    }

    public record CreateRequest(UUID workspaceId, String name, String location, Integer capacity, String equipment) {
    }

    public record UpdateRequest(String name, String location, Integer capacity, String equipment) {
    }

    public record BusyRequest(List<UUID> roomIds, Instant startAt, Instant endAt, UUID exceptEventId) {
    }

    /**
     * Mirrors the service's Busy record with Instant times; a null date stays null instead of
     * failing in toInstant.
     */
    public record Busy(UUID roomId, String roomName, UUID eventId, Instant startAt, Instant endAt) {
        static Busy from(MeetingRoomBookingService.Busy b) {
            return new Busy(b.roomId(), b.roomName(), b.eventId(),
                    b.startAt() == null ? null : b.startAt().toInstant(),
                    b.endAt() == null ? null : b.endAt().toInstant());
        }
    }

    @GetMapping
    public List<Room> list(@CurrentUser UserPrincipal user, @RequestParam UUID workspaceId) {
        // workspaceId is a required parameter, so a request without it fails during binding before
        // the service is reached.
        return service.list(user.getId(), workspaceId).stream().map(Room::from).toList();
    }

    /** Свободные активные переговорные на окно. */
    @GetMapping("/free")
    public List<Room> free(@CurrentUser UserPrincipal user,
                           @RequestParam UUID workspaceId,
                           @RequestParam Instant startAt,
                           @RequestParam Instant endAt,
                           @RequestParam(required = false) Integer people,
                           @RequestParam(required = false) UUID exceptEventId) {
        // startAt and endAt are required parameters; Date.from throws IllegalArgumentException for
        // an instant outside the range Date can hold.
        return service.free(user.getId(), workspaceId, Date.from(startAt), Date.from(endAt), people, exceptEventId)
                .stream().map(Room::from).toList();
    }

    /** Кто из переданных комнат занят в окне. */
    @PostMapping("/busy")
    public List<Busy> busy(@CurrentUser UserPrincipal user, @RequestBody BusyRequest request) {
        // A missing body or a missing bound yields an empty list, while roomIds is not checked
        // here and is passed on as given, possibly null.
        if (request == null || request.startAt() == null || request.endAt() == null) {
            return List.of();
        }
        return service.busy(user.getId(), request.roomIds(),
                        Date.from(request.startAt()), Date.from(request.endAt()), request.exceptEventId())
                .stream().map(Busy::from).toList();
    }

    @PostMapping
    public Room create(@CurrentUser UserPrincipal user, @RequestBody CreateRequest request) {
        // Create and update share the Draft shape; only create takes workspaceId, and it comes
        // from the request body.
        return Room.from(service.create(user.getId(), request.workspaceId(),
                new MeetingRoomService.Draft(request.name(), request.location(), request.capacity(), request.equipment())));
    }

    @PatchMapping("/{roomId}")
    public Room update(@CurrentUser UserPrincipal user,
                       @PathVariable UUID roomId,
                       @RequestBody UpdateRequest request) {
        // Fields the client leaves out of the PATCH body arrive as null in the Draft, and
        // MeetingRoomService.update decides how to treat them.
        return Room.from(service.update(user.getId(), roomId,
                new MeetingRoomService.Draft(request.name(), request.location(), request.capacity(), request.equipment())));
    }

    @DeleteMapping("/{roomId}")
    public ResponseEntity<Void> archive(@CurrentUser UserPrincipal user, @PathVariable UUID roomId) {
        service.archive(user.getId(), roomId);
        // Responds 204 No Content with an empty body.
        return ResponseEntity.noContent().build();
    }
}
