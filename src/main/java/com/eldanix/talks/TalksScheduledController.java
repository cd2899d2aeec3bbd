/*
 * Exposes REST endpoints that let an authenticated user schedule a chat message for later
 * delivery, then list, edit, cancel or send it early. Each handler first returns 503 when LiveKit
 * is not configured, then checks room access or row ownership, and validates time, body and
 * attachments through shared static helpers before saving a TalksScheduledMessage row. The
 * handlers check or set the states pending, failed, sending, sent and cancelled: create and update
 * leave a row pending, cancel sets cancelled, and send-now sets sending before handing delivery to
 * TalksScheduledService. After the create, update and cancel writes, the service publishes the
 * row, and every successful response is the service's DTO of the row.
 */
package com.eldanix.talks;

import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.config.ChatAttachmentProperties;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Scheduled messages: a message the author wrote now but asked to be sent at a
 * later time. Persisted on the server with its author, chat and send time.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: scheduled send")
public class TalksScheduledController {

    /** Longest message text accepted. */
    static final int MAX_TEXT = 20_000;
    /** Furthest ahead a message may be scheduled (366 days). */
    static final long MAX_AHEAD_MS = (long) 366 * 86_400_000L;

    /** Body fields a scheduled message may carry. */
    static final Set<String> BODY_KEYS = Set.of("message", "attachmentIds", "mentions",
            "messageType", "sticker", "gif", "channelAction");
    static final Set<String> OPEN = Set.of("pending");

    /**
     * Required collaborators come through the constructor; the three optional beans below are
     * field-injected and may be null, so each use checks them first.
     */
    private final LiveKitService liveKitService;
    private final TalksScheduledMessageRepository repo;
    private final TalksScheduledService service;
    private final ExternalConfig config;

    /**
     * When no guard bean exists, create skips the subscriber-write check entirely.
     */
    @Autowired(required = false)
    ChannelPostingGuard channelPostingGuard;
    @Autowired(required = false)
    AttachmentService attachmentService;
    @Autowired(required = false)
    ChatAttachmentProperties chatAttachmentProperties;

    public TalksScheduledController(LiveKitService liveKitService, TalksScheduledMessageRepository repo,
                                    TalksScheduledService service, ExternalConfig config) {
        this.liveKitService = liveKitService;
        this.repo = repo;
        this.service = service;
        this.config = config;
    }

