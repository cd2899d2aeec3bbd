/*
 * REST endpoints for reading, pausing, resuming and ending one room's meeting recording. Every
 * endpoint first resolves the room through participantRoom and answers 404 ROOM_NOT_FOUND when the
 * room is deleted or the caller neither moderates it nor takes part in its call. pause stops the
 * current segment and stores a RecordingPause. resume starts the next segment under the optional
 * RecordingStartLock, and end clears the pause. Successful changes are broadcast through the
 * optional RecordingStateService. Failures become error bodies built by
 * RecordingUploadRetryPolicy.error: 404 for missing items, 403 for refused permission, 409 for
 * wrong state and 502 for a failing recording service.
 */
package com.eldanix.recordingpause;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.RecordingStatuses;
import com.eldanix.service.RecordingUploadRetryPolicy;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Pause / resume / end for one meeting.
 *
 * <p>Resuming is checked like starting a recording, pausing like stopping one.
 */
@Profile("!desktop")
@RestController
@PreAuthorize("isAuthenticated()")
@RequiredArgsConstructor
public class RecordingPauseController {

    private final RecordingPauseService pauses;
    private final LiveKitService liveKitService;

    /** Optional; without it the state endpoint answers 503 and nothing is broadcast. */
    @Autowired(required = false)
    private RecordingStateService recordingStates;

    /**
     * Optional. Without it, resume runs the supplier directly, so concurrent resumes are not
     * serialized.
     */
    @Autowired(required = false)
    private RecordingStartLock recordingStartLock;

    /**
     * The room's recording state for this participant.
     */
    @GetMapping("/v1/livekit/rooms/{roomId}/recording-state")
    @io.swagger.v3.oas.annotations.Operation(summary = "Recording state of the room: idle, recording or paused")
    public ResponseEntity<Object> recordingState(@PathVariable UUID roomId,
                                                 @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        // The room check comes before the 503, so a non-participant gets 404 whether or not the
        // state service exists.
        Optional<LiveKitRoom> room = participantRoom(roomId, me.getId());
        if (room.isEmpty()) return notFound("ROOM_NOT_FOUND");
        if (recordingStates == null) return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        return ResponseEntity.ok(recordingStates.state(room.get()));
    }

    /** No-op when the state service is absent. */
    private void broadcast(LiveKitRoom room, String action, UUID actorId) {
        if (recordingStates != null) recordingStates.broadcast(room, action, actorId);
    }

    @GetMapping("/v1/livekit/rooms/{roomId}/recording-pause")
    @io.swagger.v3.oas.annotations.Operation(summary = "Is the room's recording paused")
    public ResponseEntity<Object> state(@PathVariable UUID roomId,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        Optional<LiveKitRoom> room = participantRoom(roomId, me.getId());
        if (room.isEmpty()) return notFound("ROOM_NOT_FOUND");
        // With no pause this answers {"paused": false}.
        return ResponseEntity.ok(body(pauses.state(room.get()).orElse(null)));
    }

    @PostMapping("/v1/livekit/rooms/{roomId}/recordings/{egressId}/pause")
    @io.swagger.v3.oas.annotations.Operation(summary = "Pause recording: stop the current segment, keep the meeting")
    public ResponseEntity<Object> pause(@PathVariable UUID roomId, @PathVariable String egressId,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        Optional<LiveKitRoom> room = participantRoom(roomId, me.getId());
        if (room.isEmpty()) return notFound("ROOM_NOT_FOUND");

        // A recording that belongs to another room is answered exactly like a missing one.
        LiveKitRecording current = liveKitService.findRecordingByEgressId(egressId).orElse(null);
        if (current == null || !roomId.equals(current.getRoomId())) {
            return notFound("RECORDING_NOT_FOUND");
        }
        // Permission is checked before status, so a caller without rights gets 403 even for a
        // recording that has already stopped.
        if (!liveKitService.canStopRecording(me.getId(), room.get(), current)) {
            return forbidden("ERR_RECORDING_STOP_FORBIDDEN",
                "Only the person who started the recording or a moderator can pause it");
        }
        if (current.isDeleted() || RecordingStatuses.terminal(current.getStatus())) {
            return conflict("ERR_RECORDING_NOT_ACTIVE", "The recording is not running");
        }
        try {
            // Any RuntimeException from pause, whatever its cause, becomes 502. The broadcast
            // happens only when pause returns.
            RecordingPause paused = pauses.pause(room.get(), current, me.getId());
            broadcast(room.get(), "paused", me.getId());
            return ResponseEntity.ok(body(paused));
        } catch (RuntimeException egressDown) {
            return egressUnavailable();
        }
    }

