package com.eldanix.talks;

import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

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

/*
 * Talks threads: read state, the «Replies» feed — my threads across my chats,
 * newest reply on top — and the summary shown under each root in a chat.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: threads read state and «Replies»")
public class TalksThreadController {

    /**
     * Event name for the per-user push sent after a thread is read.
     */
    static final String THREAD_EVENT = "talks_thread_state";

    /** Most roots per summary request. */
    static final int MAX_ROOTS = 100;
    /** Largest «Replies» page. */
    static final int MAX_PAGE = 50;
    /**
     * Preview length, counted in code points, so an emoji counts as one.
     */
    static final int PREVIEW_CHARS = 200;

    private final LiveKitService liveKitService;
    private final TalksThreadService threads;
    private final TalksThreadReadRepository reads;
    private final LiveKitChatMessageRepository messages;
    private final TalksMyChats chats;
    private final TalksEventPublisher talksEvents;

    public TalksThreadController(LiveKitService liveKitService,
                                 TalksThreadService threads,
                                 TalksThreadReadRepository reads,
                                 LiveKitChatMessageRepository messages,
                                 TalksMyChats chats,
                                 TalksEventPublisher talksEvents) {
        this.liveKitService = liveKitService;
        this.threads = threads;
        this.reads = reads;
        this.messages = messages;
        this.chats = chats;
        this.talksEvents = talksEvents;
    }

    /**
     * Summary for a batch of roots: reply count, last reply, faces, my
     * subscription and my unread replies.
     */
    @GetMapping("/{roomId}/threads/summary")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Thread summary under each root: replies, last reply, faces, unread")
    public ResponseEntity<Object> summary(@PathVariable UUID roomId,
                                          @RequestParam(name = "rootIds", required = false) List<String> rootIds,
                                          @CurrentUser UserPrincipal currentUser) {
        // Room access is checked before any thread data is read. A missing room gives 404; a room
        // the caller cannot access gives 403.
        UUID me = currentUser.getId();
        ResponseEntity<Object> denied = checkRoom(me, roomId);
        if (denied != null) {
            return denied;
        }
        // Ids may come as repeated params, comma-separated, or both. Duplicates collapse, so the
        // cap applies to distinct ids.
        Set<UUID> ids = parseIds(rootIds);
        if (ids.size() > MAX_ROOTS) {
            return bad("Too many roots", "TOO_MANY_ROOTS");
        }
        // Only roots the service returns get an item. Requested ids absent from the map produce no
        // entry.
        Map<UUID, TalksThreadService.Thread> byRoot = threads.summary(me, roomId, ids);
        // Tails are asked only for roots that have a summary.
        Map<UUID, TalksThreadService.Tail> tails = threads.tails(roomId, byRoot.keySet());

        List<Map<String, Object>> items = new ArrayList<>();
        for (TalksThreadService.Thread t : byRoot.values()) {
            TalksThreadService.Tail tail = tails.get(t.rootId());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("rootId", t.rootId().toString());
            m.put("replyCount", t.replyCount());
            m.put("lastReplyAt", t.lastReplyAt());
            // A root without a tail still gets an item, with a null last reply and no faces.
            m.put("lastReplyId", tail != null ? tail.lastReplyId().toString() : null);
            m.put("faces", tail != null ? tail.faces().stream().map(UUID::toString).toList() : List.of());
            m.put("following", t.mine());
            m.put("unreadCount", t.unreadCount());
            items.add(m);
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    /**
     * Open a thread: read it up to the last reply, or up to a given reply.
     * The thread keeps its own read position.
     */
    @PostMapping("/{roomId}/threads/{rootId}/read")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Read a thread up to a reply (its own read position)")
    public ResponseEntity<Object> read(@PathVariable UUID roomId,
                                       @PathVariable UUID rootId,
                                       @RequestBody(required = false) Map<String, Object> body,
                                       @CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        ResponseEntity<Object> denied = checkRoom(me, roomId);
        if (denied != null) {
            return denied;
        }
        // A null here covers a root that does not exist in this room, so a root from another room
        // is 404 too.
        Date rootAt = threads.rootCreatedAt(roomId, rootId);
        if (rootAt == null) {
            return notFound("Thread not found", "THREAD_NOT_FOUND");
        }
        // With no body or no "upToMessageId", the thread is read up to its last reply.
        UUID upTo = TalksChatStateController.parseUuid(body != null ? body.get("upToMessageId") : null);
        Date upToAt;
        if (upTo != null) {
            // The reply is looked up under this root, so an id from another thread gives 404.
            upToAt = threads.replyCreatedAt(rootId, upTo);
            if (upToAt == null) {
                return notFound("Message not found", "MESSAGE_NOT_FOUND");
            }
        } else {
            upToAt = threads.lastReplyAt(rootId);
            if (upToAt == null) {
                upToAt = rootAt; // no replies yet: the position is the root itself
            }
        }
        // The read position is stored before the unread count is queried, so the count reflects
        // it.
        threads.markRead(me, roomId, rootId, upToAt);

        // Re-query the thread for the unread count; with no summary for this root, it is 0.
        TalksThreadService.Thread t = threads.summary(me, roomId, List.of(rootId)).get(rootId);
        int unread = t != null ? t.unreadCount() : 0;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("roomId", roomId.toString());
        event.put("rootId", rootId.toString());
        event.put("unreadCount", unread);
        // Keyed by room and root, so repeated reads of one thread go to this user's coalesced push
        // for that key.
        talksEvents.toUserCoalesced(THREAD_EVENT, me, roomId, rootId.toString(), event, 2000L);
        return ResponseEntity.ok(Map.of(
                "rootId", rootId.toString(),
                "unreadCount", unread));
    }

    /**
     * «Replies» screen: all my threads across my chats, newest reply first.
     */
    @GetMapping("/replies")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "«Replies»: my threads across all my chats, newest reply first")
    public ResponseEntity<Object> replies(@RequestParam(name = "cursor", required = false) String cursor,
                                          @RequestParam(name = "limit", required = false, defaultValue = "20") int limit,
                                          @CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        // Clamped to 1..MAX_PAGE, e.g. 0 or -5 gives 1 and 500 gives 50.
        int size = Math.max(1, Math.min(MAX_PAGE, limit));
        // A bad or absent cursor decodes to null and starts from the first page.
        String[] c = decodeCursor(cursor);
        // Cannot throw: decodeCursor already checked that the first part parses as a long.
        Date afterAt = c != null ? new Date(Long.parseLong(c[0])) : null;
        UUID afterRoot = c != null ? TalksChatStateController.parseUuid(c[1]) : null;

        // One extra row is fetched so hasMore is known without a count query.
        List<TalksThreadService.Thread> got =
                threads.myThreadsPage(me, chats.roomIds(me), afterAt, afterRoot, size + 1);
        boolean hasMore = got.size() > size;
        // This is a view over got, holding at most size items.
        List<TalksThreadService.Thread> page = got.subList(0, Math.min(size, got.size()));

        // Tails per room, then root and last-reply messages in one lookup.
        Set<UUID> ids = new LinkedHashSet<>();
        // Tails are keyed by root id, so results from different rooms merge without clashes.
        Map<UUID, TalksThreadService.Tail> tails = new HashMap<>();
        Map<UUID, List<UUID>> rootsByRoom = new LinkedHashMap<>();
        for (TalksThreadService.Thread t : page) {
            ids.add(t.rootId());
            rootsByRoom.computeIfAbsent(t.roomId(), k -> new ArrayList<>()).add(t.rootId());
        }
        // Threads are grouped so tails are fetched once per room, not once per thread.
        rootsByRoom.forEach((roomId, roots) -> tails.putAll(threads.tails(roomId, roots)));
        // Root ids and last-reply ids go into one set, so a single findAllById loads both.
        tails.values().forEach(tail -> ids.add(tail.lastReplyId()));
        Map<UUID, LiveKitChatMessage> byId = new HashMap<>();
        // Ids with no stored message are absent here and become a null root or lastReply.
        messages.findAllById(ids).forEach(m -> byId.put(m.getId(), m));

        List<Map<String, Object>> items = new ArrayList<>();
        for (TalksThreadService.Thread t : page) {
            TalksThreadService.Tail tail = tails.get(t.rootId());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("roomId", t.roomId().toString());
            m.put("rootId", t.rootId().toString());
            m.put("root", messageDto(byId.get(t.rootId())));
            m.put("lastReply", tail != null ? messageDto(byId.get(tail.lastReplyId())) : null);
            m.put("faces", tail != null ? tail.faces().stream().map(UUID::toString).toList() : List.of());
            m.put("replyCount", t.replyCount());
            m.put("lastReplyAt", t.lastReplyAt());
            m.put("unreadCount", t.unreadCount());
            items.add(m);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("hasMore", hasMore);
        // The cursor is the last item of this page, as (lastReplyAt, rootId). It is null when
        // there is no further page.
        out.put("nextCursor", hasMore && !page.isEmpty() ? encodeCursor(page.get(page.size() - 1)) : null);
        return ResponseEntity.ok(out);
    }

    /** Badge for the «Replies» tab: unread threads + unread replies. */
    @GetMapping("/replies/unread")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "«Replies» badge: unread threads and replies")
    public ResponseEntity<Object> repliesUnread(@CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        // u[0] is unread threads and u[1] is unread replies.
        int[] u = threads.myUnread(me, chats.roomIds(me));
        return ResponseEntity.ok(Map.of("unreadThreads", u[0], "unreadReplies", u[1]));
    }

    /** Compact message shape for the «Replies» tiles; body is a short preview. */
    static Map<String, Object> messageDto(LiveKitChatMessage m) {
        if (m == null) {
            return null;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", m.getId().toString());
        d.put("roomId", m.getRoomId() != null ? m.getRoomId().toString() : null);
        d.put("senderId", m.getSenderId() != null ? m.getSenderId().toString() : null);
        d.put("senderName", m.getSenderName());
        d.put("messageType", m.getMessageType());
        // Deleted messages keep their metadata but never expose text.
        d.put("message", m.isDeleted() ? null : preview(m.getMessage()));
        d.put("replyToId", m.getReplyToId() != null ? m.getReplyToId().toString() : null);
        // A stored attachment value of two characters or fewer counts as no attachments.
        d.put("hasAttachments", m.getAttachmentIds() != null && m.getAttachmentIds().length() > 2);
        d.put("edited", m.isEdited());
        d.put("deleted", m.isDeleted());
        d.put("createdAt", m.getCreatedAt());
        return d;
    }

    static String preview(String text) {
        if (text == null) return null;
        // Whitespace runs, newlines included, become one space so the preview is a single line.
        String one = text.replaceAll("\\s+", " ").strip();
        if (one.codePointCount(0, one.length()) <= PREVIEW_CHARS) return one;
        // The cut is by code points so a surrogate pair is never split. E.g. 250 code points
        // become the first 200 plus "…".
        return one.substring(0, one.offsetByCodePoints(0, PREVIEW_CHARS)) + "…";
    }

    // ---- cursor: url-safe base64("lastReplyAtMillis|rootId") --------------------

    static String encodeCursor(TalksThreadService.Thread t) {
        // A thread with no last reply encodes as 0.
        long at = t.lastReplyAt() != null ? t.lastReplyAt().getTime() : 0L;
        // E.g. "0|" followed by the root id, when lastReplyAt is null.
        String raw = at + "|" + t.rootId();
        // URL-safe and unpadded, so the cursor fits a query parameter.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    static String[] decodeCursor(String cursor) {
        if (cursor == null || cursor.isBlank()) {
            return null;
        }
        try {
            String raw = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            // Limit 2: everything after the first "|" stays in the second part.
            String[] parts = raw.split("\\|", 2);
            if (parts.length != 2) return null;
            // Only validates. A NumberFormatException, like a bad Base64 input, is an
            // IllegalArgumentException and yields null.
            Long.parseLong(parts[0]);
            return parts;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- helpers ---------------------------------------------------------------

    private Set<UUID> parseIds(List<String> raw) {
        // Keeps request order and drops duplicate ids.
        Set<UUID> ids = new LinkedHashSet<>();
        if (raw == null) {
            return ids;
        }
        for (String r : raw) {
            // Each value may hold several comma-separated ids; unparsable parts are skipped.
            for (String part : r.split(",")) {
                UUID id = TalksChatStateController.parseUuid(part);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** null = access granted. */
    private ResponseEntity<Object> checkRoom(UUID me, UUID roomId) {
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        if (room.isEmpty()) {
            return notFound("Room not found", "ROOM_NOT_FOUND");
        }
        if (!liveKitService.canAccessRoom(me, room.get())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
        }
        return null;
    }

    private static ResponseEntity<Object> notFound(String message, String code) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, message, code));
    }

    private static ResponseEntity<Object> bad(String message, String code) {
        return ResponseEntity.badRequest().body(new ApiErrorResponse(false, message, code));
    }
}