    /** POST /v1/livekit/chats/{roomId}/scheduled — schedule a message at {@code sendAt}. */
    @PostMapping("/{roomId}/scheduled")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Schedule a message to be sent at a given time")
    public ResponseEntity<Object> create(@PathVariable UUID roomId,
                                         @RequestBody(required = false) Map<String, Object> req,
                                         @CurrentUser UserPrincipal currentUser) {
        // The configuration check comes first, so a disabled deployment answers 503 before any
        // lookup or validation.
        if (!config.isLivekitConfigured()) return disabled();
        UUID me = currentUser.getId();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        // A deleted room or one the caller cannot access gets the same 404 as a missing one.
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get()))
            return notFound("Room not found", "ROOM_NOT_FOUND");
        if (!liveKitService.canPublishInRoom(room.get(), me))
            return error(HttpStatus.FORBIDDEN, "Not allowed to post here", "right_required");
        if (channelPostingGuard != null) {
            // A non-null response from the guard is the rejection and is returned unchanged.
            ResponseEntity<Object> g = channelPostingGuard.checkSubscriberWrite(room.get(), me);
            if (g != null) return g;
        }

        // A missing body reaches here as null, parseInstant yields null and checkTime rejects it,
        // so from here on req is known to be non-null.
        Date sendAt = parseInstant(req != null ? req.get("sendAt") : null);
        ResponseEntity<Object> timeError = checkTime(sendAt);
        if (timeError != null) return timeError;

        // Reply target: it must be a live message in this room.
        Object rawReply = req.get("replyToId");
        UUID replyToId = null;
        // An absent or blank replyToId means no reply; any other value must parse and point at a
        // live message in this same room, and an unparsable value fails as a missing target.
        if (rawReply != null && !(rawReply instanceof String s && s.isBlank())) {
            replyToId = TalksChatStateController.parseUuid(rawReply);
            ResponseEntity<Object> replyError = checkReplyTarget(replyToId, roomId);
            if (replyError != null) return replyError;
        }

        // Attachments — the author must be able to adopt them right now.
        List<UUID> files;
        try {
            files = parseIds(req.get("attachmentIds"));
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "Bad attachment id", "scheduled.attachment_forbidden");
        }
        ResponseEntity<Object> filesError = checkAttachments(files, me);
        if (filesError != null) return filesError;

        // The body keeps its known fields; with attachments present, a body
        // without text is still accepted as long as its text fits.
        Map<String, Object> body = cleanBody(req.get("body"));
        // With attachments but no usable body, only the known fields are kept; a non-map body then
        // becomes an empty map, so a files-only message is still accepted. Text over MAX_TEXT is
        // still refused.
        if (body == null && !files.isEmpty() && textFits(req.get("body"))) {
            body = bodyFields(req.get("body"));
        }
        if (body == null) return error(HttpStatus.BAD_REQUEST, "Empty message", "scheduled.empty");
        // The body's own attachmentIds list is validated separately from the top-level one checked
        // above.
        ResponseEntity<Object> bodyFilesError = checkBodyAttachments(body, me);
        if (bodyFilesError != null) return bodyFilesError;

        UUID threadRoot = TalksChatStateController.parseUuid(req.get("threadRootId"));
        // Falls back to the body's replyToId as thread root; that key is not in BODY_KEYS, so it
        // is not kept in the stored body.
        if (threadRoot == null && req.get("body") instanceof Map<?, ?> b) {
            threadRoot = TalksChatStateController.parseUuid(b.get("replyToId"));
        }

        // One timestamp serves both createdAt and updatedAt, so a new row shows them equal.
        Date now = new Date();
        TalksScheduledMessage row = repo.save(TalksScheduledMessage.builder()
                .id(UUID.randomUUID())
                .roomId(roomId).authorId(me)
                .threadRootId(threadRoot).replyToId(replyToId)
                .attachmentIds(files.isEmpty() ? null : joinIds(files))
                .bodyJson(service.writeBody(body))
                .sendAt(sendAt).tz(tz(req.get("tz")))
                .state("pending")
                .createdAt(now).updatedAt(now)
                .build());
        // Publishing happens only after the save, so the published row is the stored one.
        service.publish(row);
        return ResponseEntity.ok(service.toDto(row));
    }

    /** GET /v1/livekit/chats/scheduled?roomId= — my scheduled messages, soonest first. */
    @GetMapping("/scheduled")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "My scheduled messages (all chats or one), soonest first")
    public ResponseEntity<Object> list(@RequestParam(value = "roomId", required = false) String roomIdParam,
                                       @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        UUID me = currentUser.getId();
        UUID roomId = TalksChatStateController.parseUuid(roomIdParam);
        // Only rows still waiting or retryable are listed; sending, sent and cancelled rows are
        // omitted.
        Set<String> states = Set.of("pending", "failed");
        // When roomId is absent or does not parse to a UUID, the list covers all of the caller's
        // chats.
        List<TalksScheduledMessage> rows = roomId != null
                ? repo.findByAuthorIdAndRoomIdAndStateInOrderBySendAtAsc(me, roomId, states)
                : repo.findByAuthorIdAndStateInOrderBySendAtAsc(me, states);
        List<Map<String, Object>> items = new ArrayList<>();
        for (TalksScheduledMessage r : rows) items.add(service.toDto(r));
        return ResponseEntity.ok(Map.of("items", items));
    }

    /** PATCH /v1/livekit/chats/scheduled/{id} — change the time or the text. */
    @PatchMapping("/scheduled/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change the time or the text of a scheduled message")
    public ResponseEntity<Object> update(@PathVariable UUID id,
                                         @RequestBody(required = false) Map<String, Object> req,
                                         @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        TalksScheduledMessage row = mine(id, currentUser.getId());
        if (row == null) return notFound("Scheduled message not found", "scheduled.not_found");
        // Only pending or failed rows can be edited; sending, sent and cancelled rows get 409.
        if (!"pending".equals(row.getState()) && !"failed".equals(row.getState()))
            return error(HttpStatus.CONFLICT, "Already sent", "scheduled.not_pending");

        // containsKey is used, so an explicit null sendAt is rejected as required rather than
        // ignored.
        if (req != null && req.containsKey("sendAt")) {
            Date sendAt = parseInstant(req.get("sendAt"));
            ResponseEntity<Object> timeError = checkTime(sendAt);
            if (timeError != null) return timeError;
            row.setSendAt(sendAt);
        }
        if (req != null && req.containsKey("body")) {
            // Update only validates attachments listed inside the body, not a top-level
            // attachmentIds.
            Map<String, Object> body = cleanBody(req.get("body"));
            if (body == null) return error(HttpStatus.BAD_REQUEST, "Empty message", "scheduled.empty");
            ResponseEntity<Object> bodyFilesError = checkBodyAttachments(body, currentUser.getId());
            if (bodyFilesError != null) return bodyFilesError;
            row.setBodyJson(service.writeBody(body));
        }
        // A present but blank or non-string tz clears the stored zone to null.
        if (req != null && req.containsKey("tz")) row.setTz(tz(req.get("tz")));
        // Editing re-arms a failed row and clears its error.
        row.setState("pending");
        row.setErrorCode(null);
        row.setUpdatedAt(new Date());
        repo.save(row);
        service.publish(row);
        return ResponseEntity.ok(service.toDto(row));
    }

    /** DELETE /v1/livekit/chats/scheduled/{id} — cancel a scheduled message. */
    @DeleteMapping("/scheduled/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Cancel a scheduled message")
    public ResponseEntity<Object> cancel(@PathVariable UUID id, @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        TalksScheduledMessage row = mine(id, currentUser.getId());
        if (row == null) return notFound("Scheduled message not found", "scheduled.not_found");
        // Pending, failed and already cancelled rows can all be cancelled; only in-flight or
        // delivered rows conflict.
        if ("sent".equals(row.getState()) || "sending".equals(row.getState()))
            return error(HttpStatus.CONFLICT, "Already sent", "scheduled.not_pending");
        row.setState("cancelled");
        row.setUpdatedAt(new Date());
        repo.save(row);
        service.publish(row);
        return ResponseEntity.ok(service.toDto(row));
    }

    /** POST /v1/livekit/chats/scheduled/{id}/send-now — deliver it this moment. */
    @PostMapping("/scheduled/{id}/send-now")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a scheduled message right now")
    public ResponseEntity<Object> sendNow(@PathVariable UUID id, @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) return disabled();
        TalksScheduledMessage row = mine(id, currentUser.getId());
        if (row == null) return notFound("Scheduled message not found", "scheduled.not_found");
        if (!"pending".equals(row.getState()) && !"failed".equals(row.getState()))
            return error(HttpStatus.CONFLICT, "Already sent", "scheduled.not_pending");
        // Mark it as sending, then deliver it synchronously.
        row.setState("sending");
        row.setUpdatedAt(new Date());
        repo.save(row);
        TalksScheduledMessage done = service.deliver(id);
        // If deliver returns null, the response shows the row as last saved here, still in
        // sending.
        return ResponseEntity.ok(service.toDto(done != null ? done : row));
    }

    // ── helpers ────────────────────────────────────────────────────────────

    /** The row, if it belongs to this user — a stranger's row looks like a missing one. */
    private TalksScheduledMessage mine(UUID id, UUID me) {
        TalksScheduledMessage row = repo.findById(id).orElse(null);
        // Rows of other authors return null, so callers answer 404 exactly as for a missing id.
        return row != null && me.equals(row.getAuthorId()) ? row : null;
    }

    /**
     * The known fields of the body, or null when the body is not a map, its
     * text is too long, or it carries no text, attachments, sticker or gif.
     */
    static Map<String, Object> cleanBody(Object raw) {
        if (!(raw instanceof Map<?, ?>)) return null;
        Map<String, Object> out = bodyFields(raw);
        String text = out.get("message") instanceof String s ? s : null;
        // Over-long text rejects the whole body rather than truncating it.
        if (text != null && text.length() > MAX_TEXT) return null;

        boolean hasText = text != null && !text.isBlank();
        // Attachments count only when attachmentIds is a non-empty list; a non-list value does not
        // count.
        boolean hasFiles = out.get("attachmentIds") instanceof List<?> l && !l.isEmpty();
        // bodyFields drops null values, so a sticker or gif key with null does not make the body
        // rich.
        boolean hasRich = out.containsKey("sticker") || out.containsKey("gif");
        return (hasText || hasFiles || hasRich) ? out : null;
    }

    /** The non-null fields of the body whose keys are in {@link #BODY_KEYS}. */
    static Map<String, Object> bodyFields(Object raw) {
        // LinkedHashMap keeps the client's key order in the stored body; unknown keys and null
        // values are dropped, and a non-map input yields an empty map.
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> in) {
            for (Map.Entry<?, ?> e : in.entrySet()) {
                String k = String.valueOf(e.getKey());
                if (BODY_KEYS.contains(k) && e.getValue() != null) out.put(k, e.getValue());
            }
        }
        return out;
    }

    /** True unless the body carries a text we cannot store. */
    static boolean textFits(Object raw) {
        // True when raw is not a map, its message is not a string, or the string is at most
        // MAX_TEXT characters.
        return !(raw instanceof Map<?, ?> in)
                || !(in.get("message") instanceof String s) || s.length() <= MAX_TEXT;
    }

    private ResponseEntity<Object> checkReplyTarget(UUID replyToId, UUID roomId) {
        LiveKitChatMessage target = replyToId != null
                ? liveKitService.findChatMessage(replyToId).orElse(null) : null;
        // A null id, a missing or deleted message, or a message from another room all produce the
        // same 400.
        if (target == null || target.isDeleted() || !roomId.equals(target.getRoomId()))
            return error(HttpStatus.BAD_REQUEST, "Reply target not found", "scheduled.reply_not_found");
        return null;
    }

    private ResponseEntity<Object> checkAttachments(List<UUID> files, UUID me) {
        // No attachments means nothing to check, so an empty list always passes.
        if (files.isEmpty()) return null;
        // Without an injected bean, a fresh ChatAttachmentProperties supplies the limits.
        ChatAttachmentProperties limits = chatAttachmentProperties != null
                ? chatAttachmentProperties : new ChatAttachmentProperties();
        // The count is checked before the attachment service is needed, so an over-count list gets
        // the count error even when attachments are unavailable.
        if (limits.exceedsCountLimit(files.size())) {
            return error(HttpStatus.BAD_REQUEST,
                    "Too many attachments (max " + limits.getMaxAttachmentsPerMessage() + ")",
                    "ERR_BAD_REQUEST");
        }
        if (attachmentService == null) {
            return error(HttpStatus.BAD_REQUEST, "Attachments are unavailable", "scheduled.attachment_forbidden");
        }
        if (limits.exceedsByteLimit(attachmentService.sumContentBytes(files))) {
            return error(HttpStatus.BAD_REQUEST, limits.byteLimitMessage(), "ERR_STORAGE_LIMIT");
        }
        // Every attachment must be adoptable by this author.
        if (attachmentService.chatAdoptableSubset(files, me).size() != files.size()) {
            return error(HttpStatus.FORBIDDEN, "Attachment not allowed", "scheduled.attachment_forbidden");
        }
        return null;
    }

    /** Attachments listed inside the body must be adoptable by this author as well. */
    private ResponseEntity<Object> checkBodyAttachments(Map<String, Object> body, UUID me) {
        List<UUID> ids;
        try {
            // A parse failure here is reported with the same code as a forbidden attachment.
            ids = parseIds(body.get("attachmentIds"));
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "Bad attachment id", "scheduled.attachment_forbidden");
        }
        return checkAttachments(ids, me);
    }

    static List<UUID> parseIds(Object raw) {
        if (raw == null) return List.of();
        // A non-list value or any entry that does not parse to a UUID throws, so callers turn one
        // bad id into a 400 for the whole request.
        if (!(raw instanceof List<?> list)) throw new IllegalArgumentException("not a list");
        // Duplicates are removed while first-seen order is kept: ids a, b, a become a, b.
        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        for (Object v : list) {
            UUID id = TalksChatStateController.parseUuid(v);
            if (id == null) throw new IllegalArgumentException("bad id");
            out.add(id);
        }
        return new ArrayList<>(out);
    }

    /**
     * Produces comma-separated UUID text for the row's attachmentIds column: two ids give
     * "id1,id2", with no trailing comma.
     */
    static String joinIds(List<UUID> ids) {
        StringBuilder sb = new StringBuilder();
        for (UUID id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    /** null = the time is fine; otherwise the error response to return. */
    private ResponseEntity<Object> checkTime(Date sendAt) {
        // One clock reading is used for both comparisons and the serverTime reported back.
        long now = System.currentTimeMillis();
        if (sendAt == null) return error(HttpStatus.BAD_REQUEST, "sendAt is required", "scheduled.bad_time");
        // A time equal to now counts as past. The response includes serverTime so the caller
        // receives the server's clock with the rejection.
        if (sendAt.getTime() <= now) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", false);
            body.put("message", "Time is in the past");
            body.put("code", "scheduled.in_past");
            body.put("serverTime", new Date(now));
            return ResponseEntity.badRequest().body(body);
        }
        // MAX_AHEAD_MS is 366 × 86,400,000 = 31,622,400,000 ms, computed in long arithmetic
        // because it exceeds the int range.
        if (sendAt.getTime() - now > MAX_AHEAD_MS) {
            return error(HttpStatus.BAD_REQUEST, "Too far ahead", "scheduled.too_far");
        }
        return null;
    }

    /** Parse a UTC instant carried as epoch-ms or ISO-8601. */
    static Date parseInstant(Object v) {
        // Numbers are taken as epoch milliseconds; longValue drops any fraction, so 1.9 becomes 1.
        if (v instanceof Number n) return new Date(n.longValue());
        if (v instanceof String s && !s.isBlank()) {
            try {
                // Instant.parse needs ISO-8601 instant text in UTC, ending in Z; anything else
                // returns null, and checkTime then reports sendAt as required.
                return Date.from(Instant.parse(s.trim()));
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String tz(Object v) {
        // Blank or non-string input gives null; longer strings are cut to their first 64
        // characters.
        if (v instanceof String s && !s.isBlank()) return s.length() > 64 ? s.substring(0, 64) : s;
        return null;
    }

    private static ResponseEntity<Object> error(HttpStatus status, String message, String code) {
        // Every error body uses ApiErrorResponse with success false plus a message and a
        // machine-readable code.
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, code));
    }

    private static ResponseEntity<Object> notFound(String message, String code) {
        return error(HttpStatus.NOT_FOUND, message, code);
    }

    private static ResponseEntity<Object> disabled() {
        // Used as the first check in each endpoint, giving 503 with code LIVEKIT_DISABLED.
        return error(HttpStatus.SERVICE_UNAVAILABLE, "LiveKit is not configured", "LIVEKIT_DISABLED");
    }
}