    @PostMapping("/v1/livekit/rooms/{roomId}/recording-pause/resume")
    @io.swagger.v3.oas.annotations.Operation(summary = "Resume a paused recording as the next segment of the same meeting")
    public ResponseEntity<Object> resume(@PathVariable UUID roomId,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        Optional<LiveKitRoom> room = participantRoom(roomId, me.getId());
        if (room.isEmpty()) return notFound("ROOM_NOT_FOUND");

        // Read outside the lock. It serves the 409 check here and supplies rootRecordingId for the
        // response below.
        Optional<RecordingPause> pause = pauses.state(room.get());
        if (pause.isEmpty()) {
            return conflict("ERR_RECORDING_NOT_PAUSED", "The recording is not paused");
        }
        // Same gate as a fresh start, checked before any new segment is started.
        if (!liveKitService.canStartRecording(me.getId(), room.get())) {
            return forbidden("ERR_RECORDING_NOT_ALLOWED", "You cannot start recording in this meeting");
        }
        if (liveKitService.workspaceStorageFull(room.get().getWorkspaceId())) {
            return conflict("ERR_STORAGE_FULL", "Workspace storage is full");
        }

        LiveKitRecording next;
        try {
            // Under the start lock when present, so two concurrent resumes cannot start two
            // segments for the same meeting.
            java.util.function.Supplier<LiveKitRecording> resume = () -> {
                // The pause is re-read inside the lock, because another resume may have cleared it
                // after the earlier read.
                Optional<RecordingPause> still = pauses.state(room.get());
                if (still.isEmpty()) {
                    // Lost the race: the other resume already started the segment. Answer
                    // with it.
                    return liveKitService.findRunningPrimaryRecording(room.get().getId()).orElse(null);
                }
                return pauses.resume(room.get(), still.get(), me.getId());
            };
            // next is null only when the race was lost and no running primary recording was found.
            // That case is reported as not paused.
            next = recordingStartLock != null ? recordingStartLock.run(roomId, resume) : resume.get();
            if (next == null) {
                return conflict("ERR_RECORDING_NOT_PAUSED", "The recording is not paused");
            }
        } catch (RuntimeException egressDown) {
            return egressUnavailable();
        }
        // Broadcast only after a segment was obtained. The error paths above return before
        // reaching it.
        broadcast(room.get(), "resumed", me.getId());

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", next.getId().toString());
        dto.put("egressId", next.getEgressId());
        dto.put("status", next.getStatus());
        // Taken from the pause read before the lock, because the pause may no longer exist once
        // the resume has run.
        dto.put("rootRecordingId", pause.get().getRootRecordingId().toString());
        return ResponseEntity.ok(dto);
    }

    @PostMapping("/v1/livekit/rooms/{roomId}/recording-pause/end")
    @io.swagger.v3.oas.annotations.Operation(summary = "Finish a paused meeting without resuming")
    public ResponseEntity<Object> end(@PathVariable UUID roomId,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        Optional<LiveKitRoom> room = participantRoom(roomId, me.getId());
        if (room.isEmpty()) return notFound("ROOM_NOT_FOUND");

        // With no pause, end answers 200 {"paused": false}, the same as a successful end, so
        // repeating it is harmless.
        Optional<RecordingPause> pause = pauses.state(room.get());
        if (pause.isEmpty()) {
            // Already ended: answer the same as a successful end.
            return ResponseEntity.ok(body(null));
        }
        // The moderator, anyone who may stop any recording, or whoever paused it.
        if (!liveKitService.canModerateRoom(me.getId(), room.get())
            && !liveKitService.canStopAnyRecording(me.getId(), room.get())
            && !me.getId().equals(pause.get().getPausedBy())) {
            return forbidden("ERR_RECORDING_STOP_FORBIDDEN",
                "Only the moderator or who paused can finish it");
        }
        // No catch here, so an exception from end propagates and the broadcast is skipped.
        pauses.end(room.get());
        broadcast(room.get(), "stopped", me.getId());
        return ResponseEntity.ok(body(null));
    }

    // --- Internals. ----------------------------------------------------------

    /**
     * The room, if it is not deleted and the user moderates it or takes part in its call.
     */
    private Optional<LiveKitRoom> participantRoom(UUID roomId, UUID userId) {
        // A deleted room and a room the user has no part in both give empty, and callers answer
        // both with the same 404.
        return liveKitService.findRoomById(roomId)
            .filter(r -> !r.isDeleted())
            .filter(r -> liveKitService.canModerateRoom(userId, r)
                || liveKitService.isCallParticipant(userId, r));
    }

    /**
     * LinkedHashMap keeps the key order. For example, a paused room gives {"paused": true,
     * "rootRecordingId": ..., "pausedAt": ..., "pausedBy": ..., "segmentRecordingIds": [...]}, and
     * no pause gives only {"paused": false}.
     */
    private Map<String, Object> body(RecordingPause pause) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("paused", pause != null);
        if (pause != null) {
            dto.put("rootRecordingId", pause.getRootRecordingId().toString());
            dto.put("pausedAt", pause.getPausedAt());
            dto.put("pausedBy", pause.getPausedBy().toString());
            dto.put("segmentRecordingIds", pauses.segmentIdsOf(pause.getRootRecordingId()).stream()
                .map(UUID::toString).toList());
        }
        return dto;
    }

    private static ResponseEntity<Object> notFound(String code) {
        // The message is always the fixed "Not found". Only the code varies.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(RecordingUploadRetryPolicy.error(code, "Not found"));
    }

    private static ResponseEntity<Object> forbidden(String code, String message) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
            .body(RecordingUploadRetryPolicy.error(code, message));
    }

    private static ResponseEntity<Object> conflict(String code, String message) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
            .body(RecordingUploadRetryPolicy.error(code, message));
    }

    private static ResponseEntity<Object> egressUnavailable() {
        // 502 with a fixed code and message, used for every RuntimeException caught in pause and
        // resume.
        return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(RecordingUploadRetryPolicy.error(
            "ERR_RECORDING_EGRESS_UNAVAILABLE", "The recording service did not respond"));
    }
}
