package com.eldanix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.channels.ChannelRoomRepository;
import com.eldanix.device.ClientKind;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.livekit.LiveKitSseFanoutService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.JoinRequestStatus;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.MessageReaction;
import com.eldanix.model.User;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.MessageReactionRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
@Profile("!desktop")
public class LiveKitService {

    private final LiveKitRoomRepository roomRepository;
    private final LiveKitChatMessageRepository chatMessageRepository;
    private final MessageReactionRepository messageReactionRepository;
    private final LoggingService loggingService;
    private final LiveKitSseFanoutService liveKitSseFanoutService;
    private final LiveKitEventBus eventBus;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Optional: when the channel repository isn't wired, no room is a channel and the
     * broadcast guards no-op.
     */
    @Autowired(required = false) private ChannelRoomRepository channelRoomRepository;

    /**
     * True when the room is a broadcast channel AND {@code userId} is a reader under the
     * strict broadcast rule — everyone except OWNER/ADMIN.
     */
    public boolean isChannelReader(UUID roomId, UUID userId) {
        if (roomId == null || channelRoomRepository == null) return false;
        boolean broadcast = channelRoomRepository.findById(roomId)
                .map(c -> c.isBroadcast())
                .orElse(false);
        if (!broadcast) return false;
        if (userId == null) return true; // guest reader
        // Only OWNER/ADMIN author a broadcast channel; any other role, or no membership, reads.
        return groupMemberRole(userId, roomId)
                .map(r -> r != GroupMemberRole.OWNER && r != GroupMemberRole.ADMIN)
                .orElse(true);
    }

    @Transactional
    public LiveKitChatMessage saveMessage(UUID roomId, UUID senderId, String senderName, String message, String messageType, UUID replyToId) {
        return saveMessage(roomId, senderId, senderName, message, messageType, replyToId, null, null);
    }

    /**
     * saveMessage with optional reply, mentions, and attachments support.
     * mentions/attachmentIds are serialized to JSON arrays for storage.
     */
    @Transactional
    public LiveKitChatMessage saveMessage(UUID roomId, UUID senderId, String senderName, String message, String messageType, UUID replyToId,
                                          List<UUID> mentions, List<UUID> attachmentIds) {
        return saveMessage(roomId, senderId, senderName, message, messageType, replyToId, mentions, attachmentIds, null);
    }

    /**
     * Idempotent save: when {@code clientMessageId} is supplied and another message with the same
     * (roomId, clientMessageId) already exists, that row is returned instead of creating a new one.
     */
    @Transactional
    public LiveKitChatMessage saveMessage(UUID roomId, UUID senderId, String senderName, String message, String messageType, UUID replyToId,
                                          List<UUID> mentions, List<UUID> attachmentIds, String clientMessageId) {
        String normCid = normalizeClientMessageId(clientMessageId);
        if (normCid != null) {
            LiveKitChatMessage prior = chatMessageRepository.findFirstByRoomIdAndClientMessageId(roomId, normCid).orElse(null);
            if (prior != null) return prior;
        }
        LiveKitChatMessage msg = LiveKitChatMessage.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .senderId(senderId)
                .senderName(senderName)
                .message(message)
                .messageType(messageType != null ? messageType : "MESSAGE")
                .replyToId(replyToId)
                .clientMessageId(normCid)
                .mentions(serializeUuidList(mentions))
                .attachmentIds(serializeUuidList(attachmentIds))
                .clientKind(senderClientKind(senderId))
                .createdAt(new Date())
                .build();
        return chatMessageRepository.save(msg);
    }

    public LiveKitChatMessage saveChatMessage(LiveKitChatMessage message) {
        return chatMessageRepository.save(message);
    }

    /**
     * saveCallChatMessage with optional attachments support for in-call chat.
     */
    @Transactional
    public LiveKitChatMessage saveCallChatMessage(UUID roomId, UUID callSessionId, UUID senderId, String senderName, String message, String messageType,
                                                  UUID replyToId, List<UUID> attachmentIds) {
        return saveCallChatMessage(roomId, callSessionId, senderId, senderName, message, messageType, replyToId, attachmentIds, null, null);
    }

