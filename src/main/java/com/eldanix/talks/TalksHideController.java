/*
 * Per-user hide, clear and dismiss endpoints for chat rooms; each changes only the calling user's
 * view. Every endpoint first returns 503 when LiveKit is not configured, and the per-room ones
 * then return 404 unless the room exists, is not deleted and is accessible to the caller. Hiding
 * keeps only the requested ids that the chat message table holds for the room and saves one row
 * per id. Clearing stamps the caller's read state with the current time, and dismissing saves a
 * reference row. Each change pushes a talks_chat_hidden event to the caller alone, and clearing
 * also pushes the recomputed unread state.
 */
package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-user deletion and hiding in chats.
 *
 * <ul><li>{@code POST /chats/{roomId}/messages/hide}: hide messages for me (others keep them).</li>
 *     <li>{@code GET /chats/{roomId}/hidden}: what I hid in a chat.</li>
 *     <li>{@code POST /chats/{roomId}/clear-for-me}: clear the history up to now, the chat remains.</li>
 *     <li>{@code POST /chats/{roomId}/dismiss}: remove a meeting from the top block (by reference).</li>
 *     <li>{@code GET /chats/dismissed}: all my dismissed references.</li>
 * </ul>
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: delete for me, clear for me, dismiss meeting")
public class TalksHideController {

    /**
     * Hide, clear and dismiss all use this one event name. Clients can tell them apart only by the
     * keys in the payload: messageIds, clearedUpToAt, or refKind with refId.
     */
    static final String HIDDEN_EVENT = "talks_chat_hidden";
    static final String STATE_EVENT = "talks_chat_state";
    /**
     * This is checked against the unique, parseable ids before they are filtered by room. For
     * example, 150 entries that collapse to 80 distinct valid UUIDs still pass.
     */
    static final int MAX_HIDE = 100;
    /**
     * This holds only "meeting", so any other refKind sent to dismiss gets a 400.
     */
    static final java.util.Set<String> REF_KINDS = java.util.Set.of("meeting");

    private final LiveKitService liveKitService;
    private final TalksMessageHiddenRepository hidden;
    private final TalksUserDismissedRepository dismissed;
    private final TalksChatReadStateRepository readStates;
    private final TalksUnreadService unreadService;
    private final TalksEventPublisher talksEvents;
    private final TalksMyChats myChats;
    /**
     * This is used only by messagesOfRoom for its raw SQL lookup.
     */
    private final org.springframework.jdbc.core.JdbcTemplate jdbc;
    private final ExternalConfig config;

    public TalksHideController(LiveKitService liveKitService,
                               TalksMessageHiddenRepository hidden,
                               TalksUserDismissedRepository dismissed,
                               TalksChatReadStateRepository readStates,
                               TalksUnreadService unreadService,
                               TalksEventPublisher talksEvents,
                               TalksMyChats myChats,
                               org.springframework.jdbc.core.JdbcTemplate jdbc,
                               ExternalConfig config) {
        this.liveKitService = liveKitService;
        this.hidden = hidden;
        this.dismissed = dismissed;
        this.readStates = readStates;
        this.unreadService = unreadService;
        this.talksEvents = talksEvents;
        this.myChats = myChats;
        this.jdbc = jdbc;
        this.config = config;
    }

    // --- Delete for me ---------------------------------------------------------

    @PostMapping("/{roomId}/messages/hide")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Hide messages of this chat for me only (others keep them)")
    public ResponseEntity<Object> hide(@PathVariable UUID roomId,
                                       @RequestBody(required = false) Map<String, Object> body,
                                       @CurrentUser UserPrincipal currentUser) {
        // The configuration check comes before any database lookup, so a disabled setup answers
        // 503 even for rooms that do not exist.
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        // A missing room, a deleted room and an inaccessible room all give the same 404.
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // A LinkedHashSet drops duplicates and keeps first-seen order, so ["a", "a", "b"] yields
        // two ids.
        Set<UUID> ids = new LinkedHashSet<>();
        // A missing body, or a messageIds value that is not a list, leaves the set empty; the call
        // then succeeds with an empty hidden list. Entries that are not valid UUID strings are
        // skipped silently.
        if (body != null && body.get("messageIds") instanceof List<?> raw) {
            for (Object o : raw) {
                UUID id = parseUuid(o);
                if (id != null) ids.add(id);
            }
        }
        if (ids.size() > MAX_HIDE) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Too many messages", "TOO_MANY_MESSAGES"));
        }
        // Keep only ids of messages that belong to this room
        List<UUID> ok = messagesOfRoom(roomId, ids);
        // All rows from one call share this timestamp, which the since filter in listHidden
        // compares against.
        Date now = new Date();
        List<TalksMessageHidden> rows = new ArrayList<>();
        for (UUID id : ok) rows.add(new TalksMessageHidden(me, id, roomId, now));
        if (!rows.isEmpty()) hidden.saveAll(rows);

