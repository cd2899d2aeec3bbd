package com.eldanix.controller;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.MeetingSummaryWait;
import com.eldanix.service.RecordingUploadRetryPolicy;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import livekit.LivekitModels;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for LiveKit video/audio conferencing.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * These constant responses are shared by every request, so neither they nor their bodies may
     * be changed per call.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED =
            ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));

    private static final ResponseEntity<Object> ROOM_NOT_FOUND =
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final LiveKitEventBus liveKitEventBus;
    private final ConnectMetrics connectMetrics;

    /** Meeting video and recording a chat message links to. */
    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    // ── Debug ───────────────────────────────────────────────────────────────

    @GetMapping("/debug/presence")
    @PreAuthorize("hasRole('ADMIN')")
    @Operation(summary = "Debug: show SSE subscription and presence state (admin only)")
    public ResponseEntity<Object> debugPresence() {
        return ResponseEntity.ok(liveKitEventBus.getDebugState());
    }

    // ── Room attachment list ────────────────────────────────────────────────

    /**
     * Lists the attachments of messages in a room that carry attachments.
     *
     * A {@code limit} guard caps the number of messages read. {@code type}
     * filters the result to media (images and videos) or other files; any
     * other value returns everything.
     */
    @GetMapping("/rooms/{roomId}/attachments")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List attachments shared in a room (media + files tabs)")
    public ResponseEntity<Object> listRoomAttachments(
            @PathVariable UUID roomId,
            @RequestParam(defaultValue = "all") String type,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {

        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;

        var room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        // A caller without access gets the same 404 as for a missing or deleted room, so the
        // response does not reveal that the room exists.
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;

        // The limit is clamped to 1..200, so 0 or a negative value reads one message and 500 reads
        // 200. It caps messages, not attachments; one message can add several items, so the result
        // may be longer than the limit.
        int effectiveLimit = Math.min(Math.max(limit, 1), 200);
        var messages = liveKitService.findMessagesWithAttachments(roomId, effectiveLimit);
        var attachmentsByMsg = loadAttachmentsForMessages(messages);

        List<Map<String, Object>> result = new java.util.ArrayList<>();
        for (var msg : messages) {
            var msgAttachments = attachmentsByMsg.get(msg.getId());
            // Messages with no loaded attachments contribute nothing.
            if (msgAttachments == null) continue;
            for (var att : msgAttachments) {
                String mime = (String) att.get("mime");
                // A null mime type counts as non-media, so such an attachment appears under
                // "files" and never under "media".
                boolean isMedia = mime != null && (mime.startsWith("image/") || mime.startsWith("video/"));
                // Any type other than "media" or "files", including the default "all", skips both
                // filters.
                if ("media".equals(type) && !isMedia) continue;
                if ("files".equals(type) && isMedia) continue;
                Map<String, Object> item = new java.util.LinkedHashMap<>(att);
                item.put("senderId", msg.getSenderId() != null ? msg.getSenderId().toString() : null);
                item.put("senderName", msg.getSenderName());
                item.put("messageId", msg.getId().toString());
                item.put("sentAt", msg.getCreatedAt());
                result.add(item);
            }
        }
        return ResponseEntity.ok(result);
    }

    // ── Message search within a room ────────────────────────────────────────

    @GetMapping("/rooms/{roomId}/messages/search")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Search messages in a room by text content")
    public ResponseEntity<Object> searchRoomMessages(
            @PathVariable UUID roomId,
            @RequestParam String q,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {

        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        // The value is rejected when blank or shorter than 2 characters. A two-character value
        // with a space, such as " a", is not blank and passes.
        if (q == null || q.isBlank() || q.length() < 2) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Query must be at least 2 characters", "ERR_BAD_REQUEST"));
        }

        var room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;

        // The limit is clamped to 1..100, so 0 reads one message and 250 reads 100.
        int effectiveLimit = Math.min(Math.max(limit, 1), 100);
        var messages = liveKitService.searchMessages(roomId, q, effectiveLimit);

        var senderAvatars = loadSenderAvatars(messages);
        // Reactions are not loaded for search results; this map stays empty.
        var reactionsByMsg = new HashMap<UUID, List<Map<String, Object>>>();
        var attachments = loadAttachmentsForMessages(messages);
        var meetingVideoIds = loadMeetingLinksForMessages(messages);

        return ResponseEntity.ok(
                messages.stream()
                        .map(msg -> chatMessageToDto(msg, senderAvatars, reactionsByMsg, attachments, Map.of(), meetingVideoIds))
                        .toList());
    }

    public record ParticipantDto(
            String identity,
            String name,
            String avatarUrl,
            boolean micOn,
            boolean cameraOn
    ) {}

    /**
     * Bulk-fetches live participants for several rooms in one round-trip.
     * <p>
     * Every resolved room with a LiveKit room name appears in the response;
     * rooms without a live call map to an empty list.
     */
    @GetMapping("/participants/bulk")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Bulk fetch live participants for several rooms in one call")
    public ResponseEntity<Object> listParticipantsBulk(
            @RequestParam UUID workspaceId,
            @RequestParam(required = false) java.util.List<UUID> roomIds,
            @RequestParam(defaultValue = "3") int limit,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        // The limit is clamped to 0..50; unlike the other endpoints, 0 is passed through as is.
        int safeLimit = Math.max(0, Math.min(limit, 50));

        // Without explicit room ids, all rooms of the workspace are used.
        List<LiveKitRoom> targetRooms;
        // A null or empty roomIds list uses all rooms of the workspace. Listed ids that do not
        // resolve in this workspace are silently dropped rather than reported.
        if (roomIds == null || roomIds.isEmpty()) {
            targetRooms = liveKitService.listRooms(workspaceId, true);
        } else {
            targetRooms = new java.util.ArrayList<>(roomIds.size());
            for (UUID rid : roomIds) {
                liveKitService.getRoom(rid, workspaceId).ifPresent(targetRooms::add);
            }
        }

        // Build a map roomName -> roomId so the response is keyed on the
        // caller's stable id, not on LiveKit's room name. Rooms without a
        // LiveKit room name are skipped.
        Map<String, UUID> nameToRoomId = new java.util.LinkedHashMap<>();
        // Only names of rooms with a live call are sent to the service. Every other room still
        // gets a key in the response.
        Set<String> liveNames = new java.util.LinkedHashSet<>();
        for (LiveKitRoom r : targetRooms) {
            if (r.getLivekitRoomName() == null || r.getLivekitRoomName().isBlank()) continue;
            // Keyed by LiveKit room name: if two rooms share a name, the later room's id wins. The
            // same id listed twice yields one entry.
            nameToRoomId.put(r.getLivekitRoomName(), r.getId());
            // Only rooms with a live call are queried for participants.
            if (callIsLive(r)) liveNames.add(r.getLivekitRoomName());
        }

        Map<String, List<LivekitModels.ParticipantInfo>> raw =
                liveKitService.getLiveParticipantsForRooms(liveNames, safeLimit);

        Map<String, List<ParticipantDto>> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, UUID> e : nameToRoomId.entrySet()) {
            // Rooms not queried, or absent from the service result, map to an empty list.
            List<LivekitModels.ParticipantInfo> list = raw.getOrDefault(e.getKey(), List.of());
            List<ParticipantDto> dtos = new java.util.ArrayList<>(list.size());
            for (LivekitModels.ParticipantInfo p : list) {
                dtos.add(new ParticipantDto(
                        p.getIdentity(),
                        p.getName(),
                        extractAvatarUrl(p.getMetadata()),
                        micOn(p),
                        cameraOn(p)
                ));
            }
            out.put(e.getValue().toString(), dtos);
        }
        return ResponseEntity.ok(out);
    }

    /** Removes a participant from the room (moderator action). */
    @DeleteMapping("/rooms/{roomId}/participants/{identity}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a participant from a room")
    public ResponseEntity<Object> removeParticipant(
            @PathVariable UUID roomId,
            @PathVariable String identity,
            @RequestParam UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;

        // A non-moderator gets 404 rather than 403, matching the not-found answer used for missing
        // rooms.
        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        liveKitService.removeParticipant(roomOpt.get().getLivekitRoomName(), identity);
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Forcefully mute or unmute a participant's published track (moderator action).
     */
    @PostMapping("/rooms/{roomId}/participants/{identity}/mute")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Mute/unmute a participant's track")
    public ResponseEntity<Object> muteParticipant(
            @PathVariable UUID roomId,
            @PathVariable String identity,
            @RequestParam UUID workspaceId,
            @RequestParam String trackSid,
            @RequestParam boolean mute,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;

        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        liveKitService.muteParticipant(roomOpt.get().getLivekitRoomName(), identity, trackSid, mute);
        return ResponseEntity.ok(Map.of("success", true, "muted", mute));
    }

    /**
     * Moderator action: restrict or grant a participant's mic/camera independently.
     * <p>
     * Persists the restriction, pushes a live LiveKit permission update and
     * publishes a {@code participant_publish_permission} chat event.
     * {@code allowMic}/{@code allowCamera}: pass {@code false} to revoke,
     * {@code true} to restore. Moderators cannot restrict themselves.
     */
    @PostMapping("/rooms/{roomId}/participants/{identity}/publish-permission")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Moderator mute: allow/deny a participant's mic and camera independently")
    public ResponseEntity<Object> setPublishPermission(
            @PathVariable UUID roomId,
            @PathVariable String identity,
            @RequestParam UUID workspaceId,
            @RequestParam boolean allowMic,
            @RequestParam boolean allowCamera,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;

        var room = roomOpt.get();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) {
            return ROOM_NOT_FOUND;
        }

        // This check matches only when the identity is exactly the caller's id string. Any other
        // form of the same user passes.
        if (identity.equals(currentUser.getId().toString())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Cannot mute yourself", "ERR_BAD_REQUEST"));
        }

        // Persist first so the restriction survives even if the live push fails.
        boolean persisted = liveKitService.restrictPublishing(
                room, parseUuidOrNull(identity), allowMic, allowCamera, currentUser.getId());

        // Push live; failure is non-fatal when the restriction was persisted.
        try {
            liveKitService.setPublishPermission(room.getLivekitRoomName(), identity, allowMic, allowCamera);
        } catch (Exception e) {
            loggingService.logException(e);
            // When the restriction was persisted, the failed live push is only logged and the
            // request still succeeds with "persistent" true. When the push succeeds but nothing
            // was persisted, the response reports "persistent" false.
            if (!persisted) {
                // Neither the live push nor a persisted restriction took effect.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ApiErrorResponse(false, "Failed to update publish permission",
                                "ERR_PUBLISH_PERMISSION"));
            }
        }

        // Chat event announcing the change.
        com.eldanix.model.User actor = userRepository.findById(currentUser.getId()).orElse(null);
        // When the acting user is not found, "byName" is left out of the event data.
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("identity", identity);
        data.put("audioBanned", !allowMic);
        data.put("cameraBanned", !allowCamera);
        data.put("byUserId", currentUser.getId().toString());
        if (actor != null) data.put("byName", actor.getName());
        publishChatEvent("participant_publish_permission", room, data);

        // The counter is also incremented when the live push failed but the restriction was
        // persisted.
        connectMetrics.publishPermissionChangedCounter.increment();
        return ResponseEntity.ok(Map.of(
                "success", true,
                "audioBanned", !allowMic,
                "cameraBanned", !allowCamera,
                "persistent", persisted));
    }

    /** Moderators only: participant join/leave history for a room. */
    @GetMapping("/rooms/{roomId}/history")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get participant join/leave history for a room")
    public ResponseEntity<Object> getParticipantHistory(
            @PathVariable UUID roomId,
            @RequestParam UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {

        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var historyRoomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (historyRoomOpt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), historyRoomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        var events = liveKitService.getParticipantHistory(roomId);
        return ResponseEntity.ok(events.stream().map(e -> {
            Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", e.getId().toString());
            // History events may lack a user id; the field is then null.
            dto.put("userId", e.getUserId() != null ? e.getUserId().toString() : null);
            dto.put("identity", e.getIdentity());
            dto.put("displayName", e.getDisplayName());
            dto.put("eventType", e.getEventType());
            dto.put("createdAt", e.getCreatedAt());
            return dto;
        }).toList());
    }

    // ── Recordings ──────────────────────────────────────────────────────────

    /**
     * Outcome of resolving a room for recording access: either the room or the
     * response denying access. {@code fullHistory} is false when access comes
     * only from taking part in a call — those callers see only the recordings
     * they attended or one running right now, not the room's full history.
     */
    private record RecordingRoom(LiveKitRoom room, ResponseEntity<Object> denial, boolean fullHistory) {
        /**
         * Used for denials, where the room is null; fullHistory defaults to true and has no effect
         * there.
         */
        RecordingRoom(LiveKitRoom room, ResponseEntity<Object> denial) { this(room, denial, true); }
    }

    private enum RecordingAction { READ, START, STOP }

    /**
     * Resolve {@code roomId} to a room for recording access, plus whether the
     * caller may see the room's full recording history. A workspace-scoped
     * lookup is tried first when {@code workspaceId} is given; otherwise the
     * room is looked up by id and checked against the caller's access.
     */
    private RecordingRoom recordingRoom(UUID roomId, UUID workspaceId, UUID userId, RecordingAction action) {
        // With a workspaceId, a caller without workspace access is refused here and never reaches
        // the global lookup. A room not found in that workspace falls through to the lookup by id
        // below.
        if (workspaceId != null) {
            if (!hasWorkspaceAccess(userId, workspaceId)) return new RecordingRoom(null, forbiddenResponse());
            Optional<LiveKitRoom> scoped = liveKitService.getRoom(roomId, workspaceId);
            if (scoped.isPresent()) {
                LiveKitRoom room = scoped.get();
                // In the workspace-scoped path, READ and STOP need only workspace access; only
                // START also checks canStartRecording.
                if (action != RecordingAction.START || liveKitService.canStartRecording(userId, room)) {
                    return new RecordingRoom(room, null, true);
                }
                return new RecordingRoom(null, recordingStartDenial(userId, room));
            }
        }
        Optional<LiveKitRoom> found = liveKitService.findRoomById(roomId);
        // A deleted room is answered exactly like a missing one.
        if (found.isEmpty() || found.get().isDeleted()) {
            return new RecordingRoom(null, ROOM_NOT_FOUND);
        }
        LiveKitRoom room = found.get();
        // Starting a recording is NOT the same as listing one: it is allowed only
        // where canStartRecording permits it.
        if (action == RecordingAction.START) {
            return liveKitService.canStartRecording(userId, room)
                    ? new RecordingRoom(room, null, true)
                    : new RecordingRoom(null, recordingStartDenial(userId, room));
        }
        // Order matters: full room access wins first and grants the full history. The
        // invite-meeting check applies only to READ, while a caller in a live call gets the
        // limited view for READ and STOP alike.
        if (liveKitService.canAccessRoom(userId, room)) return new RecordingRoom(room, null, true);
        if (action == RecordingAction.READ && liveKitService.wasInviteMeetingParticipant(userId, room)) {
            // Invited meeting participants may read, but only their own meetings.
            return new RecordingRoom(room, null, false);
        }
        // Being in the live call grants only the limited view, never the full history.
        if (liveKitService.isInLiveCall(userId, room)) return new RecordingRoom(room, null, false);
        return new RecordingRoom(null, ROOM_NOT_FOUND);
    }

    /**
     * Why a caller cannot start a recording, based on the room's recording policy.
     */
    private ResponseEntity<Object> recordingStartDenial(UUID userId, LiveKitRoom room) {
        // A call participant is told why they cannot record; anyone else is not
        // even told the room exists.
        if (!liveKitService.isCallParticipant(userId, room)) return ROOM_NOT_FOUND;
        var policy = liveKitService.recordingPolicyOf(room.getId());
        // NOBODY and HOST get their own error codes. Any other policy falls through to the generic
        // not-allowed answer below.
        if (policy == com.eldanix.recordingpolicy.RecordingPolicy.NOBODY) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(RecordingUploadRetryPolicy.error(
                    "ERR_RECORDING_DISABLED", "The organizer turned recording off for this meeting"));
        }
        if (policy == com.eldanix.recordingpolicy.RecordingPolicy.HOST) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(RecordingUploadRetryPolicy.error(
                    "ERR_RECORDING_HOST_ONLY", "The organizer allows only themselves to record"));
        }
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(RecordingUploadRetryPolicy.error(
                "ERR_RECORDING_NOT_ALLOWED", "Recording in this conversation can only be started by the organizer"));
    }

    @GetMapping("/rooms/{roomId}/recordings")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List recordings for a room")
    public ResponseEntity<Object> listRecordings(
            @PathVariable UUID roomId,
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;

        var gate = recordingRoom(roomId, workspaceId, currentUser.getId(), RecordingAction.READ);
        // With no denial, gate.room() is non-null for the rest of this method.
        if (gate.denial() != null) return gate.denial();
        // The raw fileUrl is offered only to room moderators; any other viewer
        // gets metadata only.
        boolean moderator = liveKitService.canModerateRoom(currentUser.getId(), gate.room());
        boolean fullHistory = gate.fullHistory();
        List<LiveKitRecording> recordings = liveKitService.listRecordings(roomId);
        // One instant serves both the running-now filter and the summary state, so both judge each
        // recording at the same moment.
        java.time.Instant now = java.time.Instant.now();
        // Without full history a caller sees only recordings they attended or a
        // recording running right now. A caller with full history sees the whole room.
        var attended = fullHistory
                ? java.util.Set.<UUID>of()
                : liveKitService.attendedRecordingIds(currentUser.getId(), gate.room(), recordings);
        // Full history shows every recording. Otherwise a recording appears only if the caller
        // attended it or it is running now.
        return ResponseEntity.ok(recordings.stream()
                .filter(r -> fullHistory || attended.contains(r.getId()) || runningNow(r, now))
                .map(r -> {
            Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", r.getId().toString());
            dto.put("egressId", r.getEgressId());
            dto.put("status", r.getStatus());
            dto.put("fileUrl", moderator ? r.getFileUrl() : null);
            // Only a recording the caller may fully see exposes its video/summary pointers.
            dto.put("videoId", !fullHistory && !attended.contains(r.getId()) || r.getVideoId() == null
                    ? null : r.getVideoId().toString());
            // Because && binds tighter than ||, each pointer is null when the caller lacks full
            // history and did not attend the recording, or when the pointer itself is null. A
            // recording shown only because it is running now therefore carries no videoId or
            // summaryPageId.
            dto.put("summaryPageId", !fullHistory && !attended.contains(r.getId()) || r.getSummaryPageId() == null
                    ? null : r.getSummaryPageId().toString());
            var summary = MeetingSummaryWait.of(r, now);
            dto.put("summaryPageState", summary.pageState());
            dto.put("summaryPending", summary.pending());
            dto.put("summaryWaitExpiresAt", summary.waitExpiresAt());
            dto.put("summaryUnavailableReason", summary.unavailableReason());
            dto.put("durationSec", r.getDurationSec());
            dto.put("fileSizeBytes", r.getFileSizeBytes());
            dto.put("startedBy", r.getStartedBy() != null ? r.getStartedBy().toString() : null);
            dto.put("startedManually", startedManually(r.getStartedReason()));
            dto.put("startedAt", r.getStartedAt());
            dto.put("endedAt", r.getEndedAt());
            return dto;
        }).toList());
    }

    /** True when the start reason marks the recording as started manually. */
    static boolean startedManually(String startedReason) {
        // The start-reason rule lives in LiveKitService; this delegates so both agree.
        return LiveKitService.isManualRecordingReason(startedReason);
    }

}