    /**
     * Idempotent variant — see {@link #saveMessage(UUID, UUID, String, String, String, UUID, List, List, String)}.
     */
    @Transactional
    public LiveKitChatMessage saveCallChatMessage(UUID roomId, UUID callSessionId, UUID senderId, String senderName, String message, String messageType,
                                                  UUID replyToId, List<UUID> attachmentIds, String clientMessageId, List<UUID> mentions) {
        String normCid = normalizeClientMessageId(clientMessageId);
        if (normCid != null) {
            LiveKitChatMessage prior = chatMessageRepository.findFirstByRoomIdAndClientMessageId(roomId, normCid).orElse(null);
            if (prior != null) return prior;
        }
        LiveKitChatMessage msg = LiveKitChatMessage.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .callSessionId(callSessionId)
                .senderId(senderId)
                .senderName(senderName)
                .message(message)
                .messageType(messageType != null ? messageType : "MESSAGE")
                .replyToId(replyToId)
                .clientMessageId(normCid)
                .attachmentIds(serializeUuidList(attachmentIds))
                .mentions(serializeUuidList(mentions))
                .clientKind(senderClientKind(senderId))
                .createdAt(new Date())
                .build();
        return chatMessageRepository.save(msg);
    }

    /**
     * ClientKind stored with a real-user send. Also notes the sender's activity once the
     * transaction commits. Returns null when the lookup fails, when no kind is known, or
     * when the sender hides their device.
     */
    private String senderClientKind(UUID senderId) {
        ClientKind kind;
        try {
            kind = ClientKind.ofCurrentRequestBy(senderId);
        } catch (RuntimeException e) {
            return null; // a failing kind lookup must never fail the write
        }
        if (kind == null) return null;
        noteActivityAfterCommit(senderId, kind);
        return deviceHidden(senderId) ? null : kind.getApiValue();
    }

