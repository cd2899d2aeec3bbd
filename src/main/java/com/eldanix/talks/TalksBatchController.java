/*
 * Implements two batch chat endpoints by looping over the single-message methods of
 * LiveKitController: deleteMany runs deleteMessage once per selected id, and forward runs
 * sendMessage once per source message and per target chat. Each endpoint first checks the request
 * and the room, then handles items one by one. A failure on one item is written to a "failed"
 * list, and the loop goes on. Forward looks up its source messages once, sorts them, and sends
 * them in order to each target. An optional comment is sent before them, and each send carries a
 * clientMessageId built from the batch id.
 */
package com.eldanix.talks;

import com.eldanix.controller.LiveKitController;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Batch chat actions: delete several selected messages for everyone, and
 * forward several selected messages into a set of chats with an optional
 * single comment.
 *
 * Everything is built on the single-message endpoints of
 * {@link LiveKitController}: delete reuses {@code deleteMessage} and forward
 * reuses {@code sendMessage}.
 *
 * Partial per-item success is always reported: one bad id/chat does not
 * fail the whole request.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: batch delete and forward")
public class TalksBatchController {

    /** Bound on selected messages per batch. */
    static final int MAX_MESSAGES = 100;
    /** Bound on distinct target chats per forward. */
    static final int MAX_TARGETS = 20;
    /** Cap on the materialized copies per forward (messages × targets). */
    static final int MAX_COPIES = 50;
    /** Client-chosen forward batch id. */
    static final Pattern BATCH_ID = Pattern.compile("[A-Za-z0-9_-]{1,36}");

    /** Forward whitelist: plain text-kind messages only. Other types are
     *  rejected per message, not failed as a whole batch. */
    static final Set<String> FORWARDABLE_TYPES = Set.of("MESSAGE", "REPLY");

    /**
     * Called directly as a bean, so each item goes through the controller's own checks, and its
     * status code or error code becomes the result for that item.
     */
    private final LiveKitController liveKitController;
    private final LiveKitService liveKitService;
    /**
     * Used only by forward, to load and check the source messages before any copy is sent.
     */
    private final LiveKitChatMessageRepository messages;

    public TalksBatchController(LiveKitController liveKitController,
                                LiveKitService liveKitService,
                                LiveKitChatMessageRepository messages) {
        this.liveKitController = liveKitController;
        this.liveKitService = liveKitService;
        this.messages = messages;
    }

