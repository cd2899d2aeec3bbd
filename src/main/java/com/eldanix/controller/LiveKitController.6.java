package com.eldanix.controller;
import com.eldanix.channels.ChannelPageAccess;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitChatMessageReceipt;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitChatMessageReceiptRepository;
import com.eldanix.repository.PinnedChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * LiveKit (WebRTC video/audio conferencing) endpoints.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * Shared immutable responses reused by every request, so their bodies must never be mutated.
     */
    private static final ResponseEntity<Object> ROOM_NOT_FOUND =
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
    private static final ResponseEntity<Object> MESSAGE_NOT_FOUND =
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Message not found",
                            "ERR_MESSAGE_NOT_FOUND"));

    private final LiveKitService liveKitService;
    private final ConnectMetrics connectMetrics;
    private final PinnedChatMessageRepository pinnedChatMessageRepository;
    /**
     * Optional bean. When it is absent, filterUnreadMentions treats every mention as unread.
     */
    @Autowired(required = false)
    private LiveKitChatMessageReceiptRepository chatReceiptRepository;
    /**
     * Optional bean. When it is absent, deleting a broadcast root post does not revoke page
     * access.
     */
    @Autowired(required = false)
    ChannelPageAccess channelPageAccess;

    // ─── Meeting page/recording cross-links ──────────────────────

    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    /** Attach the resolved call meta (duration, status, call id, real startedAt) to each event DTO. */
    private void enrichCallMetadata(List<Map<String, Object>> dtos, List<LiveKitChatMessage> messages) {
        // Keyed by the event message id as a string, because DTOs are matched on their "id" value.
        Map<String, UUID> eventToSession = new HashMap<>();
        Set<UUID> sessionIds = new LinkedHashSet<>();
        for (LiveKitChatMessage m : messages) {
            if ("CALL_EVENT".equals(m.getMessageType()) && m.getMessage() != null) {
                UUID session = callSessionIdFromPayload(m.getMessage());
                if (session == null) continue;
                eventToSession.put(m.getId().toString(), session);
                sessionIds.add(session);
            }
        }
        // Skips the session lookup when no call event carries a parsable session id.
        if (sessionIds.isEmpty()) return;
        Map<UUID, LiveKitCallSession> sessions = liveKitService.findCallSessionsByIds(sessionIds);
        Map<String, Map<String, Object>> dtoById = new HashMap<>();
        for (Map<String, Object> dto : dtos) dtoById.put((String) dto.get("id"), dto);

        eventToSession.forEach((eventId, session) -> {
            Map<String, Object> dto = dtoById.get(eventId);
            // Events with no matching DTO in the list are ignored.
            if (dto == null) return;
            LiveKitCallSession s = sessions.get(session);
            dto.put("eventId", eventId);
            // callId and sessionId always hold the same value.
            dto.put("callId", session.toString());
            dto.put("sessionId", session.toString());
            // An unknown session still gets its id fields, but no timing or status.
            if (s != null) {
                dto.put("startedAt", s.getStartedAt());
                dto.put("endedAt", s.getEndedAt());
                // Status is derived only from endedAt. A null endedAt means "ongoing".
                dto.put("status", s.getEndedAt() != null ? "ended" : "ongoing");
                putDurationFields(dto, s.getStartedAt(), s.getEndedAt());
            }
        });
    }

    /**
     * Attach {@code replyCount} to each call-event DTO, in ONE batched query (no N+1). Call-event
     * rows get {@code replyCount} from the number of messages counted for that event's carried
     * call session id.
     */
    private void enrichCallThreadCounts(List<Map<String, Object>> dtos, List<LiveKitChatMessage> messages) {
        Map<String, UUID> eventToSession = new HashMap<>();
        Set<UUID> sessionIds = new LinkedHashSet<>();
        for (LiveKitChatMessage m : messages) {
            if ("CALL_EVENT".equals(m.getMessageType()) && m.getMessage() != null) {
                UUID session = callSessionIdFromPayload(m.getMessage());
                if (session == null) continue;
                eventToSession.put(m.getId().toString(), session);
                sessionIds.add(session);
            }
        }
        // Skips the count query when no call event carries a session id.
        if (sessionIds.isEmpty()) return;
        Map<UUID, Long> counts = liveKitService.countMessagesByCallSessions(sessionIds);
        Map<String, Map<String, Object>> dtoById = new HashMap<>();
        for (Map<String, Object> dto : dtos) dtoById.put((String) dto.get("id"), dto);
        eventToSession.forEach((eventId, session) -> {
            Map<String, Object> dto = dtoById.get(eventId);
            if (dto == null) return;
            // Sessions with no counted messages get 0. The long count is narrowed to int.
            dto.put("replyCount", counts.getOrDefault(session, 0L).intValue());
        });
    }

    /**
     * Thread view — root message plus its direct replies. Access is gated by room access; only
     * messages of the requested room are returned.
     */
    @GetMapping("/rooms/{roomId}/messages/{rootId}/thread")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get a thread — root message plus its direct replies (oldest first)")
    public ResponseEntity<Object> getThread(@PathVariable UUID roomId,
                                            @PathVariable UUID rootId,
                                            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        if (opt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), opt.get())) return forbiddenResponse();
        // Replies outside the requested room are dropped. A root from another room yields 200 with
        // an empty list, not 404.
        List<LiveKitChatMessage> messages = liveKitService.getThreadMessages(rootId).stream()
                .filter(m -> roomId.equals(m.getRoomId()))
                .toList();
        // All lookups are batched over the whole thread before any DTO is built.
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactionsMap = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachmentsMap = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receiptsMap = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingPageIds = loadMeetingLinksForMessages(messages);
        return ResponseEntity.ok(messages.stream()
                .map(m -> chatMessageToDto(m, senderAvatars, reactionsMap, attachmentsMap, receiptsMap, meetingPageIds))
                .toList());
    }

    /**
     * Annotate root messages with {@code replyCount} / {@code threadParticipants}. One batched
     * lookup returns every reply to the given roots; they are folded in memory rather than
     * issuing one query per root (no N+1). Every root gets the keys (defaulting to 0 / []) so the
     * client can rely on their presence. Participants are capped at the first 3 distinct repliers.
     */
    private void enrichThreadSummaries(List<Map<String, Object>> dtos, List<LiveKitChatMessage> roots) {
        // Defaults are written before the early returns, so roots with no replies (or an empty
        // roots list) still carry both keys.
        for (Map<String, Object> dto : dtos) {
            dto.putIfAbsent("replyCount", 0);
            dto.putIfAbsent("threadParticipants", List.<Map<String, Object>>of());
        }
        if (roots.isEmpty()) return;
        List<LiveKitChatMessage> replies = liveKitService.getRepliesForRoots(
                roots.stream().map(LiveKitChatMessage::getId).toList());
        if (replies.isEmpty()) return;

        // Batched avatar lookup for the repliers.
        Map<UUID, String> replierAvatars = loadSenderAvatars(replies);

        // Counts, seen senders and participant lists are all keyed by the root id taken from each
        // reply's replyToId.
        Map<UUID, Long> counts = new HashMap<>();
        Map<UUID, Set<UUID>> seen = new HashMap<>();
        Map<UUID, List<Map<String, Object>>> participants = new HashMap<>();
        for (LiveKitChatMessage reply : replies) {
            UUID rootId = reply.getReplyToId();
            // Counted before the null-sender check, so replies with no sender still add to
            // replyCount but never appear as participants.
            counts.merge(rootId, 1L, Long::sum);
            UUID senderId = reply.getSenderId();
            if (senderId == null) continue;
            List<Map<String, Object>> parts = participants.computeIfAbsent(rootId, k -> new ArrayList<>());
            // The sender is always recorded in the seen set before the cap is checked. A repeat
            // sender is never re-added, even after a slot frees up. For example, replies from A,
            // B, A, C, D give replyCount 5 and participants A, B, C.
            if (seen.computeIfAbsent(rootId, k -> new HashSet<>()).add(senderId) && parts.size() < 3) {
                Map<String, Object> person = new LinkedHashMap<>();
                person.put("id", senderId.toString());
                person.put("name", reply.getSenderName());
                person.put("avatar", replierAvatars.get(senderId));
                parts.add(person);
            }
        }

        Map<String, Map<String, Object>> dtoById = new HashMap<>();
        for (Map<String, Object> dto : dtos) dtoById.put((String) dto.get("id"), dto);
        // Only roots that received replies are overwritten. The others keep the defaults set
        // above.
        counts.forEach((rootId, count) -> {
            Map<String, Object> dto = dtoById.get(rootId.toString());
            if (dto == null) return;
            dto.put("replyCount", count.intValue());
            // A root whose replies all lack a sender has no participants entry and gets an empty
            // list.
            dto.put("threadParticipants", participants.getOrDefault(rootId, List.of()));
        });
    }

    /**
     * "My mentions" inbox — every message that @-mentions the current user across the workspace
     * rooms they can access, newest first. The {@code before} cursor is in millis.
     *
     * <p>{@code unreadOnly=true} (the default) drops mentions whose receipt for the user has a
     * non-null {@code readAt}; {@code unreadOnly=false} returns everything.
     */
    @GetMapping("/mentions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Messages that @-mention the current user across a workspace (newest first)")
    public ResponseEntity<Object> getMyMentions(@RequestParam UUID workspaceId,
                                                @RequestParam(defaultValue = "100") int limit,
                                                @RequestParam(required = false) Long before,
                                                @RequestParam(defaultValue = "true") boolean unreadOnly,
                                                @CurrentUser UserPrincipal currentUser) {
        // Workspace access is checked before any room list is built.
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
        List<UUID> roomIds = liveKitService.accessibleRoomIds(currentUser.getId(), workspaceId);
        // The before value is epoch millis. Null means no cursor.
        List<LiveKitChatMessage> msgs = liveKitService.getMentionsForUser(
                roomIds, currentUser.getId(), before != null ? new Date(before) : null, limit);
        // Filtering runs after the service applied the limit, so a page may hold fewer than limit
        // entries even when more unread mentions exist.
        if (unreadOnly) {
            msgs = filterUnreadMentions(msgs, currentUser.getId());
        }
        return ResponseEntity.ok(mentionDtos(msgs));
    }

    /**
     * Per-room mention inbox — the room-scoped sibling of {@link #getMyMentions}, restricted to
     * one room the caller can access.
     */
    @GetMapping("/rooms/{roomId}/mentions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Messages that @-mention the current user in a room (newest first)")
    public ResponseEntity<Object> getMyRoomMentions(@PathVariable UUID roomId,
                                                    @RequestParam(defaultValue = "100") int limit,
                                                    @RequestParam(required = false) Long before,
                                                    @RequestParam(defaultValue = "true") boolean unreadOnly,
                                                    @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        if (opt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), opt.get())) return forbiddenResponse();
        List<LiveKitChatMessage> msgs = liveKitService.getMentionsForUser(
                List.of(roomId), currentUser.getId(), before != null ? new Date(before) : null, limit);
        // As in getMyMentions, the limit is applied before read mentions are dropped.
        if (unreadOnly) {
            msgs = filterUnreadMentions(msgs, currentUser.getId());
        }
        return ResponseEntity.ok(mentionDtos(msgs));
    }

    /**
     * Per-room unread-mention counts across the workspace rooms the caller can access, plus
     * their total.
     */
    @GetMapping("/mentions/count")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Per-room count of UNREAD messages that @-mention the current user in a workspace")
    public ResponseEntity<Object> getMyMentionCounts(@RequestParam UUID workspaceId,
                                                     @CurrentUser UserPrincipal currentUser) {
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
        List<UUID> roomIds = liveKitService.accessibleRoomIds(currentUser.getId(), workspaceId);
        Map<UUID, Long> counts = liveKitService.countUnreadMentionsForUserByRoom(
                roomIds, currentUser.getId());
        // Insertion order follows the iteration order of the service's map.
        Map<String, Long> byRoom = new LinkedHashMap<>();
        for (Map.Entry<UUID, Long> e : counts.entrySet()) {
            byRoom.put(e.getKey().toString(), e.getValue());
        }
        // The total is the sum of the per-room counts, so both always agree.
        long total = byRoom.values().stream().mapToLong(Long::longValue).sum();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("byRoom", byRoom);
        return ResponseEntity.ok(out);
    }

    /**
     * Keep only mentions the user hasn't read: a receipt with a non-null {@code readAt} means
     * read. No receipt row (or repository absent) means unread → kept. Uses one bulk lookup.
     */
    private List<LiveKitChatMessage> filterUnreadMentions(List<LiveKitChatMessage> msgs, UUID userId) {
        // Returns the input list itself when there is nothing to look up.
        if (chatReceiptRepository == null || msgs.isEmpty()) return msgs;
        List<UUID> ids = msgs.stream().map(LiveKitChatMessage::getId).toList();
        // Only receipts with a non-null readAt mark a message read. A receipt with null readAt
        // keeps the mention.
        Set<UUID> readIds = chatReceiptRepository.findByMessageIdInAndUserId(ids, userId).stream()
                .filter(r -> r.getReadAt() != null)
                .map(LiveKitChatMessageReceipt::getMessageId)
                .collect(Collectors.toSet());
        return msgs.stream().filter(m -> !readIds.contains(m.getId())).toList();
    }

    /** Shared mention-inbox DTO assembly. */
    private List<Map<String, Object>> mentionDtos(List<LiveKitChatMessage> msgs) {
        Map<UUID, String> senderAvatars = loadSenderAvatars(msgs);
        Map<UUID, List<Map<String, Object>>> reactionsMap = loadReactionsForMessages(msgs);
        Map<UUID, List<Map<String, Object>>> attachmentsMap = loadAttachmentsForMessages(msgs);
        Map<UUID, List<Map<String, Object>>> receiptsMap = loadReceiptsForMessages(msgs);
        Map<UUID, MeetingPageLink> meetingPageIds = loadMeetingLinksForMessages(msgs);
        return msgs.stream()
                .map(m -> chatMessageToDto(m, senderAvatars, reactionsMap, attachmentsMap, receiptsMap,
                        meetingPageIds))
                .toList();
    }

    /** Delete a message (its owner or a room moderator) and broadcast a removal event. */
    @DeleteMapping("/rooms/{roomId}/messages/{messageId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete own message (by server id or by the client id it was sent with)")
    public ResponseEntity<Object> deleteMessage(@PathVariable UUID roomId,
                                                @PathVariable String messageId,
                                                @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        if (opt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = opt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();

        // The client may call DELETE with the server message id OR the client id it originally sent with. Resolve to a message.
        Optional<LiveKitChatMessage> msgOpt = resolveChatMessage(roomId, messageId);
        if (msgOpt.isEmpty()) return MESSAGE_NOT_FOUND;
        UUID resolvedId = msgOpt.get().getId();
        // These fields are read before deletion so the removal event can describe the message as
        // it was.
        String clientMessageIdForEvent = msgOpt.get().getClientMessageId();
        UUID callSessionIdForEvent = msgOpt.map(LiveKitChatMessage::getCallSessionId).orElse(null);
        UUID replyToIdForEvent = msgOpt.map(LiveKitChatMessage::getReplyToId).orElse(null);
        // A room moderator may delete messages of others.
        boolean isModerator = liveKitService.canModerateRoom(currentUser.getId(), room);
        // The service decides ownership and moderation. A false result is reported as 403, not
        // 404.
        boolean deleted = liveKitService.deleteMessage(resolvedId, currentUser.getId(), isModerator);
        if (!deleted) return forbiddenResponse();
        // Deleting a root post with a page in a broadcast channel revokes all access to that page.
        if (channelPageAccess != null && msgOpt.get().getPageId() != null
                && msgOpt.get().getReplyToId() == null && isBroadcastChannel(room)) {
            channelPageAccess.revokeAll(msgOpt.get().getPageId());
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("messageId", resolvedId.toString());
        payload.put("clientMessageId", clientMessageIdForEvent);
        payload.put("roomId", roomId.toString());
        payload.put("callSessionId", callSessionIdForEvent != null ? callSessionIdForEvent.toString() : null);
        payload.put("replyToId", replyToIdForEvent != null ? replyToIdForEvent.toString() : null);
        publishChatEvent("chat_message_deleted", room, payload);
        connectMetrics.chatMessageDeletedCounter.increment();

        // If the deleted message was pinned, drop the pin row and broadcast the
        // unpin so every client updates its banner.
        if (pinnedChatMessageRepository.findByRoomIdAndMessageId(roomId, resolvedId).isPresent()) {
            pinnedChatMessageRepository.deleteByRoomIdAndMessageId(roomId, resolvedId);
            Map<String, Object> unpinPayload = new LinkedHashMap<>();
            unpinPayload.put("messageId", resolvedId.toString());
            unpinPayload.put("roomId", roomId.toString());
            publishChatEvent("chat_message_unpinned", room, unpinPayload);
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("messageId", resolvedId.toString());
        return ResponseEntity.ok(body);
    }

    /** Resolve a client-supplied message identifier to a message. The client may pass the server UUID OR the client id it originally sent with; we try the UUID first, then the clientMessageId as given, then the part after the first {@code :}. A blank/unrecognised value resolves to empty instead of throwing. */
    private Optional<LiveKitChatMessage> resolveChatMessage(UUID roomId, String rawId) {
        if (rawId == null || rawId.isBlank()) return Optional.empty();
        String id = rawId.trim();
        try {
            // Any id that parses as a UUID ends here. If no message has that id, or it belongs to
            // another room, the result is empty and the clientMessageId lookups are never tried.
            return liveKitService.findChatMessage(UUID.fromString(id))
                    .filter(m -> roomId.equals(m.getRoomId()));
        } catch (IllegalArgumentException notAUuid) {
            // Fall through to the clientMessageId lookup.
        }
        Optional<LiveKitChatMessage> exact = liveKitService.findChatMessageByClientId(roomId, id);
        if (exact.isPresent()) return exact;
        // "<prefix>:<clientId>" — strip the prefix and retry.
        int colon = id.indexOf(':');
        // Retries only when the first colon has text on both sides. For example, "web:abc" retries
        // with "abc" and "a:b:c" retries with "b:c", while ":abc" and "abc:" resolve to empty.
        if (colon > 0 && colon < id.length() - 1) {
            return liveKitService.findChatMessageByClientId(roomId,
                    id.substring(colon + 1));
        }
        return Optional.empty();
    }

    /**
     * Clear the entire history of a GROUP room for everyone. Owner/admin only; the room's pins
     * are removed as well.
     */
    @DeleteMapping("/groups/{roomId}/history")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Clear all group chat history for everyone (owner/admin only)")
    public ResponseEntity<Object> clearGroupHistory(@PathVariable UUID roomId,
                                                    @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        // A room that exists but is not GROUP is reported as not found rather than forbidden.
        if (opt.isEmpty() || opt.get().getType() != LiveKitRoomType.GROUP) return ROOM_NOT_FOUND;
        LiveKitRoom room = opt.get();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        int cleared = liveKitService.clearRoomHistory(roomId);
        // Pins are removed only after history was cleared, and the event carries the count
        // returned by the service.
        pinnedChatMessageRepository.deleteByRoomId(roomId);
        // Tell every connected client that this group's history was cleared.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", roomId.toString());
        payload.put("clearedCount", cleared);
        publishChatEvent("chat_history_cleared", room, payload);
        return ResponseEntity.ok(Map.of("success", true, "clearedCount", cleared));
    }

}