    /**
     * Runs noteActivity after the surrounding transaction commits, so presence never reflects
     * a message that was rolled back; outside any transaction it runs immediately.
     */
    private void noteActivityAfterCommit(final UUID userId, final ClientKind kind) {
        if (eventBus == null) return;
        final Runnable note = () -> {
            try {
                eventBus.noteActivity(userId, kind);
            } catch (RuntimeException e) {
                loggingService.logInfo("[presence] noteActivity skipped: " + e.getMessage());
            }
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override public void afterCommit() { note.run(); }
            });
        } else {
            note.run();
        }
    }

    /** Trim, blank → null, cap to 128 characters. */
    private String normalizeClientMessageId(String clientMessageId) {
        if (clientMessageId == null) return null;
        String trimmed = clientMessageId.trim();
        if (trimmed.isEmpty()) return null;
        return trimmed.length() <= 128 ? trimmed : trimmed.substring(0, 128);
    }

    /**
     * Persists an in-call chat message from an accepted join request of a group with a live
     * call, then fans out a {@code chat_message} SSE frame when the room has a workspace.
     */
    @Transactional
    public Map<String, Object> saveGuestCallChatMessage(String slug, UUID requestId, UUID sessionId, String message, String clientMessageId) {
        ChannelJoinRequest req = readJoinRequestStatus(slug, requestId, sessionId);
        if (req.getStatus() != JoinRequestStatus.ACCEPTED) throw new RuntimeException("REQUEST_NOT_FOUND");
        Optional<LiveKitRoom> groupOpt = findRoomById(req.getRoomId());
        if (groupOpt.isEmpty()) throw new RuntimeException("GROUP_NOT_FOUND");
        LiveKitRoom room = groupOpt.get();
        if (room.getType() != LiveKitRoomType.GROUP) throw new RuntimeException("GROUP_INACTIVE");
        UUID callSessionId = room.getActiveCallSessionId();
        // No live call → reject instead of persisting a post-call message.
        if (callSessionId == null) throw new RuntimeException("GROUP_INACTIVE");

        // A request linked to a real account is authored as that user; a genuine guest
        // is tagged by the request id as guest id.
        final UUID authorUserId = req.getRequesterUserId();
        final UUID senderId;
        final UUID guestId;
        final String displayName;
        final String senderAvatar;
        if (authorUserId != null) {
            User u = userRepository.findById(authorUserId).orElse(null);
            senderId = authorUserId;
            guestId = null;
            displayName = (u != null && u.getName() != null) ? u.getName() : sanitizeGuestName(req.getDisplayName());
            senderAvatar = UserAvatarUrl.of(u);
        } else {
            senderId = null; // no real account
            guestId = requestId;
            displayName = sanitizeGuestName(req.getDisplayName());
            senderAvatar = null;
        }

        LiveKitChatMessage msg = saveCallChatMessage(room.getId(), callSessionId, senderId, displayName, message, "MESSAGE", null, List.of(), clientMessageId, null);
        msg.setGuestId(guestId);
        msg = chatMessageRepository.save(msg);

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", msg.getId().toString());
        dto.put("roomId", msg.getRoomId().toString());
        dto.put("callSessionId", callSessionId.toString());
        dto.put("senderId", senderId != null ? senderId.toString() : null);
        dto.put("guestId", guestId != null ? guestId.toString() : null);
        dto.put("senderName", displayName);
        dto.put("senderAvatar", senderAvatar);
        dto.put("message", msg.getMessage());
        dto.put("messageType", msg.getMessageType());
        dto.put("clientMessageId", msg.getClientMessageId());
        dto.put("createdAt", msg.getCreatedAt());

        if (room.getWorkspaceId() != null) {
            liveKitSseFanoutService.publish(new LiveKitEventBus.Event(
                    "chat_message", room.getWorkspaceId(), room.getId(), dto));
        }
        return dto;
    }

    /**
     * Normalizes a guest-typed display name. Strips control and bidi/format characters
     * (CR/LF, bidi overrides, ZWSP/BOM) so the value can't reorder text or inject multi-line
     * content; caps length to 80; and falls back to "Guest" when the result is blank.
     */
    private String sanitizeGuestName(String raw) {
        if (raw == null || raw.isBlank()) return "Guest";
        String cleaned = raw.replaceAll("[\\p{Cntrl}\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]", "").trim();
        if (cleaned.isBlank()) return "Guest";
        return cleaned.length() <= 80 ? cleaned : cleaned.substring(0, 80);
    }

    private String serializeUuidList(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) return null;
        try {
            List<String> strings = new ArrayList<>(ids.size());
            for (UUID id : ids) if (id != null) strings.add(id.toString());
            return objectMapper.writeValueAsString(strings);
        } catch (Exception e) {
            return null;   // Safe-by-default: caller doesn't get exception noise on serialize failure.
        }
    }

    public List<UUID> parseUuidList(String json) {
        if (json == null || json.isBlank()) return List.of();
        try {
            List<String> raw = objectMapper.readValue(json, new TypeReference<List<String>>() {});
            List<UUID> out = new ArrayList<>(raw.size());
            for (String s : raw) {
                if (s == null) continue;
                try { out.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    public Optional<LiveKitChatMessage> findChatMessage(UUID messageId) {
        if (messageId == null) return Optional.empty();
        return chatMessageRepository.findById(messageId);
    }

    /**
     * Looks up a message in a room by its client message id.
     */
    public Optional<LiveKitChatMessage> findChatMessageByClientId(UUID roomId, String clientId) {
        if (roomId == null || clientId == null || clientId.isBlank()) return Optional.empty();
        return chatMessageRepository.findFirstByRoomIdAndClientMessageId(roomId, clientId);
    }

    public List<LiveKitChatMessage> getChatHistory(UUID roomId, int limit) {
        if (limit > 0) {
            List<LiveKitChatMessage> latest = new ArrayList<>(chatMessageRepository
                    .findByRoomIdAndDeletedFalseOrderByCreatedAtDesc(roomId, PageRequest.of(0, limit)));
            Collections.reverse(latest);
            return latest;
        }
        return chatMessageRepository.findByRoomIdAndDeletedFalseOrderByCreatedAtAsc(roomId);
    }

    /**
     * Persistent transcript, kept apart from in-call chat.
     */
    public List<LiveKitChatMessage> getPersistentChatHistory(UUID roomId, int limit) {
        if (limit > 0) {
            List<LiveKitChatMessage> latest = new ArrayList<>(chatMessageRepository
                    .findPersistentByRoomIdDesc(roomId, PageRequest.of(0, limit)));
            Collections.reverse(latest);
            return latest;
        }
        return chatMessageRepository.findPersistentByRoomId(roomId);
    }

    /**
     * Older persistent messages strictly before a cursor (keyset).
     * Returned in ascending order (oldest -> newest) for easy UI prepending.
     */
    public List<LiveKitChatMessage> getPersistentChatHistoryBefore(UUID roomId, Date before, int limit) {
        int n = Math.max(1, limit);
        List<LiveKitChatMessage> older = new ArrayList<>(chatMessageRepository
                .findPersistentByRoomIdBeforeDesc(roomId, before, PageRequest.of(0, n)));
        Collections.reverse(older);
        return older;
    }

    /**
     * Messages of the thread rooted at {@code rootId}.
     */
    public List<LiveKitChatMessage> getThreadMessages(UUID rootId) {
        return chatMessageRepository.findThreadByRootId(rootId);
    }

    /**
     * Replies to any of the given roots.
     */
    public List<LiveKitChatMessage> getRepliesForRoots(Collection<UUID> rootIds) {
        if (rootIds == null || rootIds.isEmpty()) return List.of();
        return chatMessageRepository.findRepliesByRootIds(rootIds);
    }

    // ─── Mentions inbox ──────────────────────────────────────────────────────

    /** IDs of the workspace's non-deleted rooms the caller can access. */
    public List<UUID> accessibleRoomIds(UUID userId, UUID workspaceId) {
        return roomRepository.findByWorkspaceIdAndDeletedFalse(workspaceId).stream()
                .filter(r -> canAccessRoom(userId, r))
                .map(LiveKitRoom::getId)
                .toList();
    }

    /**
     * Returns up to {@code limit} (at most 200) messages in the given rooms that mention
     * {@code userId}, optionally before the {@code before} cursor. Candidates from SQL are
     * re-verified by a strict UUID match on the parsed mentions list.
     */
    public List<LiveKitChatMessage> getMentionsForUser(Collection<UUID> roomIds, UUID userId, Date before, int limit) {
        if (roomIds.isEmpty()) return List.of();
        int n = Math.max(1, Math.min(limit, 200));
        Pageable page = PageRequest.of(0, n);
        List<LiveKitChatMessage> candidates = before == null
                ? chatMessageRepository.findMentionsForUser(roomIds, userId.toString(), page)
                : chatMessageRepository.findMentionsForUserBefore(roomIds, userId.toString(), before, page);
        return candidates.stream()
                .filter(m -> parseUuidList(m.getMentions()).contains(userId))
                .toList();
    }

    /** Per-room mention totals for the caller. */
    public Map<UUID, Long> countMentionsForUserByRoom(Collection<UUID> roomIds, UUID userId) {
        if (roomIds.isEmpty()) return Map.of();
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Object[] row : chatMessageRepository.countMentionsForUserByRoom(roomIds, userId.toString())) {
            out.put((UUID) row[0], ((Number) row[1]).longValue());
        }
        return out;
    }

    /**
     * Per-room count of the caller's unread mentions.
     */
    public Map<UUID, Long> countUnreadMentionsForUserByRoom(Collection<UUID> roomIds, UUID userId) {
        if (roomIds.isEmpty()) return Map.of();
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Object[] row : chatMessageRepository.countUnreadMentionsForUserByRoom(
                roomIds, userId.toString(), userId)) {
            out.put((UUID) row[0], ((Number) row[1]).longValue());
        }
        return out;
    }

    /** In-call chat message counts keyed by call session. */
    public Map<UUID, Long> countMessagesByCallSessions(Collection<UUID> sessionIds) {
        if (sessionIds.isEmpty()) return Map.of();
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Object[] row : chatMessageRepository.countByCallSessionIds(sessionIds)) {
            out.put((UUID) row[0], ((Number) row[1]).longValue());
        }
        return out;
    }

    // ─── Call-scoped chat ───

    public List<LiveKitChatMessage> getCallChatHistory(UUID roomId, int limit) {
        if (limit > 0) {
            List<LiveKitChatMessage> latest = new ArrayList<>(chatMessageRepository
                    .findCallChatByRoomIdDesc(roomId, PageRequest.of(0, limit)));
            Collections.reverse(latest);
            return latest;
        }
        return chatMessageRepository.findCallChatByRoomId(roomId);
    }

    @Transactional
    public boolean deleteMessage(UUID messageId, UUID userId, boolean isModerator) {
        return chatMessageRepository.findById(messageId).map(msg -> {
            boolean isAuthor = msg.getSenderId() != null && msg.getSenderId().equals(userId);
            if (!isAuthor && !isModerator) return false;
            msg.setDeleted(true);
            chatMessageRepository.save(msg);
            return true;
        }).orElse(false);
    }

    /**
     * Soft-deletes the room's messages and returns how many were affected. Authorization is
     * the caller's job.
     */
    @Transactional
    public int clearRoomHistory(UUID roomId) {
        return chatMessageRepository.softDeleteAllByRoomId(roomId);
    }

    @Transactional
    public boolean editMessage(UUID messageId, UUID userId, String newText) {
        return editMessage(messageId, userId, newText, null, null);
    }

    /**
     * Edit a chat message owned by {@code userId}. When {@code mentions} or
     * {@code attachmentIds} are non-null, the stored column is replaced with their
     * serialized JSON form — null leaves the existing value untouched so partial
     * patches (text-only) keep prior mentions / attachments intact. Set the
     * {@code edited} flag in either case.
     */
    @Transactional
    public boolean editMessage(UUID messageId, UUID userId, String newText, List<UUID> mentions, List<UUID> attachmentIds) {
        return chatMessageRepository.findById(messageId).map(msg -> {
            if (msg.getSenderId() == null || !msg.getSenderId().equals(userId)) return false;
            // Broadcast channel readers can't edit their top-level posts; replies stay editable.
            if (msg.getReplyToId() == null && isChannelReader(msg.getRoomId(), userId)) return false;
            if (newText != null) msg.setMessage(newText);
            if (mentions != null) msg.setMentions(serializeUuidList(mentions));
            if (attachmentIds != null) msg.setAttachmentIds(serializeUuidList(attachmentIds));
            msg.setEdited(true);
            chatMessageRepository.save(msg);
            return true;
        }).orElse(false);
    }

    // ─── Reactions — toggle semantics: same user × same message × same emoji = remove ──
    public enum ReactionToggleAction { ADDED, REMOVED, REPLACED, LIMIT_REACHED, NOOP }

    /**
     * Result of a reaction write. {@code removedEmojis} lists the emojis cleared from the
     * caller's reactions on this message (empty for a pure ADD). {@code addedEmoji} is the emoji
     * now present from this caller (null when the outcome is REMOVED / NOOP / LIMIT_REACHED).
     */
    public record ReactionToggleResult(ReactionToggleAction action, List<String> removedEmojis, String addedEmoji) {}

    /**
     * Toggle a caller's reaction:
     *   • Same user × same message × same emoji exists → REMOVED
     *   • Otherwise → clear every prior emoji this caller had on this message, then ADD the new one.
     *                 Returns REPLACED when there was an existing different emoji, ADDED when none.
     * A message may carry at most 5 distinct emojis; beyond that the result is LIMIT_REACHED.
     */
    @Transactional
    public ReactionToggleResult toggleReaction(UUID messageId, UUID userId, String emoji) {
        if (messageId == null || userId == null || emoji == null || emoji.isBlank()) {
            return new ReactionToggleResult(ReactionToggleAction.NOOP, List.of(), null);
        }
        // Target must exist and not be deleted.
        if (chatMessageRepository.findById(messageId)
                .map(LiveKitChatMessage::isDeleted).orElse(true)) {
            return new ReactionToggleResult(ReactionToggleAction.NOOP, List.of(), null);
        }
        String trimmed = emoji.trim();
        List<MessageReaction> mine = messageReactionRepository.findByMessageIdAndUserId(messageId, userId);
        // Caller already reacted with this emoji → remove it.
        List<MessageReaction> sameEmoji = mine.stream()
                .filter(r -> trimmed.equals(r.getEmoji()))
                .collect(Collectors.toList());
        if (!sameEmoji.isEmpty()) {
            messageReactionRepository.deleteAll(sameEmoji);
            return new ReactionToggleResult(ReactionToggleAction.REMOVED, List.of(trimmed), null);
        }
        // LIMIT_REACHED guard: at most 5 distinct emojis per message.
        {
            List<MessageReaction> all = messageReactionRepository.findByMessageIdOrderByCreatedAtAsc(messageId);
            Set<String> distinct = all.stream().map(MessageReaction::getEmoji)
                    .collect(Collectors.toSet());
            if (!distinct.contains(trimmed)) {
                // Project the state after this call: the caller's emojis that no one else uses are
                // freed (their reactions are cleared below), and the new emoji is added.
                Set<String> mineEmojis = mine.stream().map(MessageReaction::getEmoji)
                        .collect(Collectors.toSet());
                Set<String> freedEmojis = mineEmojis.stream()
                        .filter(e -> all.stream().noneMatch(r -> e.equals(r.getEmoji()) && !userId.equals(r.getUserId())))
                        .collect(Collectors.toSet());
                long prospectiveTotal = distinct.stream()
                        .filter(e -> !freedEmojis.contains(e))
                        .count() + 1L;
                if (prospectiveTotal > 5L) {
                    return new ReactionToggleResult(ReactionToggleAction.LIMIT_REACHED, List.of(), null);
                }
            }
        }
        // Different emoji or no existing reaction from this caller — clear their reactions, then add.
        List<String> removed = mine.stream().map(MessageReaction::getEmoji).distinct().collect(Collectors.toList());
        boolean isReplace = !mine.isEmpty();
        messageReactionRepository.deleteAll(mine);
        MessageReaction row = MessageReaction.builder()
                .id(UUID.randomUUID())
                .messageId(messageId)
                .userId(userId)
                .emoji(trimmed)
                .createdAt(new Date())
                .build();
        try {
            messageReactionRepository.save(row);
        } catch (DataIntegrityViolationException e) {
            // A concurrent write already stored this reaction — treat as success.
        }
        return new ReactionToggleResult(
            isReplace ? ReactionToggleAction.REPLACED : ReactionToggleAction.ADDED,
            removed, trimmed);
    }

    /**
     * Explicit removal of one specific reaction of the caller.
     */
    @Transactional
    public boolean removeReaction(UUID messageId, UUID userId, String emoji) {
        if (messageId == null || userId == null || emoji == null || emoji.isBlank()) return false;
        Optional<MessageReaction> existing = messageReactionRepository
                .findByMessageIdAndUserIdAndEmoji(messageId, userId, emoji.trim());
        if (existing.isEmpty()) return false;
        messageReactionRepository.delete(existing.get());
        return true;
    }

    public List<MessageReaction> getReactionsForMessage(UUID messageId) {
        if (messageId == null) return List.of();
        return messageReactionRepository.findByMessageIdOrderByCreatedAtAsc(messageId);
    }

    /**
     * Batched reaction lookup for several messages.
     */
    public List<MessageReaction> getReactionsForMessages(List<UUID> messageIds) {
        if (messageIds == null || messageIds.isEmpty()) return List.of();
        return messageReactionRepository.findByMessageIdIn(messageIds);
    }

    public LiveKitRoom findOrCreateDm(UUID me, UUID target) {
        return findOrCreateDm(me, target, null);
    }
}