    /**
     * Delete several messages for everyone in one request; each message goes
     * through the single {@code deleteMessage} path.
     *
     * {@code {"messageIds":["<id>",...],"forEveryone":true}} →
     * {@code {"deleted":["<id>",...],"failed":[{"id":"…","code":"…"}]}}.
     * {@code forEveryone:false} → 400 {@code FOR_EVERYONE_ONLY}.
     */
    @PostMapping("/{roomId}/messages/delete")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete several messages for everyone in one request")
    public ResponseEntity<Object> deleteMany(@PathVariable UUID roomId,
                                             @RequestBody(required = false) Map<String, Object> body,
                                             @CurrentUser UserPrincipal currentUser) {
        // Only an explicit false is rejected. A body with no "forEveryone" key, or with true, goes
        // on to the delete.
        if (body != null && Boolean.FALSE.equals(body.get("forEveryone"))) {
            return bad("Delete for me is a separate method", "FOR_EVERYONE_ONLY");
        }
        // stringList trims entries, drops blanks and non-strings, and removes duplicates. So
        // ["a"," a ",""] becomes ["a"], and the limit below counts the cleaned list.
        List<String> ids = stringList(body, "messageIds");
        if (ids.isEmpty()) return bad("messageIds required", "ERR_BAD_REQUEST");
        if (ids.size() > MAX_MESSAGES) return bad("Too many messages", "TOO_MANY_MESSAGES");
        // Room existence and access are checked once before touching any message.
        ResponseEntity<Object> denied = checkRoom(currentUser.getId(), roomId);
        // A 404 or 403 from checkRoom ends the request before any message is deleted.
        if (denied != null) return denied;
        List<String> deleted = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        for (String id : ids) {
            ResponseEntity<Object> res;
            try {
                res = liveKitController.deleteMessage(roomId, id, currentUser);
            } catch (RuntimeException e) {
                failed.add(failure(id, "ERR_INTERNAL"));
                continue;
            }
            if (res.getStatusCode().is2xxSuccessful()) {
                deleted.add(id);
            } else {
                // A non-2xx response is recorded under the machine code codeOf gets from it, so
                // callers see the same codes the single-delete endpoint returns.
                failed.add(failure(id, codeOf(res)));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("deleted", deleted);
        out.put("failed", failed);
        return ResponseEntity.ok(out);
    }

    /**
     * Forward several messages into several chats with an optional single
     * comment, as one batch.
     *
     * {@code {"fromRoomId":"<uuid>","messageIds":["<id>",...],
     *         "toRoomIds":["<uuid>",...],"comment":"…?","batchId":"…?"}} →
     * {@code {"batchId":"…","items":[{"toRoomId":"…","commentId":"…?",
     *         "messageIds":["…",…]}],
     *         "failed":[{"toRoomId":"…","id":"…?","code":"…"}]}}
     *
     * Each copy is sent with a client message id derived from the batch id,
     * the source message id and the target; the comment uses {@code c} in
     * place of the message id.
     */
    @PostMapping("/forward")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Forward several messages to several chats, with an optional comment")
    public ResponseEntity<Object> forward(@RequestBody(required = false) Map<String, Object> body,
                                          @CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        // A null body gives a null id here, so the request ends with 400 before body is used again
        // below.
        UUID fromRoomId = TalksChatStateController.parseUuid(
                body != null ? body.get("fromRoomId") : null);
        if (fromRoomId == null) return bad("fromRoomId required", "ERR_BAD_REQUEST");
        // Preserve the id order of the request (what the user selected).
        Set<UUID> messageIds = uuidSet(stringList(body, "messageIds"));
        // Entries that are not valid UUIDs are dropped without notice. A list made only of such
        // entries ends up empty and gets the 400 below.
        Set<UUID> targets = uuidSet(stringList(body, "toRoomIds"));
        if (messageIds.isEmpty() || targets.isEmpty()) {
            return bad("messageIds and toRoomIds required", "ERR_BAD_REQUEST");
        }
        if (messageIds.size() > MAX_MESSAGES) return bad("Too many messages", "TOO_MANY_MESSAGES");
        if (targets.size() > MAX_TARGETS) return bad("Too many chats", "TOO_MANY_CHATS");
        // Counts distinct ids. For example, 10 messages × 5 chats = 50 is allowed, but 26 × 2 = 52
        // is rejected.
        if (messageIds.size() * targets.size() > MAX_COPIES) {
            return bad("Too many copies (max " + MAX_COPIES + ")", "TOO_MANY_COPIES");
        }
        // Only the source room is checked here. Target rooms go through sendMessage, and whatever
        // it answers is recorded per target.
        ResponseEntity<Object> denied = checkRoom(me, fromRoomId);
        if (denied != null) return denied;

        // A comment that is not a string, or is blank, means no comment. A real comment is
        // stripped of surrounding whitespace before it is sent.
        String comment = body.get("comment") instanceof String s && !s.isBlank() ? s.strip() : null;
        String batchId;
        Object rawBatch = body.get("batchId");
        // A missing batchId gets a random UUID. A non-string, or a trimmed value outside the
        // pattern (a blank one too, since the pattern needs at least one character), fails the
        // whole request with BAD_BATCH_ID.
        if (rawBatch == null) {
            batchId = UUID.randomUUID().toString();
        } else if (rawBatch instanceof String b && BATCH_ID.matcher(b.trim()).matches()) {
            batchId = b.trim();
        } else {
            return bad("batchId must be 1-36 of [A-Za-z0-9_-]", "BAD_BATCH_ID");
        }

        // Resolve sources: only from the named chat, only forwardable
        // types — resolved once, reused for every target.
        List<LiveKitChatMessage> sources = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        // Returns only rows that exist. Requested ids with no row are found by the loop after this
        // one.
        for (LiveKitChatMessage m : messages.findAllById(messageIds)) {
            if (m == null) continue;
            // A message from another room and a deleted message both get the same
            // MESSAGE_NOT_FOUND code as a missing one.
            if (!Objects.equals(fromRoomId, m.getRoomId()) || m.isDeleted()) {
                failed.add(failure(m.getId().toString(), "MESSAGE_NOT_FOUND"));
                continue;
            }
            // A forwardable type with null or blank text still counts as unsupported, because only
            // the text is copied.
            if (!FORWARDABLE_TYPES.contains(m.getMessageType())
                    || m.getMessage() == null || m.getMessage().isBlank()) {
                failed.add(failure(m.getId().toString(), "FORWARD_UNSUPPORTED"));
                continue;
            }
            sources.add(m);
        }
        Set<UUID> found = new LinkedHashSet<>();
        sources.forEach(m -> found.add(m.getId()));
        // Collects every requested id that already has a result: either it is a source, or it
        // failed in the loop above. Any id left over after this gets exactly one MESSAGE_NOT_FOUND
        // entry.
        failed.forEach(f -> found.add(UUID.fromString((String) f.get("id"))));
        for (UUID id : messageIds) {
            if (!found.contains(id)) failed.add(failure(id.toString(), "MESSAGE_NOT_FOUND"));
        }
        // Sends copies oldest first, whatever order the user picked them in. Messages with a null
        // createdAt come first. Ties are broken by the id string, so the order is the same on
        // every run.
        sources.sort(Comparator.comparing(LiveKitChatMessage::getCreatedAt,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(m -> m.getId().toString()));

        List<Map<String, Object>> items = new ArrayList<>();
        // Targets are handled in the order the request gave them. Each target gets one item, even
        // if it gets nothing.
        for (UUID target : targets) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("toRoomId", target.toString());
            List<String> created = new ArrayList<>();
            String commentId = null;
            // The comment is sent before the messages, so it comes first in each target chat.
            if (comment != null) {
                Map<String, Object> send = new LinkedHashMap<>();
                send.put("message", comment);
                send.put("clientMessageId", forwardKey(batchId, "c", target));
                ResponseEntity<Object> res = sendSafely(target, send, currentUser);
                if (res.getStatusCode().is2xxSuccessful()) {
                    commentId = idOf(res);
                } else {
                    // If the comment fails, that target's messages are not sent at all. The target
                    // gets one failure with a null id and an item with no messages.
                    failed.add(targetFailure(target, null, codeOf(res)));
                    item.put("messageIds", created);
                    item.put("commentId", null);
                    items.add(item);
                    continue;
                }
            }
            for (LiveKitChatMessage source : sources) {
                Map<String, Object> send = new LinkedHashMap<>();
                send.put("message", source.getMessage());
                send.put("forwardedFromMessageId", source.getId().toString());
                // Each copy's key is different for each source and target pair. Repeating the
                // request with the same batchId rebuilds the same keys.
                send.put("clientMessageId", forwardKey(batchId, source.getId().toString(), target));
                ResponseEntity<Object> res = sendSafely(target, send, currentUser);
                if (res.getStatusCode().is2xxSuccessful()) {
                    String id = idOf(res);
                    // A 2xx answer whose body has no id is not listed, and it is not counted as
                    // failed either.
                    if (id != null) created.add(id);
                } else {
                    failed.add(targetFailure(target, source.getId(), codeOf(res)));
                }
            }
            item.put("commentId", commentId);
            item.put("messageIds", created);
            items.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("batchId", batchId);
        out.put("items", items);
        out.put("failed", failed);
        return ResponseEntity.ok(out);
    }

    /** Deterministic idempotency key: one per (batch, part, target). */
    static String forwardKey(String batchId, String part, UUID target) {
        // For example, batch "b1", part "c", target u gives "fwd:b1:c:u". A source message puts
        // its UUID string in place of "c".
        return "fwd:" + batchId + ":" + part + ":" + target;
    }

    /**
     * Turns an exception from sendMessage into a 500 with ERR_INTERNAL. The forward loop can then
     * treat it like any other non-2xx send and take the code from it.
     */
    private ResponseEntity<Object> sendSafely(UUID roomId, Map<String, Object> body,
                                              UserPrincipal currentUser) {
        try {
            return liveKitController.sendMessage(roomId, body, currentUser);
        } catch (RuntimeException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Send failed", "ERR_INTERNAL"));
        }
    }

    /**
     * A null return means the room exists and the user may access it. Otherwise the return is the
     * ready 404 or 403 response.
     */
    private ResponseEntity<Object> checkRoom(UUID me, UUID roomId) {
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        if (room.isEmpty()) return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
        if (!liveKitService.canAccessRoom(me, room.get())) return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
        return null;
    }

    /** Machine code of an error response (stable {@code code}, not the
     *  message). */
    static String codeOf(ResponseEntity<Object> res) {
        Object b = res.getBody();
        // An ApiErrorResponse code wins, then a string "code" in a map body. Anything else falls
        // back to the status, such as "HTTP_404".
        if (b instanceof ApiErrorResponse err && err.getCode() != null) return err.getCode();
        if (b instanceof Map<?, ?> m && m.get("code") instanceof String c) return c;
        return "HTTP_" + res.getStatusCode().value();
    }

    static String idOf(ResponseEntity<Object> res) {
        // Reads "id" only from a map body and turns it into a string. Any other body shape gives
        // null.
        return res.getBody() instanceof Map<?, ?> m && m.get("id") != null
                ? String.valueOf(m.get("id")) : null;
    }

    private static Map<String, Object> failure(String id, String code) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", id);
        f.put("code", code);
        return f;
    }

    private static Map<String, Object> targetFailure(UUID target, UUID messageId, String code) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("toRoomId", target.toString());
        // A null messageId marks a failure of the target's comment, not of a message.
        f.put("id", messageId != null ? messageId.toString() : null);
        f.put("code", code);
        return f;
    }

    private static List<String> stringList(Map<String, Object> body, String key) {
        List<String> out = new ArrayList<>();
        // A missing body or a key that is not a list gives an empty list, which callers reject as
        // a missing field.
        if (body == null || !(body.get(key) instanceof List<?> raw)) return out;
        for (Object o : raw) {
            if (o instanceof String s && !s.isBlank() && !out.contains(s.trim())) out.add(s.trim());
        }
        return out;
    }

    /**
     * Keeps the order of first appearance and drops strings that parseUuid returns null for.
     */
    private static Set<UUID> uuidSet(List<String> raw) {
        Set<UUID> out = new LinkedHashSet<>();
        for (String s : raw) {
            UUID id = TalksChatStateController.parseUuid(s);
            if (id != null) out.add(id);
        }
        return out;
    }

    private static ResponseEntity<Object> bad(String message, String code) {
        // Every 400 in this class uses the ApiErrorResponse shape, so codeOf can read its code.
        return ResponseEntity.badRequest().body(new ApiErrorResponse(false, message, code));
    }
}
