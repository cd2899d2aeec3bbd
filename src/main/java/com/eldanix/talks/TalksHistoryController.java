/*
 * Serves read-only history windows of a chat room over HTTP, and pages through the replies of one
 * thread. Each request passes the same gate: LiveKit must be configured, the room must exist and
 * not be deleted, and the caller must have access. Positions come from TalksHistoryService as
 * (created_at, id) pairs, oldest first, each page one row longer than asked. The endpoints trim
 * that extra row to set the hasMore flags, then body loads the message rows and renders them in
 * page order. Cursors in every response are encoded from the first and last positions of the page.
 */
package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.controller.LiveKitController;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.talks.TalksHistoryService.Pos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Historical windows of a chat.
 *
 * <p>Fetches a <b>window</b> around an arbitrary point of history — {@code GET .../messages?around=}
 * (or {@code ?date=}), or a page before/after a cursor. A <b>thread page walker</b> is here too:
 * a thread is paged independently of the top-level feed.
 *
 * <p>Access: behind {@code isAuthenticated()}, room access gated by
 * {@link LiveKitService#canAccessRoom}.
 *
 * <p>Every message is rendered through {@code LiveKitController.talksMessageDtos}.
 *
 * <p>The cursor is an opaque {@code base64(ISO(created_at)|id)} taken from the resolved row.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: history window")
public class TalksHistoryController {

    static final int DEFAULT_LIMIT = 50;
    /**
     * Upper bound for any requested page size; both endpoints clamp limit into 1..MAX_LIMIT.
     */
    static final int MAX_LIMIT = 100;

    private final LiveKitService liveKitService;
    private final LiveKitController liveKitController;
    private final LiveKitChatMessageRepository messages;
    private final TalksHistoryService history;
    private final ExternalConfig config;

    public TalksHistoryController(LiveKitService liveKitService,
                                  LiveKitController liveKitController,
                                  LiveKitChatMessageRepository messages,
                                  TalksHistoryService history,
                                  ExternalConfig config) {
        this.liveKitService = liveKitService;
        this.liveKitController = liveKitController;
        this.messages = messages;
        this.history = history;
        this.config = config;
    }

    @GetMapping("/{roomId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "A window of the chat: around a message or a date, or a page before/after")
    public ResponseEntity<Object> window(@PathVariable UUID roomId,
                                         @RequestParam(value = "around", required = false) String around,
                                         @RequestParam(value = "before", required = false) String before,
                                         @RequestParam(value = "after", required = false) String after,
                                         @RequestParam(value = "date", required = false) String date,
                                         @RequestParam(value = "limit", defaultValue = "50") int limit,
                                         @CurrentUser UserPrincipal currentUser) {
        // Answers 503 before any room lookup, so an unconfigured server never touches the database
        // here.
        if (!config.isLivekitConfigured()) return disabled();
        ResponseEntity<Object> denied = checkRoom(roomId, currentUser.getId());
        if (denied != null) return denied;

        // Clamps the size, so a limit of 0 or -5 becomes 1 and a limit of 500 becomes 100.
        int n = Math.max(1, Math.min(limit, MAX_LIMIT));
        // Counts how many positioning parameters were supplied. Zero is allowed and yields the
        // newest page; two or more are rejected.
        int given = (around != null ? 1 : 0) + (before != null ? 1 : 0)
                + (after != null ? 1 : 0) + (date != null ? 1 : 0);
        if (given > 1) return error(HttpStatus.BAD_REQUEST, "One of around/before/after/date", "BAD_WINDOW");

        List<Pos> page;
        boolean hasBefore, hasAfter;
        UUID anchorId = null, threadRootId = null;

        if (before != null || after != null) {
            // a page next to a cursor
            Pos cursor = TalksHistoryService.decode(before != null ? before : after);
            // A cursor that fails to decode gives null, which is answered here with 400 rather
            // than an empty page.
            if (cursor == null) return error(HttpStatus.BAD_REQUEST, "Bad cursor", "BAD_CURSOR");
            if (before != null) {
                page = history.feedBefore(roomId, cursor, n);
                // feedBefore returns up to n+1 rows oldest first, so an extra row is the oldest
                // one and is dropped from the front. hasAfter is set to true without a query
                // because this page was reached from a cursor.
                hasBefore = page.size() > n;
                if (hasBefore) page = page.subList(1, page.size());
                hasAfter = true;
            } else {
                page = history.feedAfter(roomId, cursor, n);
                // In the forward direction the extra row is the newest one, so the page keeps the
                // first n.
                hasAfter = page.size() > n;
                if (hasAfter) page = page.subList(0, n);
                hasBefore = true;
            }
        } else {
            Pos center = null;
            if (around != null) {
                // If the id does not parse, msgId is null and the anchor lookup is skipped, so the
                // request ends in the 404 below.
                UUID msgId = TalksChatStateController.parseUuid(around);
                TalksHistoryService.Anchor a = msgId != null ? history.anchor(msgId) : null;
                // call messages and deleted ones are not part of this window
                if (a == null || !roomId.equals(a.roomId()) || a.inCall() || a.deleted()) {
                    return error(HttpStatus.NOT_FOUND, "Message not found", "MESSAGE_NOT_FOUND");
                }
                // Replies are excluded from the feed query, so the window centers on the root.
                // threadRootId tells the client which thread holds the requested message.
                if (a.replyToId() != null) {
                    // a reply is not in the top-level feed — the window centers on its thread root
                    threadRootId = a.replyToId();
                    TalksHistoryService.Anchor root = history.anchor(a.replyToId());
                    if (root == null || !roomId.equals(root.roomId()) || root.deleted()) {
                        return error(HttpStatus.NOT_FOUND, "Message not found", "MESSAGE_NOT_FOUND");
                    }
                    center = root.pos();
                } else {
                    center = a.pos();
                }
            } else if (date != null) {
                Timestamp at = parseDate(date);
                if (at == null) return error(HttpStatus.BAD_REQUEST, "Bad date", "BAD_DATE");
                // Gives the first feed message at or after the moment, or the newest message when
                // the moment is past the end. It gives null only when the feed is empty.
                center = history.feedAtDate(roomId, at);
            }

            // Reached with no positioning parameter, or when a date resolved to null on an empty
            // feed. An around request never gets here with a null center, because it returns 404
            // first.
            if (center == null) {
                // no (resolved) anchor: the window is the tail — newest page
                page = history.feedBefore(roomId, null, n);
                hasBefore = page.size() > n;
                if (hasBefore) page = page.subList(1, page.size());
                hasAfter = false;
            } else {
                anchorId = center.id();
                // Half the window, rounded down, goes above the anchor. The anchor and everything
                // newer fill the rest.
                int up = n / 2;
                List<Pos> older = history.feedBefore(roomId, center, up);   // ..., center-1
                hasBefore = older.size() > up;
                // Keeps the newest up rows, the ones adjacent to the anchor. With up = 0 (n = 1)
                // this yields an empty list.
                if (hasBefore) older = older.subList(older.size() - up, older.size());
                // Unused room above flows downward. With n = 50, up = 25: if only 10 older
                // messages exist, older has 10 rows and hasBefore is false. Then down = 40, and
                // feedFrom fetches up to 41 rows starting at the anchor itself.
                int down = n - older.size();                               // center, center+1, ...
                List<Pos> newer = history.feedFrom(roomId, center, down);
                hasAfter = newer.size() > down;
                if (hasAfter) newer = newer.subList(0, down);
                page = new ArrayList<>(older);
                page.addAll(newer);
            }
        }

        // Sent alongside the window so the client can tell whether the page already reaches the
        // newest top-level message.
        Pos latest = history.latest(roomId);
        Map<String, Object> out = body(page, true, currentUser.getId());
        // An empty page never reports more on either side, whatever the cursor logic concluded.
        out.put("hasMoreBefore", hasBefore && !page.isEmpty());
        out.put("hasMoreAfter", hasAfter && !page.isEmpty());
        out.put("anchorMessageId", anchorId != null ? anchorId.toString() : null);
        out.put("threadRootId", threadRootId != null ? threadRootId.toString() : null);
        out.put("latestMessageId", latest != null ? latest.id().toString() : null);
        return ResponseEntity.ok(out);
    }

    @GetMapping("/{roomId}/threads/{rootId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "A thread page by page: the root plus replies before/after a cursor")
    public ResponseEntity<Object> threadPage(@PathVariable UUID roomId,
                                             @PathVariable UUID rootId,
                                             @RequestParam(value = "before", required = false) String before,
                                             @RequestParam(value = "after", required = false) String after,
                                             @RequestParam(value = "limit", defaultValue = "50") int limit,
                                             @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        ResponseEntity<Object> denied = checkRoom(roomId, currentUser.getId());
        if (denied != null) return denied;
        TalksHistoryService.Anchor root = history.anchor(rootId);
        // Only a top-level message of this room can be a thread root. A reply id, or a message
        // from another room, gives 404.
        if (root == null || !roomId.equals(root.roomId()) || root.replyToId() != null) {
            return error(HttpStatus.NOT_FOUND, "Thread not found", "THREAD_NOT_FOUND");
        }

        int n = Math.max(1, Math.min(limit, MAX_LIMIT));
        List<Pos> page;
        boolean hasBefore, hasAfter;
        if (after != null) {
            Pos cursor = TalksHistoryService.decode(after);
            if (cursor == null) return error(HttpStatus.BAD_REQUEST, "Bad cursor", "BAD_CURSOR");
            // Takes replies strictly newer than the cursor. The extra (n+1)th row is the newest
            // and is cut, and older replies are assumed to exist.
            page = history.threadAfter(roomId, rootId, cursor, n);
            hasAfter = page.size() > n;
            if (hasAfter) page = page.subList(0, n);
            hasBefore = true;
        } else {
            Pos cursor = null;
            if (before != null) {
                cursor = TalksHistoryService.decode(before);
                if (cursor == null) return error(HttpStatus.BAD_REQUEST, "Bad cursor", "BAD_CURSOR");
            }
            page = history.threadBefore(roomId, rootId, cursor, n);
            hasBefore = page.size() > n;
            if (hasBefore) page = page.subList(1, page.size());
            // The first page, with no cursor, is the newest end of the thread, so nothing lies
            // after it. A page taken before a cursor does have newer replies.
            hasAfter = cursor != null;
        }

        Map<String, Object> out = body(page, false, currentUser.getId());
        out.put("hasMoreBefore", hasBefore && !page.isEmpty());
        out.put("hasMoreAfter", hasAfter && !page.isEmpty());
        // the root rides along with every page
        LiveKitChatMessage rootMsg = messages.findById(rootId).orElse(null);
        List<java.util.Map<String, Object>> rootDto = rootMsg == null || rootMsg.isDeleted()
                ? List.of() : liveKitController.talksMessageDtos(List.of(rootMsg), true, currentUser.getId());
        out.put("root", rootDto.isEmpty() ? null : rootDto.get(0));
        return ResponseEntity.ok(out);
    }

    /**
     * Render an ordered page, keeping the page's order; cursors are built from the page positions.
     */
    private Map<String, Object> body(List<Pos> page, boolean feed, UUID viewer) {
        // The ids keep the page order, which runs oldest to newest.
        List<UUID> ids = page.stream().map(Pos::id).toList();
        Map<UUID, LiveKitChatMessage> byId = new HashMap<>();
        // findAllById is given no ordering here, so rows are indexed by id and re-emitted in page
        // order. Ids with no row are skipped, while the cursors below still come from the full
        // page.
        for (LiveKitChatMessage m : messages.findAllById(ids)) byId.put(m.getId(), m);
        List<LiveKitChatMessage> ordered = new ArrayList<>();
        for (UUID id : ids) {
            LiveKitChatMessage m = byId.get(id);
            if (m != null) ordered.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", liveKitController.talksMessageDtos(ordered, feed, viewer));
        // items are oldest -> newest, so the cursors are the page's own edges
        out.put("beforeCursor", page.isEmpty() ? null : TalksHistoryService.encode(page.get(0)));
        out.put("afterCursor", page.isEmpty() ? null : TalksHistoryService.encode(page.get(page.size() - 1)));
        return out;
    }

    /**
     * Returns null when the caller may read the room, and callers continue only in that case. A
     * missing or soft-deleted room gives 404, and a room without access gives 403.
     */
    private ResponseEntity<Object> checkRoom(UUID roomId, UUID me) {
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        if (room.isEmpty() || room.get().isDeleted()) {
            return error(HttpStatus.NOT_FOUND, "Room not found", "ROOM_NOT_FOUND");
        }
        if (!liveKitService.canAccessRoom(me, room.get())) {
            return error(HttpStatus.FORBIDDEN, "Access denied", "ERR_FORBIDDEN");
        }
        return null;
    }

    /** ISO-8601 instant, or a plain {@code YYYY-MM-DD}. Null on anything else. */
    static Timestamp parseDate(String s) {
        try {
            // First tries a full ISO-8601 instant such as one ending in Z. On failure it tries a
            // plain calendar date, taken as midnight UTC of that day. Input that parses as neither
            // returns null, which the caller answers with 400.
            return Timestamp.from(Instant.parse(s.trim()));
        } catch (RuntimeException isoError) {
            try {
                return Timestamp.from(LocalDate.parse(s.trim()).atStartOfDay(ZoneOffset.UTC).toInstant());
            } catch (RuntimeException dateError) {
                return null;
            }
        }
    }

    private static ResponseEntity<Object> error(HttpStatus status, String message, String code) {
        // Every failure response uses the same ApiErrorResponse shape, with success false, a
        // message and a machine-readable code.
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, code));
    }

    private static ResponseEntity<Object> disabled() {
        return error(HttpStatus.SERVICE_UNAVAILABLE, "LiveKit is not configured", "LIVEKIT_DISABLED");
    }
}
