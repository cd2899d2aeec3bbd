package com.eldanix.controller;
import com.eldanix.channels.ChannelEmoji;
import com.eldanix.channels.ChannelPrivacy;
import com.eldanix.config.ChatAttachmentProperties;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.PinnedChatMessage;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.PinnedChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.LiveKitService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * With the "desktop" profile active this bean is not created, and none of these endpoints exist.
 */
@RestController
@RequestMapping("/v1/livekit")
@RequiredArgsConstructor
@Profile("!desktop")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * These response instances are shared by every request and must not be modified.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED = ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    private static final ResponseEntity<Object> ROOM_NOT_FOUND = ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    private final LiveKitService liveKitService;
    private final AttachmentService attachmentService;
    private final ConnectMetrics connectMetrics;
    private final PinnedChatMessageRepository pinnedChatMessageRepository;

    /** Message-attachment size/count caps; optional, falls back to the defaults. */
    @Autowired(required = false)
    private ChatAttachmentProperties chatAttachmentProperties = new ChatAttachmentProperties();

    /* --------------------------------------------------------------- */
    /*                       EDIT CHAT MESSAGE                        */
    /* --------------------------------------------------------------- */

    /**
     * Edits the caller's own chat message. Optional body fields: {@code message} (replacement
     * text), {@code mentions} (replacement mention set, filtered to authorized users) and
     * {@code attachmentIds} (replacement attachment set, checked against the per-message
     * count/size caps). Broadcasts {@code chat_message_edited} with the refreshed message.
     */
    @PatchMapping("/rooms/{roomId}/messages/{messageId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edit own message (text, mentions, attachments)")
    public ResponseEntity<Object> editMessage(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        // dmBlockGate returns null when the action may proceed, otherwise a ready response that is
        // returned as is.
        ResponseEntity<Object> editGate = dmBlockGate(room, currentUser.getId());
        if (editGate != null) {
            return editGate;
        }

        String newText = asString(body.get("message"));
        // containsKey separates "leave unchanged" (null) from "replace", so a present key with an
        // empty list is a replacement rather than a no-op.
        List<UUID> newMentions = body.containsKey("mentions")
                ? filterAuthorizedMentions(body.get("mentions"), room, currentUser.getId()) : null;
        List<UUID> requestedAttachments = body.containsKey("attachmentIds")
                ? parseAttachmentIdList(body.get("attachmentIds")) : null;

        // Rejection needs all three conditions. A present but blank message, with no mentions left
        // after filtering and no attachment ids, gives 400. Example: {"message":" "} fails, while
        // {"message":" ","mentions":[id]} passes if that id survives filtering.
        boolean blankTextUpdate = newText != null && newText.isBlank();
        boolean noMentionUpdate = newMentions == null || newMentions.isEmpty();
        boolean noAttachmentUpdate = requestedAttachments == null || requestedAttachments.isEmpty();
        if (blankTextUpdate && noMentionUpdate && noAttachmentUpdate) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "message, mentions, or attachmentIds required", "ERR_BAD_REQUEST"));
        }

        // Attachment replacement: validate the caps before adopting the attachments.
        List<UUID> adoptedAttachments = null;
        if (requestedAttachments != null) {
            // The count cap is checked first, so sumContentBytes never runs on a list that is
            // already too long. An empty list passes here, skips the byte check and still goes
            // through adoption and the edit.
            if (chatAttachmentProperties.exceedsCountLimit(requestedAttachments.size())) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Too many attachments (max " + chatAttachmentProperties.getMaxAttachmentsPerMessage() + ")",
                        "ERR_BAD_REQUEST"));
            }
            if (!requestedAttachments.isEmpty()) {
                long projected = attachmentService.sumContentBytes(requestedAttachments);
                if (chatAttachmentProperties.exceedsByteLimit(projected)) {
                    return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                            chatAttachmentProperties.byteLimitMessage(), "ERR_STORAGE_LIMIT"));
                }
            }
            // Adoption runs before editMessage so the edit receives the adopted ids rather than
            // the raw request ids.
            adoptedAttachments = adoptChatAttachments(requestedAttachments, messageId, currentUser.getId());
        }

        boolean edited = liveKitService.editMessage(
                messageId, currentUser.getId(), newText, newMentions, adoptedAttachments);
        // Any false result from editMessage is reported as 403.
        if (!edited) {
            return forbiddenResponse();
        }

        // The message is re-read after the edit so the response and the broadcast carry the stored
        // state rather than the request values.
        LiveKitChatMessage refreshed = liveKitService.findChatMessage(messageId).orElse(null);
        if (refreshed == null) {
            return ROOM_NOT_FOUND;
        }
        Map<UUID, String> avatars = loadSenderAvatars(List.of(refreshed));
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(List.of(refreshed));
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(List.of(refreshed));
        Map<String, Object> dto = chatMessageToDto(refreshed, avatars, reactions, attachments);
        publishChatEvent("chat_message_edited", room, dto);
        connectMetrics.chatMessageEditedCounter.increment();
        return ResponseEntity.ok(dto);
    }

    /* --------------------------------------------------------------- */
    /*                       MESSAGE REACTIONS                       */
    /* --------------------------------------------------------------- */

    /**
     * Toggles an emoji reaction on behalf of the caller. Publishes a
     * {@code chat_message_reaction} event for every removed and added emoji and returns the
     * message's grouped reactions.
     */
    @PostMapping("/rooms/{roomId}/messages/{messageId}/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Toggle an emoji reaction on a message")
    public ResponseEntity<Object> toggleReaction(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        String emoji = asString(body.get("emoji"));
        if (emoji == null || emoji.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "emoji is required", "ERR_BAD_REQUEST"));
        }
        // String.length counts UTF-16 code units. An emoji built from several code points uses
        // more than one unit toward the 64 limit.
        if (emoji.length() > 64) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "emoji too long", "ERR_BAD_REQUEST"));
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        ResponseEntity<Object> reactGate = dmBlockGate(room, currentUser.getId());
        if (reactGate != null) {
            return reactGate;
        }
        Optional<LiveKitChatMessage> msgOpt = liveKitService.findChatMessage(messageId);
        // The message must belong to the room in the path. Access to one room therefore cannot be
        // used to react to a message in another; such a message gets the same 404 as a missing or
        // deleted one.
        if (msgOpt.isEmpty() || msgOpt.get().isDeleted() || !msgOpt.get().getRoomId().equals(roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));
        }

        // Channels accept only what ChannelEmoji.isEmoji recognises. Other rooms take any
        // non-blank string up to 64 units.
        if (isBroadcastChannel(room) && !ChannelEmoji.isEmoji(emoji)) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Only emoji reactions in a channel",
                    "ERR_CHANNEL_REACTION_EMOJI"));
        }
        LiveKitService.ReactionToggleResult result = liveKitService.toggleReaction(messageId, currentUser.getId(), emoji);
        // When the limit is hit, nothing is published and no counter moves. The message text
        // states a maximum of 5 distinct reactions.
        if (result.action() == LiveKitService.ReactionToggleAction.LIMIT_REACHED) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(
                    false, "A message can have at most 5 different reactions", "REACTION_LIMIT"));
        }
        // This is null when the message is not tied to a call session. The same value goes into
        // every delta for this toggle.
        String callSessionId = msgOpt.get().getCallSessionId() != null ? msgOpt.get().getCallSessionId().toString() : null;
        // Removals are published before the addition. For a REPLACED toggle, clients that apply
        // events in order end up with only the new emoji.
        for (String removedEmoji : result.removedEmojis()) {
            publishChatEvent("chat_message_reaction", room, reactionDelta(
                    messageId, roomId, callSessionId, removedEmoji, currentUser.getId(), "removed"));
        }
        if (result.addedEmoji() != null) {
            publishChatEvent("chat_message_reaction", room, reactionDelta(
                    messageId, roomId, callSessionId, result.addedEmoji(), currentUser.getId(), "added"));
        }
        switch (result.action()) {
            // REPLACED counts only as an addition. The emoji it removed does not bump the removed
            // counter.
            case ADDED, REPLACED -> connectMetrics.chatReactionAddedCounter.increment();
            case REMOVED -> connectMetrics.chatReactionRemovedCounter.increment();
            default -> { }
        }

        // Echo back the message's grouped reactions so the client can reconcile immediately.
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(List.of(msgOpt.get()));
        // An insertion-ordered map keeps the JSON field order stable.
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("messageId", messageId.toString());
        resp.put("action", result.action().name().toLowerCase(Locale.ROOT));
        resp.put("reactions", reactions.getOrDefault(messageId, List.of()));
        // Channel readers get the reactions list passed through ChannelPrivacy.scrubMessage. Only
        // the "reactions" key of the response is replaced.
        if (channelReaderView(roomId, currentUser.getId())) {
            resp.put("reactions", ChannelPrivacy.scrubMessage(resp, currentUser.getId()).get("reactions"));
        }
        return ResponseEntity.ok(resp);
    }

    /**
     * Builds the payload of one chat_message_reaction event, covering a single emoji for a single
     * user.
     */
    private Map<String, Object> reactionDelta(UUID messageId, UUID roomId, String callSessionId,
                                              String emoji, UUID userId, String action) {
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("messageId", messageId.toString());
        payload.put("roomId", roomId.toString());
        payload.put("callSessionId", callSessionId);
        payload.put("emoji", emoji);
        payload.put("userId", userId.toString());
        payload.put("action", action);
        return payload;
    }

    /**
     * Explicitly removes one of the caller's reactions from a message (idempotent — returns
     * {@code success:false} when the caller had no such reaction).
     */
    @DeleteMapping("/rooms/{roomId}/messages/{messageId}/reactions/{emoji}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Explicitly remove one of your reactions (idempotent)")
    public ResponseEntity<Object> removeReaction(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @PathVariable String emoji,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        ResponseEntity<Object> unreactGate = dmBlockGate(room, currentUser.getId());
        if (unreactGate != null) {
            return unreactGate;
        }
        Optional<LiveKitChatMessage> msgOpt = liveKitService.findChatMessage(messageId);
        if (msgOpt.isEmpty() || msgOpt.get().isDeleted() || !msgOpt.get().getRoomId().equals(roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));
        }
        // The event and the counter happen only when something was actually removed. A repeated
        // DELETE returns 200 with success:false and publishes nothing.
        boolean removed = liveKitService.removeReaction(messageId, currentUser.getId(), emoji);
        if (removed) {
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("messageId", messageId.toString());
            payload.put("roomId", roomId.toString());
            payload.put("callSessionId", msgOpt.get().getCallSessionId() != null ? msgOpt.get().getCallSessionId().toString() : null);
            payload.put("emoji", emoji);
            payload.put("userId", currentUser.getId().toString());
            payload.put("action", "removed");
            publishChatEvent("chat_message_reaction", room, payload);
            connectMetrics.chatReactionRemovedCounter.increment();
        }
        // The body is always {"success": true|false}, with status 200 in both cases.
        return ResponseEntity.ok(Map.of("success", removed));
    }

    /* --------------------------------------------------------------- */
    /*                         PINNED MESSAGES                        */
    /* --------------------------------------------------------------- */

    /** Returned when a room already has the maximum number of pinned messages. */
    private static final ResponseEntity<Object> PIN_LIMIT_REACHED = ResponseEntity.status(HttpStatus.CONFLICT)
            .body(new ApiErrorResponse(false, "Too many pinned messages (max 50)", "ERR_PIN_LIMIT"));

    /**
     * Who may pin/unpin: in a broadcast channel everyone except its readers; in DM and other
     * GROUP rooms every member; other room types follow the moderator rule.
     */
    private boolean canPinInRoom(UUID userId, LiveKitRoom room) {
        // The broadcast-channel test must stay ahead of the general GROUP rule below. Otherwise
        // every GROUP member, channel readers included, would be allowed to pin.
        if (room.getType() == LiveKitRoomType.GROUP && isBroadcastChannel(room)) {
            return !liveKitService.isChannelReader(room.getId(), userId);
        }
        if (room.getType() == LiveKitRoomType.DM || room.getType() == LiveKitRoomType.GROUP) {
            return true;
        }
        // Room types other than DM and GROUP require moderator rights to pin or unpin.
        return liveKitService.canModerateRoom(userId, room);
    }

    /**
     * Pins a message to the top of the conversation (idempotent — pinning an
     * already-pinned message returns the existing pin with 200). Broadcasts
     * {@code chat_message_pinned} to the room.
     */
    @PostMapping("/rooms/{roomId}/messages/{messageId}/pin")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Pin a message to the top of the conversation (idempotent)")
    public ResponseEntity<Object> pinMessage(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        if (!canPinInRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        ResponseEntity<Object> pinGate = dmBlockGate(room, currentUser.getId());
        if (pinGate != null) {
            return pinGate;
        }
        Optional<LiveKitChatMessage> msgOpt = liveKitService.findChatMessage(messageId);
        if (msgOpt.isEmpty() || msgOpt.get().isDeleted() || !msgOpt.get().getRoomId().equals(roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));
        }

        // An existing pin is returned before the limit check. Re-pinning an already pinned message
        // in a room with 50 pins still answers 200, not 409.
        Optional<PinnedChatMessage> existing = pinnedChatMessageRepository.findByRoomIdAndMessageId(roomId, messageId);
        if (existing.isPresent()) {
            return ResponseEntity.ok(pinnedMessageDto(existing.get()));
        }
        // The cap of 50 matches the text of PIN_LIMIT_REACHED. The whole pin list is loaded just
        // to be counted.
        if (pinnedChatMessageRepository.findByRoomIdOrderByPinnedAtDesc(roomId).size() >= 50) {
            return PIN_LIMIT_REACHED;
        }

        PinnedChatMessage pin = pinnedChatMessageRepository.save(PinnedChatMessage.builder()
                .roomId(roomId)
                .messageId(messageId)
                .pinnedBy(currentUser.getId())
                .pinnedAt(new Date())
                .build());
        Map<String, Object> dto = pinnedMessageDto(pin);
        // The event gets its own copy of the map, so the published payload and the response body
        // are separate objects.
        publishChatEvent("chat_message_pinned", room, new LinkedHashMap<>(dto));
        connectMetrics.chatMessagePinnedCounter.increment();
        return ResponseEntity.ok(dto);
    }

    /**
     * Unpins a message (idempotent — 200 with {@code success:false} when not pinned).
     * Broadcasts {@code chat_message_unpinned} when it removed a pin.
     */
    @DeleteMapping("/rooms/{roomId}/messages/{messageId}/pin")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unpin a message (idempotent)")
    public ResponseEntity<Object> unpinMessage(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        if (!canPinInRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        // success mirrors this lookup. The delete and the unpinned event happen only when a pin
        // existed.
        boolean removed = pinnedChatMessageRepository.findByRoomIdAndMessageId(roomId, messageId).isPresent();
        if (removed) {
            pinnedChatMessageRepository.deleteByRoomIdAndMessageId(roomId, messageId);
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("messageId", messageId.toString());
            payload.put("roomId", roomId.toString());
            publishChatEvent("chat_message_unpinned", room, payload);
            connectMetrics.chatMessageUnpinnedCounter.increment();
        }
        return ResponseEntity.ok(Map.of("success", removed));
    }

    /**
     * Lists the pinned messages of a room, most recently pinned first, each with the
     * message payload plus its {@code pinnedBy}/{@code pinnedAt}. Deleted messages are skipped.
     */
    @GetMapping("/rooms/{roomId}/pinned-messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the room's pinned messages, most recently pinned first")
    public ResponseEntity<Object> listPinnedMessages(
            @PathVariable UUID roomId,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        List<PinnedChatMessage> pins = pinnedChatMessageRepository.findByRoomIdOrderByPinnedAtDesc(roomId);
        if (pins.isEmpty()) {
            return ResponseEntity.ok(List.of());
        }

        // One message lookup runs per pin. Pins whose message is missing or deleted drop out here.
        List<LiveKitChatMessage> messages = pins.stream()
                .map(pin -> liveKitService.findChatMessage(pin.getMessageId()).orElse(null))
                .filter(msg -> msg != null && !msg.isDeleted())
                .toList();
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        // Messages are keyed by id, and the loop below walks the pins, so results keep
        // pinnedAt-descending order.
        Map<UUID, LiveKitChatMessage> messageById = new LinkedHashMap<>();
        for (LiveKitChatMessage msg : messages) {
            messageById.put(msg.getId(), msg);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (PinnedChatMessage pin : pins) {
            LiveKitChatMessage msg = messageById.get(pin.getMessageId());
            if (msg == null) {
                continue; // message missing or deleted
            }
            Map<String, Object> entry = pinnedMessageDto(pin);
            // No reactions are loaded for pinned entries; an empty map is passed instead.
            entry.put("message", chatMessageToDto(msg, senderAvatars, Map.of(), attachments));
            result.add(entry);
        }
        return ResponseEntity.ok(result);
    }

    /** Wire shape for one pin row; {@code pinnedAt} is epoch millis. */
    private Map<String, Object> pinnedMessageDto(PinnedChatMessage pin) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("messageId", pin.getMessageId().toString());
        dto.put("roomId", pin.getRoomId().toString());
        dto.put("pinnedBy", pin.getPinnedBy().toString());
        // pinnedAt is sent as epoch milliseconds, or null when the row has no timestamp.
        dto.put("pinnedAt", pin.getPinnedAt() != null ? pin.getPinnedAt().getTime() : null);
        return dto;
    }

    /* --------------------------------------------------------------- */
    /*                            CALL-CHAT                           */
    /* --------------------------------------------------------------- */

    private static final ResponseEntity<Object> CALL_NOT_ACTIVE = ResponseEntity.status(HttpStatus.CONFLICT)
            .body(new ApiErrorResponse(false, "Channel has no active call", "ERR_CALL_NOT_ACTIVE"));
    private static final ResponseEntity<Object> CALL_CHAT_NOT_AVAILABLE_FOR_TYPE = ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(new ApiErrorResponse(false, "Call-chat is only available for group rooms", "ERR_CALL_CHAT_UNSUPPORTED"));

    static final int LAST_MESSAGE_PREVIEW_CHARS = 200;
    private static final String MENTION_ALL_SENTINEL = "all";
    private static final int MENTION_ALL_MAX_RECIPIENTS = 1000;
    /**
     * 5_000 ms is five seconds.
     */
    static final long CHAT_CHANGES_OVERLAP_MS = 5_000L;

}
