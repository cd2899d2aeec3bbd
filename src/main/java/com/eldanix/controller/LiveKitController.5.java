package com.eldanix.controller;
import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.config.ChatAttachmentProperties;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.recordingpause.RecordingStartLock;
import com.eldanix.recordingpause.RecordingStateService;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.DmHiddenService;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.RecordingStatuses;
import com.eldanix.service.RecordingUploadRetryPolicy;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is not registered under the desktop profile.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * These responses are built once and the same instances are returned on every request.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final AttachmentService attachmentService;
    private final ConnectMetrics connectMetrics;
    private final Executor dataChannelExecutor;   // executor for async fan-out
    private final MobilePushService mobilePushService;

    @Autowired(required = false)
    private RecordingStateService recordingStates;

    @Autowired(required = false)
    private RecordingStartLock recordingStartLock;

    /**
     * When no bean is available, the field keeps this default instance, so the limit checks in
     * sendMessage never see null.
     */
    @Autowired(required = false)
    private ChatAttachmentProperties chatAttachmentProperties = new ChatAttachmentProperties();

    /** Per-user dismissal of DM conversations (may be absent). */
    @Autowired(required = false)
    private DmHiddenService dmHiddenService;

    @Autowired(required = false)
    ChannelPostingGuard channelPostingGuard;

    /** Room resolved for a recording action, or the response that denies it. */
    private record RecordingRoom(LiveKitRoom room, ResponseEntity<Object> denial, boolean fullHistory) {
        /**
         * The two-argument form sets fullHistory to true.
         */
        RecordingRoom(LiveKitRoom room, ResponseEntity<Object> denial) {
            this(room, denial, true);
        }
    }

    /** Kind of recording operation being authorized. */
    private enum RecordingAction {
        READ,
        START,
        STOP
    }

    /** Meeting video / recording linked to a chat message. */
    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    /**
     * A recording counts as running when it is not terminal, not aborted or failed,
     * and started (or was created) within the last 24 hours.
     */
    static boolean runningNow(LiveKitRecording recording, Instant now) {
        // A null recording, a terminal status, or a status containing ABORTED or FAILED in any
        // letter case is not running. A null status is upper-cased as "", so the text check never
        // excludes it.
        if (recording != null && !RecordingStatuses.terminal(recording.getStatus())) {
            String status = recording.getStatus() == null ? "" : recording.getStatus().toUpperCase();
            if (!status.contains("ABORTED") && !status.contains("FAILED")) {
                // When startedAt is null, createdAt is used instead. When both are null, the
                // recording is not running.
                Date startedAt = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
                // The comparison is strict, so a start exactly 24 hours before now does not count.
                // With now at 12:00, a start at 12:01 the previous day counts and a start at 11:59
                // does not.
                return startedAt != null && startedAt.toInstant().isAfter(now.minus(Duration.ofHours(24L)));
            }
            return false;
        }
        return false;
    }

    @PostMapping("/rooms/{roomId}/recordings/start")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Start recording a room")
    public ResponseEntity<Object> startRecording(@PathVariable UUID roomId,
            @RequestParam(required = false) UUID workspaceId,
            @RequestParam(required = false) UUID eventId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        RecordingRoom gate = recordingRoom(roomId, workspaceId, currentUser.getId(), RecordingAction.START);
        if (gate.denial() != null) return gate.denial();
        // Full workspace storage is refused before the start lock is taken or any recording is
        // created.
        if (liveKitService.workspaceStorageFull(gate.room().getWorkspaceId())) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(RecordingUploadRetryPolicy.error("ERR_STORAGE_FULL", "Workspace storage is full"));
        }
        try {
            boolean moderator = liveKitService.canModerateRoom(currentUser.getId(), gate.room());
            // Non-moderators always start with reason "manual_participant" and pass eventId, even
            // when it is null. Moderators use the eventId overload only when an eventId is given.
            java.util.function.Supplier<LiveKitRecording> start = () -> !moderator
                    ? liveKitService.startRecording(roomId, gate.room().getWorkspaceId(), currentUser.getId(), currentUser.getId().toString(), "manual_participant", eventId)
                    : eventId == null
                    ? liveKitService.startRecording(roomId, gate.room().getWorkspaceId(), currentUser.getId())
                    : liveKitService.startRecording(roomId, gate.room().getWorkspaceId(), currentUser.getId(), eventId);
            // When the lock bean is present, the start runs through it keyed by roomId. When it is
            // absent, the start runs directly on the request thread.
            LiveKitRecording recording = recordingStartLock != null
                    ? recordingStartLock.run(roomId, start)
                    : start.get();
            // Backfill audio for participants already in the room when recording starts.
            liveKitService.catchUpParticipantAudioAfterStart(gate.room(), recording, "manual_start");
            if (recordingStates != null) {
                recordingStates.broadcast(gate.room(), "started", currentUser.getId());
            }
            // Report recording-started to native push.
            if (mobilePushService != null) {
                mobilePushService.pushRecordingStarted(gate.room(), currentUser.getId(), recording.getId(), recording.getCalendarEventId());
            }
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", recording.getId().toString());
            dto.put("egressId", recording.getEgressId());
            dto.put("status", recording.getStatus());
            dto.put("eventId", recording.getCalendarEventId() != null ? recording.getCalendarEventId().toString() : null);
            dto.put("startedBy", recording.getStartedBy() != null ? recording.getStartedBy().toString() : null);
            dto.put("startedManually", startedManually(recording.getStartedReason()));
            dto.put("startedAt", recording.getStartedAt());
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ROOM_NOT_FOUND;
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(RecordingUploadRetryPolicy.error("ERR03", "Failed to start recording"));
        }
    }

    /**
     * This overload has no mapping; it starts a recording with no calendar event.
     */
    public ResponseEntity<Object> startRecording(UUID roomId, UUID workspaceId, UserPrincipal currentUser) {
        return startRecording(roomId, workspaceId, null, currentUser);
    }

    @PostMapping("/rooms/{roomId}/recordings/{egressId}/stop")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Stop recording")
    public ResponseEntity<Object> stopRecording(@PathVariable UUID roomId,
            @PathVariable String egressId, @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        RecordingRoom gate = recordingRoom(roomId, workspaceId, currentUser.getId(), RecordingAction.STOP);
        if (gate.denial() != null) return gate.denial();
        LiveKitRecording target = liveKitService.findRecordingByEgressId(egressId).orElse(null);
        // An egress id that belongs to another room gets the same 404 as an unknown one.
        if (target == null
                || target.getRoomId() == null
                || !target.getRoomId().equals(gate.room().getId())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(RecordingUploadRetryPolicy.error("RECORDING_NOT_FOUND", "Recording not found"));
        }
        if (!liveKitService.canStopRecording(currentUser.getId(), gate.room(), target)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(RecordingUploadRetryPolicy.error("ERR_RECORDING_STOP_FORBIDDEN",
                            "Only the person who started the recording or a moderator can stop it"));
        }
        try {
            LiveKitRecording recording = liveKitService.stopRecording(egressId);
            // The stop call can still return null after the lookup above succeeded, so not found
            // is checked a second time.
            if (recording == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(RecordingUploadRetryPolicy.error("RECORDING_NOT_FOUND", "Recording not found"));
            }
            if (recordingStates != null) {
                recordingStates.broadcast(gate.room(), "stopped", currentUser.getId());
            }
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", recording.getId().toString());
            dto.put("egressId", recording.getEgressId());
            dto.put("status", recording.getStatus());
            dto.put("endedAt", recording.getEndedAt());
            return ResponseEntity.ok(dto);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(RecordingUploadRetryPolicy.error("ERR03", "Failed to stop recording"));
        }
    }

    /**
     * Send a chat message.
     *
     * Accepts text, attachments, sticker or gif payloads plus mentions and
     * reply/forward references. Mentions are filtered to users the sender may
     * mention in the room.
     */
    @PostMapping("/rooms/{roomId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a chat message (persisted in DB)")
    public ResponseEntity<Object> sendMessage(@PathVariable UUID roomId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;

        String message = asString(body.get("message"));
        List<UUID> requestedAttachments = parseAttachmentIdList(body.get("attachmentIds"));
        String messageType = normalizeChatMessageType(asString(body.getOrDefault("messageType", "MESSAGE")));
        Map<String, Object> stickerPayload = normalizeStickerPayload(body.get("sticker"));
        Map<String, Object> gifPayload = normalizeGifPayload(body.get("gif"));
        // The rich payload is validated before the emptiness check, so a malformed sticker or gif
        // is rejected with its own error.
        ResponseEntity<Object> richPayloadError = validateRichChatPayload(messageType, stickerPayload, gifPayload);
        if (richPayloadError != null) {
            return richPayloadError;
        }

        // Text, an attachment, a sticker or a gif must be present.
        boolean hasText = message != null && !message.isBlank();
        boolean hasAttachment = !requestedAttachments.isEmpty();
        boolean hasRichPayload = stickerPayload != null || gifPayload != null;
        if (!hasText && !hasAttachment && !hasRichPayload) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            "message, sticker, gif or attachmentIds required", "ERR_BAD_REQUEST"));
        }

        // The count limit is checked first. Byte sizes are summed only when at least one
        // attachment id is present.
        if (chatAttachmentProperties.exceedsCountLimit(requestedAttachments.size())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            "Too many attachments (max " + chatAttachmentProperties.getMaxAttachmentsPerMessage() + ")",
                            "ERR_BAD_REQUEST"));
        }
        if (!requestedAttachments.isEmpty()
                && chatAttachmentProperties.exceedsByteLimit(attachmentService.sumContentBytes(requestedAttachments))) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            chatAttachmentProperties.byteLimitMessage(),
                            "ERR_STORAGE_LIMIT"));
        }

        // hasText was computed from the raw text before this rewrite, so a sticker or gif with no
        // text still passes the emptiness check.
        message = persistedRichChatMessageText(message, messageType, stickerPayload, gifPayload);

        // Optional fields
        String replyToIdStr = asString(body.get("replyToId"));
        // A malformed replyToId makes UUID.fromString throw before the room is looked up.
        UUID replyToId = replyToIdStr != null ? UUID.fromString(replyToIdStr) : null;
        String clientMessageId = asString(body.get("clientMessageId"));
        String forwardedFromIdStr = asString(body.get("forwardedFromMessageId"));

        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
        // A blocked DM refuses new messages.
        ResponseEntity<Object> dmGate = dmBlockGate(room, currentUser.getId());
        if (dmGate != null) return dmGate;
        if (room.getType() == LiveKitRoomType.DM) {
            // DMs also pass the workspace token gate for the counterparty.
            UUID counterparty = currentUser.getId().equals(room.getDmUserA())
                    ? room.getDmUserB() : room.getDmUserA();
            ResponseEntity<Object> tokenGate = workspaceTokenDmGate(counterparty, null);
            if (tokenGate != null) return tokenGate;
        }

        // Parse + filter mentions (client-provided; server filters out invalid)
        List<UUID> mentions = filterAuthorizedMentions(body.get("mentions"), room, currentUser.getId());

        // Look up sender's display name and avatar from DB
        User user = userRepository.findById(currentUser.getId()).orElse(null);
        String senderName = user != null ? user.getName() : "User";
        String senderAvatar = senderAvatarFor(user);

        // Normalize replyToId to the thread root so replies to replies stay flat.
        if (replyToId != null) {
            LiveKitChatMessage replyTarget = liveKitService.findChatMessage(replyToId).orElse(null);
            if (replyTarget == null || !roomId.equals(replyTarget.getRoomId())) {
                replyToId = null;
            } else if (replyTarget.getReplyToId() != null) {
                replyToId = replyTarget.getReplyToId();
            }
        }

        // Collaborative channels — the guard decides whether the message may be
        // posted and validates the structured action payload.
        ChannelPostingGuard.Verdict channelVerdict = channelPostingGuard != null
                ? channelPostingGuard.checkMessage(room, currentUser.getId(),
                        replyToId, body.get("channelAction")) : null;
        // channelVerdict is non-null only when channelPostingGuard exists, so every later guard
        // call that is conditioned on the verdict never reaches a null guard.
        if (channelVerdict != null && channelVerdict.refused()) {
            return channelVerdict.error();
        }
        // A channel post may only carry an allowed page; refused before anything persists.
        if (channelVerdict != null && channelVerdict.isChannelPost()
                && body.get("pageId") != null
                && !channelPostingGuard.pageAllowed(parseUuidOrNull(asString(body.get("pageId"))))) {
            // The reservation taken by checkMessage is released here because this refusal returns
            // before any message is saved.
            channelPostingGuard.release(channelVerdict.reservationId());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(new ApiErrorResponse(false,
                            "Only a page made by publishing a draft can go into a channel post",
                            "ERR_CHANNEL_FOREIGN_PAGE"));
        }

        LiveKitChatMessage msg;
        boolean channelPostRecorded;
        try {
            msg = liveKitService.saveMessage(roomId, currentUser.getId(),
                    senderName, message != null ? message : "", messageType, replyToId,
                    mentions, requestedAttachments, clientMessageId);
            // The flag is set only after saveMessage returns. If the save throws, the catch below
            // releases the reservation and rethrows, so the finally block never sees an unassigned
            // flag.
            channelPostRecorded = false;
        } catch (RuntimeException e) {
            if (channelVerdict != null) {
                channelPostingGuard.release(channelVerdict.reservationId());
            }
            throw e;
        }
        try {
            // Wire forwardedFrom if supplied (server validates source was in a room user can see)
            if (forwardedFromIdStr != null) {
                try {
                    UUID fwdId = UUID.fromString(forwardedFromIdStr);
                    LiveKitChatMessage src = liveKitService.findChatMessage(fwdId).orElse(null);
                    // A forward is linked only if the sender can access the source message's room.
                    // Otherwise the message is saved without forward fields and no error is
                    // returned.
                    if (src != null && liveKitService.canAccessRoom(currentUser.getId(), src.getRoomId())) {
                        msg.setForwardedFromMessageId(src.getId());
                        msg.setForwardedFromRoomId(src.getRoomId());
                        msg.setForwardedFromAuthor(src.getSenderName());
                        msg = liveKitService.saveChatMessage(msg);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Malformed UUID — ignore the forward wiring, message still ships.
                }
            }

            // Link the message to a page when a pageId is supplied.
            msg = attachPageToMessage(msg, body.get("pageId"), room, currentUser.getId());

            if (channelVerdict != null && channelVerdict.isChannelPost()) {
                // attachPageToMessage may already have set a channelAction. The verdict's action
                // is written only when none is present, so the existing one is not overwritten.
                if (msg.getChannelAction() == null) {
                    msg.setChannelAction(channelVerdict.actionJson());
                    msg = liveKitService.saveChatMessage(msg);
                }
                // Activation only once the guarded message is durably stored.
                channelPostingGuard.recordPost(channelVerdict.channel(), msg,
                        currentUser.getId(), channelVerdict.reservationId());
                channelPostRecorded = true;
            }
        } finally {
            // This releases the reservation whenever recordPost was not reached, for example when
            // the forward wiring, attachPageToMessage or the channelAction save throws after the
            // message row exists.
            if (channelVerdict != null && channelVerdict.isChannelPost() && !channelPostRecorded) {
                channelPostingGuard.release(channelVerdict.reservationId());
            }
        }

        // Attachments that could not be adopted are dropped from the stored message. The message
        // is re-read afterwards, and the in-memory copy is kept if the re-read finds nothing.
        List<UUID> adopted = adoptChatAttachments(requestedAttachments, msg.getId(), currentUser.getId());
        if (adopted.size() != requestedAttachments.size()) {
            liveKitService.editMessage(msg.getId(), currentUser.getId(), null, null, adopted);
            msg = liveKitService.findChatMessage(msg.getId()).orElse(msg);
        }
        // Measure audio attachments in the background.
        measureAudioAttachmentsAsync(adopted);

        Map<UUID, String> senderAvatars = new HashMap<>();
        senderAvatars.put(currentUser.getId(), senderAvatar);

        // Inline shapes must match the GET handler so the live UI never needs a refresh.
        Map<UUID, List<Map<String, Object>>> attachmentsByMsg = loadAttachmentsForMessages(List.of(msg));
        Map<String, Object> dto = chatMessageToDto(msg, senderAvatars, Map.of(), attachmentsByMsg);

        publishChatEvent("chat_message", room, dto);
        if (channelVerdict != null && channelVerdict.isChannelPost()) {
            // The response (not the already-published event) carries the publish mode.
            java.util.Map<UUID, String> mode =
                    channelPostingGuard.publishModes(java.util.List.of(msg.getId()));
            if (mode.containsKey(msg.getId())) {
                // The map is copied so that the payload already handed to publishChatEvent is not
                // changed. Live listeners therefore never receive publishMode; only the response
                // carries it.
                dto = new java.util.LinkedHashMap<>(dto);
                dto.put("publishMode", mode.get(msg.getId()));
            }
        }
        // A new message re-surfaces a dismissed DM for everyone hidden in it.
        if (room.getType() == LiveKitRoomType.DM && dmHiddenService != null) {
            dmHiddenService.unhideForRoom(room.getId());
        }
        // Fan out mention pings and push off the request thread so they do not
        // block the sender's response.
        List<UUID> mentionsToNotify = mentions;
        String mentionSenderName = senderName;
        // The preview uses the text after persistedRichChatMessageText, not the raw request text.
        String mentionPreview = message != null ? message : "";
        UUID mentionSenderId = currentUser.getId();
        LiveKitChatMessage savedMsg = msg;
        // Mention pings and push run on dataChannelExecutor. A failure there is only logged; the
        // response has already been decided and does not wait for them.
        CompletableFuture.runAsync(() -> {
            try {
                // In-room mention pings.
                publishMentions(mentionsToNotify, room, savedMsg.getId(),
                        mentionSenderName, mentionPreview, mentionSenderId);
                // Mobile push for the message.
                if (mobilePushService != null) {
                    mobilePushService.pushChatMessage(room, savedMsg, mentionSenderId,
                            mentionSenderName, mentionsToNotify);
                }
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }, dataChannelExecutor);
        // Sent metrics
        connectMetrics.chatMessageSentCounter.increment();
        // These counters count adopted attachments, not requested ones, so a message whose
        // attachments were all rejected is not counted as having attachments.
        if (!adopted.isEmpty()) connectMetrics.chatMessageWithAttachmentsCounter.increment();
        if (!mentions.isEmpty()) connectMetrics.chatMessageWithMentionsCounter.increment();
        return ResponseEntity.ok(dto);
    }

    @GetMapping("/rooms/{roomId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get chat history for a room (incl. attachments + reactions inline)")
    public ResponseEntity<Object> getChatHistory(@PathVariable UUID roomId,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(required = false) Long before,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();

        // The page size is clamped to 1..500. For example, 0 or -5 gives 1, and 1000 gives 500.
        int safeLim = Math.max(1, Math.min(limit, 500));

        // before is read as epoch milliseconds through new Date(long).
        List<LiveKitChatMessage> messages = before != null
                ? liveKitService.getPersistentChatHistoryBefore(roomId, new Date(before), safeLim)
                : liveKitService.getPersistentChatHistory(roomId, safeLim);

        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receipts = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingVideoIds = loadMeetingLinksForMessages(messages);

        // Stream.toList returns an unmodifiable list. Wrapping it in an ArrayList gives the enrich
        // methods a mutable list.
        List<Map<String, Object>> dtos = new ArrayList<>(messages.stream()
                .map(msg -> chatMessageToDto(msg, senderAvatars, reactions, attachments, receipts, meetingVideoIds))
                .toList());
        enrichThreadSummaries(dtos, messages);
        enrichCallMetadata(dtos, messages);
        enrichCallThreadCounts(dtos, messages);
        // Collaborative channels — per-viewer publish mode for the rows.
        enrichChannelPublishMode(dtos, messages, roomOpt.get(), currentUser.getId());
        // Channel post stats for the viewer.
        enrichChannelPostStats(dtos, currentUser.getId());

        return ResponseEntity.ok(dtos);
    }

}
