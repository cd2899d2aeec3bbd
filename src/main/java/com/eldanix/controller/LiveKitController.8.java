package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.config.ChatAttachmentProperties;
import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.GlobalUserDto;
import com.eldanix.privacy.PrivacyDoor;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ContactLinkService;
import com.eldanix.service.LiveKitService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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

@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * This response object is built once and returned to every caller, so neither it nor its body
     * may be mutated.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    private final LiveKitService liveKitService;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper;
    private final AttachmentService attachmentService;
    private final ConnectMetrics connectMetrics;
    private final Executor dataChannelExecutor;
    private final DmCallRingingService dmCallRingingService;
    private final MobilePushService mobilePushService;
    @Autowired(required = false)
    private ChatAttachmentProperties chatAttachmentProperties = new ChatAttachmentProperties();
    @Value("${network.users.enabled:false}")
    private boolean networkUsersEnabled;

    /**
     * These beans are optional; every use checks for null.
     */
    @Autowired(required = false) ContactLinkService contactLinkService;
    @Autowired(required = false) ChannelPostingGuard channelPostingGuard;

    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    private static final ResponseEntity<Object> CALL_NOT_ACTIVE = ResponseEntity.status(HttpStatus.CONFLICT)
            .body(new ApiErrorResponse(false, "Channel has no active call", "ERR_CALL_NOT_ACTIVE"));
    private static final ResponseEntity<Object> CALL_CHAT_NOT_AVAILABLE_FOR_TYPE =
            ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Call-chat is only available for group rooms", "ERR_CALL_CHAT_UNSUPPORTED"));

    @PostMapping("/rooms/{roomId}/call-chat/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send an in-call chat message (LK8)")
    public ResponseEntity<Object> sendCallChatMessage(
            @PathVariable UUID roomId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;

        String message = asString(body.get("message"));
        List<UUID> requestedAttachments = parseAttachmentIdList(body.get("attachmentIds"));
        String messageType = normalizeChatMessageType(asString(body.getOrDefault("messageType", "MESSAGE")));
        Map<String, Object> stickerPayload = normalizeStickerPayload(body.get("sticker"));
        Map<String, Object> gifPayload = normalizeGifPayload(body.get("gif"));
        // The rich payload is validated before the emptiness check, so a malformed sticker or gif
        // is rejected even when text is present.
        ResponseEntity<Object> richPayloadError = validateRichChatPayload(messageType, stickerPayload, gifPayload);
        if (richPayloadError != null) return richPayloadError;
        // At least one of text, attachments, sticker or gif is required. Whitespace-only text
        // counts as absent.
        if (      (message == null || message.isBlank())
                && requestedAttachments.isEmpty()
                && stickerPayload == null
                && gifPayload == null) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "message, sticker, gif or attachmentIds required", "ERR_BAD_REQUEST"));
        }
        // The count limit is checked before the byte limit, so an oversized list never triggers
        // the byte-sum lookup. The byte check is skipped when there are no attachments.
        if (chatAttachmentProperties.exceedsCountLimit(requestedAttachments.size())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Too many attachments (max "
                            + chatAttachmentProperties.getMaxAttachmentsPerMessage() + ")", "ERR_BAD_REQUEST"));
        }
        if (!requestedAttachments.isEmpty()
                && chatAttachmentProperties.exceedsByteLimit(attachmentService.sumContentBytes(requestedAttachments))) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            chatAttachmentProperties.byteLimitMessage(), "ERR_STORAGE_LIMIT"));
        }
        // This runs after the emptiness check, so a sticker- or gif-only message passes the check
        // with null text and gets its stored text here.
        message = persistedRichChatMessageText(message, messageType, stickerPayload, gifPayload);
        String replyToIdStr = asString(body.get("replyToId"));
        UUID replyToId = replyToIdStr != null ? UUID.fromString(replyToIdStr) : null;
        String clientMessageId = asString(body.get("clientMessageId"));

        // All body validation happens before the room lookup, so a bad body gets 400 even for a
        // missing room. Access is checked before room type, so a caller without access gets
        // forbidden rather than the type error.
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessCallChat(currentUser.getId(), room)) return forbiddenResponse();
        if (room.getType() != LiveKitRoomType.GROUP) return CALL_CHAT_NOT_AVAILABLE_FOR_TYPE;
        if (channelPostingGuard != null) {
            ResponseEntity<Object> channelGate =
                    channelPostingGuard.checkSubscriberWrite(room, currentUser.getId());
            if (channelGate != null) return channelGate;
        }

        // No session recorded: if the room is still active, open or reuse one instead of rejecting.
        UUID activeSessionId = room.getActiveCallSessionId();
        // If no session is recorded but the room is active, a session is opened or reused. The
        // request is rejected only if no session id results.
        if (activeSessionId == null) {
            if (room.isActive()) {
                activeSessionId = liveKitService.openOrReuseCallSession(room, currentUser.getId());
            }
            if (activeSessionId == null) return CALL_NOT_ACTIVE;
        }

        User user = userRepository.findById(currentUser.getId()).orElse(null);
        String senderName   = user != null ? user.getName()             : "User";
        String senderAvatar = senderAvatarFor(user);

        // Only mentions that pass filtering against this room are stored, notified and counted.
        List<UUID> mentions = filterAuthorizedMentions(body.get("mentions"), room, currentUser.getId());
        LiveKitChatMessage msg = liveKitService.saveCallChatMessage(
                roomId, activeSessionId, currentUser.getId(), senderName,
                message != null ? message : "", messageType, replyToId, requestedAttachments, clientMessageId,
                mentions);
        // Adoption can claim fewer attachments than requested. When it does, the saved message is
        // edited down to only the adopted ids and reloaded, so the response and broadcasts never
        // list unclaimed attachments. If the reload finds nothing, the earlier object is kept.
        List<UUID> adopted = adoptChatAttachments(requestedAttachments, msg.getId(), currentUser.getId());
        if (adopted.size() != requestedAttachments.size()) {
            liveKitService.editMessage(msg.getId(), currentUser.getId(), null, null, adopted);
            msg = liveKitService.findChatMessage(msg.getId()).orElse(msg);
        }
        measureAudioAttachmentsAsync(adopted);

        Map<UUID, String> senderAvatars = new HashMap<>();
        senderAvatars.put(currentUser.getId(), senderAvatar);
        // The avatar map holds only the sender. Reactions are empty because the message is new.
        Map<UUID, List<Map<String, Object>>> attachmentsByMsg = loadAttachmentsForMessages(List.of(msg));
        Map<String, Object> dto = chatMessageToDto(msg, senderAvatars, Map.of(), attachmentsByMsg);

        // The data-channel broadcast only happens when the room has a LiveKit room name.
        // Serializing on the request thread means a serialization failure is logged and the
        // request still succeeds. The send itself runs on the executor, where failures are only
        // logged.
        if (room.getLivekitRoomName() != null) {
            String lkRoom = room.getLivekitRoomName();
            try {
                // This copies the DTO before adding "type", so the map returned to the caller has
                // no "type" key.
                Map<String, Object> payload = new LinkedHashMap<>(dto);
                payload.put("type", "chat");
                byte[] payloadBytes = objectMapper.writeValueAsBytes(payload);
                CompletableFuture.runAsync(
                        () -> {
                            try { liveKitService.sendData(lkRoom, payloadBytes, null); }
                            catch (Exception e) { loggingService.logException(e); }
                        },
                        dataChannelExecutor);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        // Also publish the persisted message as a chat event.
        publishChatEvent("chat_message", room, dto);
        // These are effectively final copies for the lambda below, because msg was reassigned
        // above. savedMsg holds the post-adoption version.
        List<UUID> mentionsToNotify = mentions;
        String mentionSenderName = senderName;
        String mentionPreview    = message != null ? message : "";
        UUID   mentionSenderId   = currentUser.getId();
        LiveKitChatMessage savedMsg = msg;
        // Mention notifications and mobile push run off the request thread, and the response does
        // not wait for them. Any exception is logged, never returned.
        CompletableFuture.runAsync(
                () -> {
                    try {
                        publishMentions(
                                mentionsToNotify, room, savedMsg.getId(),
                                mentionSenderName, mentionPreview, mentionSenderId);
                        if (mobilePushService != null) {
                            mobilePushService.pushChatMessage(
                                    room, savedMsg, mentionSenderId, mentionSenderName, mentionsToNotify);
                        }
                    } catch (Exception e) { loggingService.logException(e); }
                },
                dataChannelExecutor);
        // The attachment counter reflects adopted attachments, not requested ones.
        connectMetrics.chatMessageSentCounter.increment();
        if (!adopted.isEmpty()) connectMetrics.chatMessageWithAttachmentsCounter.increment();
        if (!mentions.isEmpty()) connectMetrics.chatMessageWithMentionsCounter.increment();
        return ResponseEntity.ok(dto);
    }

    @GetMapping("/rooms/{roomId}/call-chat/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get in-call chat history across all past sessions of the room (LK8)")
    public ResponseEntity<Object> getCallChatHistory(
            @PathVariable UUID roomId,
            @RequestParam(defaultValue = "200") int limit,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessCallChat(currentUser.getId(), room)) return forbiddenResponse();
        if (room.getType() != LiveKitRoomType.GROUP) return CALL_CHAT_NOT_AVAILABLE_FOR_TYPE;

        // The limit is clamped to 1..500: 0 or -5 becomes 1, 1000 becomes 500, 200 stays 200.
        int safeLim = Math.max(1, Math.min(limit, 500));
        List<LiveKitChatMessage> messages = liveKitService.getCallChatHistory(roomId, safeLim);
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactions   = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receipts    = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingVideoIds = loadMeetingLinksForMessages(messages);
        return ResponseEntity.ok(messages.stream()
                .map(msg -> chatMessageToDto(msg, senderAvatars, reactions, attachments, receipts, meetingVideoIds))
                .toList());
    }

    // Self-chat ("Notes")
    @PostMapping("/self-chat")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Find or create my notes chat (Saved Messages)")
    public ResponseEntity<Object> openSelfChat(@CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        try {
            // Existence is checked before find-or-create, so the creation counter only increments
            // when this call made the room.
            boolean existed = liveKitService.findSelfChat(currentUser.getId()).isPresent();
            LiveKitRoom room = liveKitService.findOrCreateSelfChat(currentUser.getId());
            connectMetrics.selfChatOpenedCounter.increment();
            if (!existed) connectMetrics.selfChatCreatedCounter.increment();
            Map<String, Object> dto = roomToDto(room, liveCallCounts(List.of(room)));
            // The display name is always overridden for the notes chat.
            dto.put("name", savedMessagesName(currentUser.getId()));
            dto.put("lastMessageAt",
                    liveKitService.getLastMessageDates(List.of(room.getId())).get(room.getId()));
            return ResponseEntity.ok(dto);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to open notes chat", "ERR03"));
        }
    }

    // DM ops
    @PostMapping("/dms")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Find or create a 1:1 DM room")
    public ResponseEntity<Object> createOrGetDm(
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        // DM endpoints gate on isConfigured, whereas call-chat and self-chat gate on
        // isChatAvailable.
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;

        String targetStr = asString(body.get("targetUserId"));
        if (targetStr == null || targetStr.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "targetUserId required", "ERR_BAD_REQUEST"));
        }
        String wsStr = asString(body.get("workspaceId"));

        UUID target;
        try { target = UUID.fromString(targetStr); }
        catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "targetUserId must be a UUID", "ERR_BAD_REQUEST"));
        }
        // Self-DMs are rejected before the user-existence lookup.
        if (target.equals(currentUser.getId())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "cannot DM yourself", "ERR_BAD_REQUEST"));
        }
        if (!userRepository.existsById(target)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        }
        // Workspace is optional; an unparsable id is treated as absent.
        UUID wsId = null;
        if (wsStr != null && !wsStr.isBlank()) {
            try { wsId = UUID.fromString(wsStr); }
            catch (IllegalArgumentException ignored) { /* fall through, wsId stays null */ }
        }
        // A supplied workspace must be one the caller has access to.
        if (wsId != null && !hasWorkspaceAccess(currentUser.getId(), wsId)) {
            return forbiddenResponse();
        }
        // A null result means the workspace token gate passes.
        ResponseEntity<Object> tokenGate = workspaceTokenDmGate(target, wsId);
        if (tokenGate != null) return tokenGate;

        // The caller must be allowed to reach the target by DM.
        if (!dmCallRingingService.canReach(currentUser.getId(), target, PrivacyDoor.DM)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Send a contact request before messaging this person",
                            "ERR_CONTACT_INVITE_REQUIRED"));
        }
        // IllegalArgumentException from creation becomes 400 with its message; anything else is
        // logged and returned as 500.
        try {
            LiveKitRoom room = liveKitService.findOrCreateDm(currentUser.getId(), target, wsId);
            // Emit the new DM separately to each participant.
            publishDmNewPerParticipant(room);
            // Mark the contact link between both users as accepted.
            if (contactLinkService != null) {
                // A contact-link failure is logged and does not undo or fail the DM creation.
                try { contactLinkService.ensureMutualAccepted(currentUser.getId(), target); }
                catch (RuntimeException ex) { loggingService.logException(ex); }
            }
            connectMetrics.dmCreatedCounter.increment();
            return ResponseEntity.ok(dmDtoForViewer(room, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to create DM", "ERR03"));
        }
    }

    @GetMapping("/dms")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List my DMs")
    public ResponseEntity<Object> listMyDms(
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        if (workspaceId != null && !hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        UUID me = currentUser.getId();
        // This is wrapped in a mutable list because toList is unmodifiable and addAll follows.
        List<LiveKitRoom> dms = new ArrayList<>(
                liveKitService.listDmsForUser(me).stream()
                        .filter(this::isDmRoom)
                        .toList());
        if (networkUsersEnabled) {
            dms.addAll(liveKitService.listNetworkDmsForUser(me));
        }
        dms.addAll(liveKitService.listSelfChatsForUser(me));

        // Batched lookups of counterparties and their visible last-seen times.
        Set<UUID> partnerIds = new HashSet<>();
        for (LiveKitRoom dm : dms) {
            // The counterparty is A unless A is the caller, in which case it is B. A null
            // counterparty is skipped.
            UUID other = !me.equals(dm.getDmUserA()) ? dm.getDmUserA() : dm.getDmUserB();
            if (other != null) partnerIds.add(other);
        }
        Map<UUID, User> usersById = new HashMap<>();
        // Null users and users without an id are dropped, so lookups by id below can return null.
        for (User u : userRepository.findAllById(partnerIds)) {
            if (u != null && u.getId() != null) usersById.put(u.getId(), u);
        }
        Map<UUID, Instant> lastSeenByPartner = visibleLastSeenOf(me, partnerIds);
        // Sort by the latest message; rooms without messages fall back to their creation time.
        List<UUID> roomIds = dms.stream().map(LiveKitRoom::getId).toList();
        Map<UUID, Date> lastMsg = liveKitService.getLastMessageDates(roomIds);
        // A room with no messages falls back to its creation time. That value is also reported as
        // lastMessageAt.
        Function<LiveKitRoom, Date> activityAt = r ->
                lastMsg.getOrDefault(r.getId(), r.getCreatedAt());
        Map<UUID, Date> dmPinnedAt = pinnedAtByRoom(me);
        Map<String, Integer> liveCounts = liveCallCounts(dms);
        return ResponseEntity.ok(
                dms.stream().sorted((r1, r2) -> {
                            Date d1 = activityAt.apply(r1);
                            Date d2 = activityAt.apply(r2);
                            if (d1 == null && d2 == null) return 0;
                            if (d1 == null) return 1;
                            if (d2 == null) return -1;
                            return d2.compareTo(d1);  // newest first
                        })
                        .map(room -> {
                            Map<String, Object> dto = withPin(roomToDto(room, liveCounts), dmPinnedAt.get(room.getId()));
                            dto.put("lastMessageAt", activityAt.apply(room));
                            // Self and network DMs return before the counterparty fields, so those
                            // keys are absent for them.
                            if (room.getType() == LiveKitRoomType.SELF) {
                                dto.put("name", savedMessagesName(me));
                                return dto;
                            }
                            if (room.getType() == LiveKitRoomType.NETWORK_DM) {
                                enrichNetworkDmDto(dto, room, me);
                                return dto;
                            }
                            UUID other = !me.equals(room.getDmUserA())
                                    ? room.getDmUserA() : room.getDmUserB();
                            User u = other != null ? usersById.get(other) : null;
                            // The email is shown in full only when both users share a workspace.
                            boolean shared = other != null
                                    && dmCallRingingService.sharesWorkspace(me, other);
                            dto.put("counterpartyId",     other != null ? other.toString() : null);
                            dto.put("counterpartyName",   u != null ? u.getName() : null);
                            dto.put("counterpartyEmail",
                                    u == null ? null
                                            : shared ? u.getEmail()
                                                     : GlobalUserDto.maskEmail(u.getEmail()));
                            dto.put("counterpartyAvatar", senderAvatarFor(u));
                            dto.put("counterpartyMood",   u != null ? u.getMood() : null);
                            dto.put("counterpartyLastSeenAt",
                                    other != null ? lastSeenByPartner.get(other) : null);
                            dto.put("counterpartyInSharedWorkspace", shared);
                            // Block state in both directions, per row.
                            boolean iBlockedThemList = other != null && dmCallRingingService.hasBlocked(me, other);
                            boolean blockedByThemList = other != null && dmCallRingingService.hasBlocked(other, me);
                            dto.put("counterpartyCanCall",  other != null && dmCallRingingService.canCall(me, other));
                            dto.put("counterpartyBlocked",  iBlockedThemList);
                            dto.put("blockedByCounterparty", blockedByThemList);
                            return dto;
                        })
                        .toList());
    }

    /**
     * Only group rooms flagged as converted from a channel are included.
     */
    private List<LiveKitRoom> legacyChannelRooms(UUID userId) {
        return liveKitService.listGroupsForUser(userId).stream().filter(LiveKitRoom::isConvertedFromChannel).toList();
    }

    /**
     * A null workspace id lists converted rooms from every workspace.
     */
    private ResponseEntity<Object> legacyChannelList(UUID userId, UUID workspaceId) {
        List<LiveKitRoom> rooms = legacyChannelRooms(userId).stream()
                .filter(room -> workspaceId == null || workspaceId.equals(room.getWorkspaceId())).toList();
        Map<String, Integer> liveCounts = liveCallCounts(rooms);
        Map<UUID, long[]> messageCounts = liveKitService.getMessageCountsForRooms(rooms.stream().map(LiveKitRoom::getId)
                .toList());
        Map<UUID, Integer> memberCounts = channelMemberCounts(rooms);
        Map<UUID, Date> pinnedAt = pinnedAtByRoom(userId);
        return ResponseEntity.ok(rooms.stream()
                .map(room -> withPin(roomToDto(room, liveCounts, messageCounts, memberCounts),
                        pinnedAt.get(room.getId()))).toList());
    }

}
