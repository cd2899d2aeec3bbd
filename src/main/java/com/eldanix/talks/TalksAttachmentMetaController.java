package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.ParentType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.VideoWaveformRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Talks attachment metadata.
 *
 * <p>The owner of an attachment PUTs its dimensions / duration / waveform /
 * blurhash here; members of the conversation GET them in batch for a set of
 * attachments in one chat room.
 *
 * <p>The GET only answers attachments that are (a) still live
 * ({@code deleted=false}) and (b) owned by a message that is still live
 * in THIS room (see {@link #listMeta}); everything else is silently omitted.
 *
 * <p>When a live audio or video attachment has no stored duration, the GET
 * falls back to an already-measured duration from the waveform repository
 * (a bare number only). An explicit PUT value always wins.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: attachment metadata (size, duration, waveform, blur)")
public class TalksAttachmentMetaController {

    /**
     * Caps the distinct, well-formed ids per GET; the count is taken after bad ids are dropped and
     * duplicates merged.
     */
    static final int MAX_IDS = 200;
    static final int MAX_SIDE = 20000;            // px
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000).
     */
    static final long MAX_DURATION_MS = 86_400_000L;
    static final int MIN_WAVE = 16;
    static final int MAX_WAVE = 128;
    // Blurhash alphabet (base83).
    static final Pattern BLUR = Pattern.compile("[0-9A-Za-z#$%*+,\\-.:;=?@\\[\\]^_{|}~]{6,40}");

    private final LiveKitService liveKitService;
    private final AttachmentRepository attachments;
    private final TalksAttachmentMetaRepository metas;
    private final ObjectProvider<VideoWaveformRepository> waveforms;
    private final JdbcTemplate jdbc;
    private final ExternalConfig config;

    public TalksAttachmentMetaController(LiveKitService liveKitService,
            AttachmentRepository attachments, TalksAttachmentMetaRepository metas,
            ObjectProvider<VideoWaveformRepository> waveforms, JdbcTemplate jdbc,
            ExternalConfig config) {
        this.liveKitService = liveKitService;
        this.attachments = attachments;
        this.metas = metas;
        this.waveforms = waveforms;
        this.jdbc = jdbc;
        this.config = config;
    }

    /** PUT one attachment's metadata (uploader only — the owner of the attachment). */
    @PutMapping("/attachments/{attachmentId}/meta")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Store size / duration / waveform / blur of my own uploaded attachment")
    public ResponseEntity<Object> putMeta(@PathVariable UUID attachmentId,
            @RequestBody(required = false) Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        // The 503 comes before any lookup, so nothing is read or written while LiveKit is
        // unconfigured.
        if (!config.isLivekitConfigured()) {
            return disabled();
        }
        UUID me = currentUser.getId();
        Optional<Attachment> att = attachments.findById(attachmentId);
        // Ownership check: only the uploader may set it. A soft-deleted or foreign
        // attachment looks identical to a missing one (no existence oracle).
        if (att.isEmpty() || att.get().isDeleted() || !me.equals(att.get().getOwnerId())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Attachment not found", "ATTACHMENT_NOT_FOUND"));
        }
        // A missing body changes no field, but the row is still saved below with setBy and setAt
        // refreshed.
        Map<String, Object> in = body != null ? body : Map.of();

        // The first PUT for an attachment creates the row. Later PUTs load it, so fields the body
        // omits keep their stored values.
        TalksAttachmentMeta row = metas.findById(attachmentId).orElseGet(
                () -> new TalksAttachmentMeta(attachmentId, null, null, null, null, null, me, null));
        try {
            // Per-field update semantics: a field absent from the body is untouched
            // (leaves the stored value as-is), and a field explicitly null clears
            // that one field.
            if (in.containsKey("width"))      row.setWidth(intIn(in.get("width"), 1, MAX_SIDE, "width"));
            if (in.containsKey("height"))     row.setHeight(intIn(in.get("height"), 1, MAX_SIDE, "height"));
            if (in.containsKey("durationMs")) row.setDurationMs(
                    longIn(in.get("durationMs"), 0, MAX_DURATION_MS, "durationMs"));
            if (in.containsKey("waveform"))   row.setWaveform(waveformIn(in.get("waveform")));
            if (in.containsKey("blur"))       row.setBlur(blurIn(in.get("blur")));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_VALIDATION"));
        }
        // This is reached only when every supplied field passed validation, so a rejected body
        // never gets saved.
        row.setSetBy(me);
        row.setSetAt(new Date());
        metas.save(row);
        return ResponseEntity.ok(dto(row, null));
    }

    /**
     * GET batch metadata for a set of attachments of one room. Only "findable"
     * attachments are answered (see class doc) — anything else is omitted, so the
     * response never confirms that a foreign/deleted attachment exists.
     */
    @GetMapping("/{roomId}/attachments/meta")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Metadata of this chat's attachments, by ids (≤200)")
    public ResponseEntity<Object> listMeta(@PathVariable UUID roomId,
            @RequestParam(value = "ids", required = false) String ids,
            @CurrentUser UserPrincipal currentUser) {
        if (!config.isLivekitConfigured()) {
            return disabled();
        }
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        UUID me = currentUser.getId();
        // A deleted room, or one the caller cannot access, gets the same 404 as a missing one.
        if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
        }

        // ≤200 syntactically-valid ids, preserving the caller's order.
        Set<UUID> requested = new LinkedHashSet<>();
        if (ids != null) {
            for (String s : ids.split(",")) {
                // Malformed ids are dropped silently instead of failing the request. The
                // LinkedHashSet merges repeats, so 300 copies of one id count as one.
                UUID id = TalksHideController.parseUuid(s);
                if (id != null) {
                    requested.add(id);
                }
            }
        }
        if (requested.size() > MAX_IDS) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "Too many ids", "TOO_MANY_IDS"));
        }

        List<Attachment> visible = visibleInRoom(roomId, requested);
        // An empty result returns early, so the meta table is never queried with an empty id list.
        if (visible.isEmpty()) {
            return ResponseEntity.ok(Map.of("items", List.of()));
        }
        List<UUID> visibleIds = visible.stream().map(Attachment::getId).toList();
        Map<UUID, TalksAttachmentMeta> byId = new HashMap<>();
        for (TalksAttachmentMeta m : metas.findAllById(visibleIds)) {
            byId.put(m.getAttachmentId(), m);
        }

        // Duration fallback: the attachment's own positive duration is preferred;
        // otherwise a measured duration from the waveform repository is used.
        Map<UUID, Long> measured = measuredDurations(visible, byId);

        List<Map<String, Object>> items = new ArrayList<>();
        for (Attachment a : visible) {
            TalksAttachmentMeta m = byId.get(a.getId());
            // A stored duration of 0 on the attachment counts as absent, and the measured value is
            // used instead.
            Long fallback = a.getDurationMs() != null && a.getDurationMs() > 0
                    ? a.getDurationMs() : measured.get(a.getId());
            if (m == null && fallback == null) {
                continue; // nothing to report for this one — omit
            }
            // An attachment with no meta row but with a duration still gets an entry. This
            // placeholder has every field null, so only durationMs is filled, from the fallback.
            items.add(dto(m != null ? m : new TalksAttachmentMeta(
                    a.getId(), null, null, null, null, null, null, null), fallback));
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    /**
     * Of the requested ids, the ones that are live attachments bound (via their
     * message) to a live message of this room.
     */
    List<Attachment> visibleInRoom(UUID roomId, Set<UUID> requested) {
        if (requested.isEmpty()) {
            return List.of();
        }
        List<Attachment> candidates = new ArrayList<>();
        Set<UUID> parents = new LinkedHashSet<>();
        for (Attachment a : attachments.findAllById(requested)) {
            // Attachments that are soft-deleted or have no parent can never be tied to a message,
            // so they are skipped before the room query.
            if (a == null || a.isDeleted() || a.getParentId() == null) {
                continue;
            }
            // The parent type is trimmed and compared without regard to case, so " chatmessage "
            // still matches CHATMESSAGE.
            String pt = a.getParentType() == null ? "" : a.getParentType().trim().toUpperCase(Locale.ROOT);
            if (!ParentType.CHATMESSAGE.name().equals(pt)) {
                continue;
            }
            candidates.add(a);
            parents.add(a.getParentId());
        }
        if (candidates.isEmpty()) {
            return List.of();
        }
        // One query checks all parent messages at once, instead of one query per attachment.
        Set<UUID> ok = new LinkedHashSet<>(liveMessagesOfRoom(roomId, parents));
        List<Attachment> out = new ArrayList<>();
        for (Attachment a : candidates) {
            if (ok.contains(a.getParentId())) {
                out.add(a);
            }
        }
        return out;
    }

    /**
     * The subset of {@code messageIds} that are live (not deleted) messages of this room.
     */
    List<UUID> liveMessagesOfRoom(UUID roomId, Set<UUID> messageIds) {
        if (messageIds.isEmpty()) {
            return List.of();
        }
        List<Object> args = new ArrayList<>();
        // The room id must be the first argument because it binds the first placeholder. The
        // message ids follow in the same order as the IN list.
        args.add(roomId.toString());
        messageIds.forEach(id -> args.add(id.toString()));
        // Only generated placeholders are joined into the SQL; every value is bound, and the
        // placeholder count equals messageIds.size().
        return jdbc.query(
                "SELECT id FROM livekit_chat_messages WHERE room_id = ? AND deleted = false"
                        + " AND id IN (" + TalksChatRowsService.placeholders(messageIds.size()) + ")",
                (rs, i) -> UUID.fromString(rs.getString(1).trim()),
                args.toArray());
    }

    /**
     * Duration fallbacks from the waveform repository for the visible
     * attachments that have no explicitly stored duration and whose declared
     * MIME is audio or video. Keyed by the attachment id. Only the duration
     * is taken. Best-effort — an unavailable repository or any runtime error
     * just means "no fallback", never a failed request.
     */
    private Map<UUID, Long> measuredDurations(List<Attachment> visible, Map<UUID, TalksAttachmentMeta> byId) {
        // The waveform repository bean is optional; without it there is simply no fallback.
        VideoWaveformRepository repo = waveforms.getIfAvailable();
        if (repo == null) {
            return Map.of();
        }
        List<UUID> need = new ArrayList<>();
        for (Attachment a : visible) {
            TalksAttachmentMeta m = byId.get(a.getId());
            // Only a duration in the meta row counts here. Attachments may still be looked up even
            // when the attachment itself has a duration, and the list loop then prefers the
            // attachment's value.
            boolean has = m != null && m.getDurationMs() != null;
            String mime = a.getContentType() == null ? "" : a.getContentType().toLowerCase(Locale.ROOT);
            if (!has && (mime.startsWith("audio/") || mime.startsWith("video/"))) {
                need.add(a.getId());
            }
        }
        if (need.isEmpty()) {
            return Map.of();
        }
        try {
            Map<UUID, Long> out = new HashMap<>();
            for (Object[] r : repo.findDurationsByAttachmentIds(need)) {
                // Defensive check on the row shape: a malformed row is skipped
                // rather than failing the whole batch-meta request.
                if (r == null || r.length < 2 || !(r[0] instanceof UUID id)
                        || !(r[1] instanceof Number n) || n.longValue() <= 0) {
                    continue;
                }
                // If the repository returns several rows for one attachment, the first positive
                // one wins.
                out.putIfAbsent(id, n.longValue());
            }
            return out;
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    // ------------------------------------------------------------------
    // DTO + validation
    // ------------------------------------------------------------------

    static Map<String, Object> dto(TalksAttachmentMeta m, Long fallbackDuration) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("attachmentId", m.getAttachmentId().toString());
        d.put("width", m.getWidth());
        d.put("height", m.getHeight());
        // Explicit PUT value wins; the measured fallback only fills the gap.
        d.put("durationMs", m.getDurationMs() != null ? m.getDurationMs() : fallbackDuration);
        d.put("waveform", parseWaveform(m.getWaveform()));
        d.put("blur", m.getBlur());
        return d;
    }

    static Integer intIn(Object v, int min, int max, String name) {
        if (v == null) {
            return null;
        }
        // Rejects fractional values: 12.0 passes, while 12.5 fails because it differs from its
        // nearest whole number.
        if (!(v instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
        long x = n.longValue();
        if (x < min || x > max) {
            throw new IllegalArgumentException(name + " is out of range");
        }
        // The range check has already bounded x to at most MAX_SIDE, so the narrowing cast cannot
        // overflow.
        return (int) x;
    }

    static Long longIn(Object v, long min, long max, String name) {
        if (v == null) {
            return null;
        }
        if (!(v instanceof Number n)) {
            throw new IllegalArgumentException(name + " must be a number");
        }
        // Unlike width and height, a fractional duration is accepted and rounded: 1500.6 becomes
        // 1501, 1500.4 becomes 1500.
        long x = Math.round(n.doubleValue());
        if (x < min || x > max) {
            throw new IllegalArgumentException(name + " is out of range");
        }
        return x;
    }

    /** Accept 16..128 values in 0..1; store compactly as a JSON array string. */
    static String waveformIn(Object v) {
        if (v == null) {
            return null;
        }
        // The length is checked before the elements, so a list that is too short or too long fails
        // without inspecting its values.
        if (!(v instanceof List<?> list) || list.size() < MIN_WAVE || list.size() > MAX_WAVE) {
            throw new IllegalArgumentException("waveform must be " + MIN_WAVE + ".." + MAX_WAVE + " numbers");
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof Number n)) {
                throw new IllegalArgumentException("waveform must be " + MIN_WAVE + ".." + MAX_WAVE + " numbers");
            }
            double x = n.doubleValue();
            // NaN needs its own test because every comparison with NaN is false, so it would slip
            // past the range checks. Infinity fails x > 1.
            if (Double.isNaN(x) || x < 0 || x > 1) {
                throw new IllegalArgumentException("waveform values must be within 0..1");
            }
            if (i > 0) {
                sb.append(',');
            }
            // Each value is rounded half-up to three decimals and trailing zeros are dropped:
            // 0.12345 is stored as "0.123", 0.0005 as "0.001", 0.5 as "0.5" and 1.0 as "1".
            sb.append(BigDecimal.valueOf(x).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        return sb.append(']').toString();
    }

    static String blurIn(Object v) {
        if (v == null) {
            return null;
        }
        // A non-string value, such as a number, fails with the same message as a malformed string.
        if (!(v instanceof String s) || !BLUR.matcher(s).matches()) {
            throw new IllegalArgumentException("blur must be a blurhash of 6..40 characters");
        }
        return s;
    }

    /** Parse the stored compact JSON array of 0..1 numbers back into a list. */
    static List<Double> parseWaveform(String stored) {
        // The inverse of waveformIn. "[]" or any shorter string counts as no waveform, and one
        // unparsable element discards the whole list rather than returning part of it.
        if (stored == null || stored.length() < 2) {
            return null;
        }
        String inner = stored.substring(1, stored.length() - 1).trim();
        if (inner.isEmpty()) {
            return null;
        }
        List<Double> out = new ArrayList<>();
        for (String p : inner.split(",")) {
            try {
                out.add(Double.parseDouble(p.trim()));
            } catch (NumberFormatException e) {
                return null; // corrupted → unknown
            }
        }
        return out;
    }

    private static ResponseEntity<Object> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));
    }
}
