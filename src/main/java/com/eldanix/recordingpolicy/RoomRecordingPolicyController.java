package com.eldanix.recordingpolicy;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * /v1/livekit/rooms/{roomId}/recording-policy.
 *
 * GET shows the policy to any participant or moderator of the room, even to someone who may not
 * change it. PUT is the organizer's choice and is rejected from anyone else. A room that does not
 * exist or that the caller is not part of is reported as not found.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/rooms")
@RequiredArgsConstructor
@PreAuthorize("isAuthenticated()")
public class RoomRecordingPolicyController {

    private final RoomRecordingPolicyService policies;
    private final LiveKitService liveKitService;

    @GetMapping("/{roomId}/recording-policy")
    @Operation(summary = "Who may start recording in a room")
    public ResponseEntity<Object> get(@PathVariable UUID roomId,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> room = room(roomId);
        // An outsider gets the same 404 as for a missing room, so the room's existence is not
        // revealed.
        if (room.isEmpty() || !policies.isParticipant(currentUser.getId(), room.get())) return notFound();
        return ResponseEntity.ok(body(room.get(), currentUser.getId()));
    }

    @PutMapping("/{roomId}/recording-policy")
    @Operation(summary = "Choose who may start recording in a room")
    public ResponseEntity<Object> put(@PathVariable UUID roomId,
                                      @RequestBody(required = false) PolicyRequest request,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> room = room(roomId);
        // Membership is checked before the organizer check, so an outsider gets 404, not a 403
        // that would show the room exists.
        if (room.isEmpty() || !policies.isParticipant(currentUser.getId(), room.get())) return notFound();
        if (!policies.canChange(currentUser.getId(), room.get())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false,
                    "Only the meeting organizer can choose who records",
                    "ERR_RECORDING_POLICY_HOST_ONLY"));
        }
        // A missing body is handled like a null policy, which clears the explicit choice.
        String raw = request == null ? null : request.policy();
        Optional<RecordingPolicy> policy = RecordingPolicy.parse(raw);
        // A non-blank value that does not parse is rejected, not treated as a request to clear the policy.
        if (raw != null && !raw.isBlank() && policy.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "policy must be HOST, EVERYONE or NOBODY", "ERR_RECORDING_POLICY_INVALID"));
        }
        // An empty parse result gets here only for null or blank input, and clears the choice.
        policies.set(roomId, policy.orElse(null), currentUser.getId());
        // The body is read back after the write, so it shows the stored state rather than echoing
        // the request.
        return ResponseEntity.ok(body(room.get(), currentUser.getId()));
    }

    private Optional<LiveKitRoom> room(UUID roomId) {
        // Deleted rooms are treated like missing ones, so both endpoints answer 404 for them.
        return liveKitService.findRoomById(roomId).filter(r -> !r.isDeleted());
    }

    private Map<String, Object> body(LiveKitRoom room, UUID userId) {
        // LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", room.getId().toString());
        // null = no explicit policy, the default applies.
        dto.put("policy", policies.policyOf(room.getId()).map(Enum::name).orElse(null));
        // canChange and canStart depend on the caller, so the same room yields different bodies
        // for different users.
        dto.put("canChange", policies.canChange(userId, room));
        dto.put("canStart", policies.canStart(userId, room));
        return dto;
    }

    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    }

    /** A null or blank policy clears it; an unrecognised value is rejected. */
    public record PolicyRequest(String policy) {}
}