        // The response and the event list only ids confirmed to be in this room, in the order the
        // query returned them, not the request's order.
        List<String> out = ok.stream().map(UUID::toString).toList();
        // No event is sent when nothing was hidden.
        if (!out.isEmpty()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("roomId", roomId.toString());
            data.put("messageIds", out);
            talksEvents.toUser(HIDDEN_EVENT, me, roomId, data);
        }
        return ResponseEntity.ok(Map.of("hidden", out));
    }

    /**
     * Message ids I hid in this chat (only those hidden after {@code since}, if given)
     * and the "clear for me" moment.
     */
    @GetMapping("/{roomId}/hidden")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "What I hid in this chat: message ids and the «clear for me» moment")
    public ResponseEntity<Object> listHidden(@PathVariable UUID roomId,
                                             @RequestParam(value = "since", required = false) String since,
                                             @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // A blank or unparseable since value becomes null and returns the full list instead of an
        // error.
        Date sinceAt = parseInstant(since);
        // The repository method names use After, which is a strict greater-than. An item hidden at
        // exactly the since instant is therefore left out.
        List<TalksMessageHidden> rows = sinceAt != null
                ? hidden.findByUserIdAndRoomIdAndHiddenAtAfterOrderByHiddenAtAsc(me, roomId, sinceAt)
                : hidden.findByUserIdAndRoomIdOrderByHiddenAtAsc(me, roomId);
        // This is null when the caller has no read-state row for the room yet, or has never
        // cleared it.
        Date cleared = readStates.findById(new TalksChatReadState.Key(roomId, me))
                .map(TalksChatReadState::getClearedUpToAt).orElse(null);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("messageIds", rows.stream().map(r -> r.getMessageId().toString()).toList());
        out.put("clearedUpToAt", cleared);
        return ResponseEntity.ok(out);
    }

    // --- Clear for me ---------------------------------------------------------

    @PostMapping("/{roomId}/clear-for-me")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Clear the history for me only; the chat keeps its place in the list")
    public ResponseEntity<Object> clearForMe(@PathVariable UUID roomId,
                                             @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // The result is used without a null check. This relies on ensureStates returning an entry
        // for every room id it is given.
        TalksChatReadState s = unreadService.ensureStates(me, List.of(roomId)).get(roomId);
        // One timestamp serves as the clear point, updatedAt, the event value and the response
        // value, so clients can match them.
        Date now = new Date();
        s.setClearedUpToAt(now);
        // Clearing also drops any manual mark-as-unread.
        s.setMarkedUnread(false);
        s.setUpdatedAt(now);
        // The save happens before stateFor is called, so the unread state pushed below is computed
        // after the new clear point is written.
        readStates.save(s);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roomId", roomId.toString());
        data.put("clearedUpToAt", now);
        // This is the hidden event name again, with clearedUpToAt in place of messageIds.
        talksEvents.toUser(HIDDEN_EVENT, me, roomId, data);
        TalksUnreadService.RoomUnread st = unreadService.stateFor(me, roomId);
        // When stateFor returns null, only the hidden event is sent and the response is unchanged.
        if (st != null) {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("roomId", roomId.toString());
            state.put("unreadCount", st.unreadCount());
            state.put("hasMention", st.hasMention());
            state.put("markedUnread", st.markedUnread());
            state.put("readUpToMessageId",
                    st.readUpToMessageId() != null ? st.readUpToMessageId().toString() : null);
            // Unlike the plain toUser calls, this goes through toUserCoalesced, keyed by the room
            // id string and given 2_000L.
            talksEvents.toUserCoalesced(STATE_EVENT, me, roomId, roomId.toString(), state, 2_000L);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("roomId", roomId.toString());
        out.put("clearedUpToAt", now);
        return ResponseEntity.ok(out);
    }

    // --- Dismiss a meeting from the top block ---------------------------------------

    @PostMapping("/{roomId}/dismiss")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a meeting from the chat's top block for me, for good")
    public ResponseEntity<Object> dismiss(@PathVariable UUID roomId,
                                          @RequestBody(required = false) Map<String, Object> body,
                                          @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return notFound();
        }
        // A missing or non-string value becomes "", which fails the checks below. Values are
        // trimmed first, so " meeting " is accepted as meeting.
        String refKind = body != null && body.get("refKind") instanceof String k ? k.trim() : "";
        String refId = body != null && body.get("refId") instanceof String r ? r.trim() : "";
        // After trimming, refId must be 1 to 64 characters long.
        if (!REF_KINDS.contains(refKind) || refId.isEmpty() || refId.length() > 64) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Unknown reference", "BAD_REFERENCE"));
        }
        dismissed.save(new TalksUserDismissed(me, roomId, refKind, refId, new Date()));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roomId", roomId.toString());
        data.put("refKind", refKind);
        data.put("refId", refId);
        talksEvents.toUser(HIDDEN_EVENT, me, roomId, data);
        // The response echoes the trimmed values that were saved.
        return ResponseEntity.ok(data);
    }

    /**
     * My dismissed references across all my chats.
     */
    @GetMapping("/dismissed")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Everything I removed from my chats' top blocks")
    public ResponseEntity<Object> listDismissed(@CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        UUID me = currentUser.getId();
        // Only rooms that myChats reports for the caller are searched, so dismissals in other
        // rooms are not returned. Unlike the per-room endpoints, this one does no room existence
        // or deletion check.
        Set<UUID> roomIds = myChats.roomIds(me);
        List<Map<String, Object>> items = new ArrayList<>();
        // With no rooms, the query is skipped and the result is {"items": []}.
        if (!roomIds.isEmpty()) {
            for (TalksUserDismissed d : dismissed.findByUserIdAndRoomIdIn(me, roomIds)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("roomId", d.getRoomId().toString());
                row.put("refKind", d.getRefKind());
                row.put("refId", d.getRefId());
                items.add(row);
            }
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    // --- Helpers ----------------------------------------------------------------

    /** Of the given ids, only those of messages in this room. */
    List<UUID> messagesOfRoom(UUID roomId, Set<UUID> ids) {
        // An empty set returns at once, which also avoids building an empty IN list.
        if (ids.isEmpty()) return List.of();
        // The room id fills the first placeholder and each id fills one after it, so 3 ids give 4
        // bound arguments in set order.
        List<Object> args = new ArrayList<>();
        args.add(roomId.toString());
        ids.forEach(id -> args.add(id.toString()));
        return jdbc.query(
                "SELECT id FROM livekit_chat_messages WHERE room_id = ? AND id IN ("
                        + TalksChatRowsService.placeholders(ids.size()) + ")",
                (rs, i) -> UUID.fromString(rs.getString(1).trim()),
                args.toArray());
    }

    /**
     * This parses Instant.parse's ISO-8601 instant form after trimming. Null, blank or unparseable
     * input gives null rather than throwing.
     */
    static Date parseInstant(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Date.from(Instant.parse(s.trim()));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Only non-blank strings are parsed; numbers, maps or malformed text give null, so callers can
     * skip the entry.
     */
    static UUID parseUuid(Object value) {
        if (value instanceof String s && !s.isBlank()) {
            try {
                return UUID.fromString(s.trim());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * This is the 503 body every endpoint returns when LiveKit is not configured.
     */
    private static ResponseEntity<Object> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(new ApiErrorResponse(
                false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    }

    /**
     * This one 404 body is shared by every per-room access check.
     */
    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(
                false, "Room not found", "ROOM_NOT_FOUND"));
    }
}
