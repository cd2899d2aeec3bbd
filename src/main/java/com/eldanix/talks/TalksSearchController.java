package com.eldanix.talks;

import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Поиск и медиа чата: короткие страницы с курсором.
 *
 * <p>Поиск в чате — по началу слова, начиная с одной буквы. Кандидатов выбирает
 * SQL-фильтр (`~*` с `\m` в Postgres). Совпадения приходят готовыми смещениями и
 * длинами, чтобы клиент подсветил их без своего разбора.
 *
 * <p>Счётчик совпадений ограничен: если их больше пятисот, сообщаем «500+».
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: in-chat search, media tabs, who reacted")
public class TalksSearchController {

    // Inclusive upper bound for a page size.
    static final int MAX_LIMIT = 100;
    // Beyond this the counter reports a lower bound instead of counting every match.
    static final int TOTAL_CAP = 500;
    /**
     * Longer needles are cut to this many characters after stripping, not rejected.
     */
    static final int MAX_QUERY_CHARS = 200;

    // Accepted media viewer kinds; anything else is rejected with 400 before any DB work.
    static final Set<String> MEDIA_KINDS =
            Set.of("photo", "video", "file", "voice", "link", "gif");

    /**
     * Отрезок ссылки: протокол, дальше всё до пробела, угловой скобки или кавычки.
     */
    static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    private final LiveKitService liveKitService;
    private final JdbcTemplate jdbc;
    private final AttachmentRepository attachments;
    private final UserRepository users;

    /**
     * Cap for the message body echoed in a search hit (chars). A hit needs a
     * snippet for orientation, not the whole message.
     */
    static final int RESULT_TEXT_CHARS = 1000;

    // Hides messages the caller cleared or hid for themselves; binds the caller's id twice.
    static final String HIDDEN_FOR_VIEWER = " AND created_at > COALESCE("
            + "(SELECT s.cleared_up_to_at FROM talks_chat_read_state s"
            + " WHERE s.room_id = livekit_chat_messages.room_id AND s.user_id = ?),"
            + " TIMESTAMP '1970-01-01')"
            + " AND NOT EXISTS (SELECT 1 FROM talks_message_hidden h"
            + " WHERE h.user_id = ? AND h.message_id = livekit_chat_messages.id)";

    public TalksSearchController(
            LiveKitService liveKitService,
            JdbcTemplate jdbc,
            AttachmentRepository attachments,
            UserRepository users) {
        this.liveKitService = liveKitService;
        this.jdbc = jdbc;
        this.attachments = attachments;
        this.users = users;
    }

    // ── Global search ─────────────────────────────────────────────────────────

    /**
     * Search across every chat the caller can see.
     *
     * <p>"Every chat" is the union of self-chats, local DMs, network DMs, groups
     * and network channels; the room id is bound to that union with
     * `IN (...)`. Every whitespace-separated term must occur in the message.
     */
    @GetMapping("/search")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Search messages across every chat visible to the caller")
    public ResponseEntity<Object> globalSearch(
            @RequestParam(name = "q", required = false) String q,
            @RequestParam(name = "cursor", required = false) String cursor,
            @RequestParam(name = "limit", required = false, defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        String needle = q == null ? "" : q.strip();
        if (needle.isEmpty()) return bad("q required", "ERR_BAD_REQUEST");
        if (needle.length() > MAX_QUERY_CHARS) needle = needle.substring(0, MAX_QUERY_CHARS);

        List<LiveKitRoom> rooms = visibleRooms(currentUser.getId());
        // This returns early because with no rooms the placeholder list would be empty and the SQL
        // would read "IN ()", which Postgres rejects.
        if (rooms.isEmpty()) {
            Map<String, Object> empty = new LinkedHashMap<>();
            empty.put("items", List.of());
            empty.put("hasMore", false);
            empty.put("nextCursor", null);
            return ResponseEntity.ok(empty);
        }

        // Room names and types are joined into each hit here.
        Map<UUID, LiveKitRoom> roomById = new LinkedHashMap<>();
        for (LiveKitRoom r : rooms) roomById.put(r.getId(), r);

        int size = clamp(limit);
        Cursor c = Cursor.decode(cursor);
        // Terms are split on whitespace, and each must occur somewhere in the message as a
        // substring, not at a word start. "foo bar" adds two LIKE clauses, and both must match.
        List<String> terms = List.of(needle.split("\\s+")).stream()
                .filter(s -> !s.isBlank())
                .toList();

        // One "?" per visible room. Args must follow the same order as the SQL text: every room
        // id, then the caller id twice for HIDDEN_FOR_VIEWER, then one pattern per term, then the
        // cursor pair.
        String placeholders = String.join(",", Collections.nCopies(rooms.size(), "?"));
        // HIDDEN_FOR_VIEWER refers to livekit_chat_messages by its bare table name, so this FROM
        // must not give the table an alias. Its two caller-id parameters come right after the room
        // ids in args.
        StringBuilder sql = new StringBuilder(
                "SELECT id, room_id, created_at, message, sender_id, sender_name, message_type"
                        + " FROM livekit_chat_messages"
                        + " WHERE room_id IN (" + placeholders + ")"
                        + " AND call_session_id IS NULL AND deleted = false"
                        + " AND message_type NOT IN ('SYSTEM','CALL_EVENT','REACTION')"
                        // "Clear history" and hidden messages are per-user, so
                        // they apply to search across chats too.
                        + HIDDEN_FOR_VIEWER);
        List<Object> args = new ArrayList<>();
        rooms.forEach(r -> args.add(r.getId().toString()));
        args.add(currentUser.getId().toString());
        args.add(currentUser.getId().toString());
        for (String t : terms) {
            // The Java "\\" is a single backslash in SQL, the escape character sqlLikeEscape uses.
            // LOWER on both sides makes the match case-insensitive.
            sql.append(" AND LOWER(message) LIKE LOWER(?) ESCAPE '\\'");
            args.add("%" + sqlLikeEscape(t) + "%");
        }
        if (c != null) {
            // This is keyset paging on the pair (created_at, id). The id tie-break stops rows with
            // equal created_at from being repeated or skipped. The comparison direction must match
            // the ORDER BY below.
            sql.append(" AND (created_at, id) < (?, ?)");
            args.add(c.at());
            args.add(c.id());
        }
        // One extra row is fetched to learn whether another page exists without counting.
        sql.append(" ORDER BY created_at DESC, id DESC LIMIT ").append(size + 1);

        List<Map<String, Object>> items = new ArrayList<>();
        List<Cursor> cursors = new ArrayList<>();
        jdbc.query(
                sql.toString(),
                (RowCallbackHandler) rs -> {
                    String id = rs.getString(1).trim();
                    UUID roomId = UUID.fromString(rs.getString(2).trim());
                    Timestamp at = rs.getTimestamp(3);
                    LiveKitRoom room = roomById.get(roomId);
                    if (room == null) return;
                    Map<String, Object> hit = new LinkedHashMap<>();
                    hit.put("messageId", id);
                    hit.put("roomId", roomId.toString());
                    hit.put("roomType", room.getType() == null ? null : room.getType().name());
                    hit.put("roomName", room.getName());
                    hit.put("createdAt", at);
                    hit.put("message", clip(rs.getString(4)));
                    String sender = rs.getString(5);
                    hit.put("senderId", sender == null ? null : sender.trim());
                    hit.put("senderName", rs.getString(6));
                    hit.put("messageType", rs.getString(7));
                    items.add(hit);
                    cursors.add(new Cursor(at, id));
                },
                args.toArray());

        // The extra row only signals hasMore. It is dropped, and nextCursor is the last row kept.
        // With size 50 and 51 rows read, 50 are returned and the cursor is the 50th.
        boolean hasMore = items.size() > size;
        if (hasMore) {
            items.remove(items.size() - 1);
            cursors.remove(cursors.size() - 1);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("hasMore", hasMore);
        out.put("nextCursor", hasMore ? cursors.get(cursors.size() - 1).encode() : null);
        return ResponseEntity.ok(out);
    }

    // ── In-chat search ─────────────────────────────────────────────────────────

    /**
     * Search messages inside one chat by word start, from one letter up, with a
     * capped total and highlight offsets per hit.
     */
    @GetMapping("/{roomId}/search")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "In-chat search by word start, from one letter, with total")
    public ResponseEntity<Object> search(
            @PathVariable UUID roomId,
            @RequestParam(name = "q", required = false) String q,
            @RequestParam(name = "cursor", required = false) String cursor,
            @RequestParam(name = "limit", required = false, defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        // Room access is checked before q is validated, so an unknown or forbidden room gives 404
        // or 403 even when q is empty.
        ResponseEntity<Object> denied = checkRoom(currentUser.getId(), roomId);
        if (denied != null) return denied;
        String needle = q == null ? "" : q.strip();
        if (needle.isEmpty()) return bad("q required", "ERR_BAD_REQUEST");
        if (needle.length() > MAX_QUERY_CHARS) needle = needle.substring(0, MAX_QUERY_CHARS);
        int size = clamp(limit);

        // Start-of-word, not start-of-message: Postgres `\m` decides where a word
        // begins, the rest of the needle is matched literally, case-insensitively.
        String regex = "\\m" + pgRegexEscape(needle);

        // The count query and the page query share this text, and both bind the room id first,
        // then the caller id twice for HIDDEN_FOR_VIEWER, then the regex.
        StringBuilder head = new StringBuilder()
                .append(" FROM livekit_chat_messages")
                .append(" WHERE room_id = ?")
                .append(" AND call_session_id IS NULL AND deleted = false")
                .append(" AND message_type NOT IN ('SYSTEM','CALL_EVENT','REACTION','STICKER','GIF')")
                .append(HIDDEN_FOR_VIEWER)
                .append(" AND message ~* ?");
        // The count is bounded (the subquery stops at TOTAL_CAP+1), so the total
        // shown is "N" or "500+".
        Integer total = jdbc.queryForObject(
                "SELECT COUNT(*) FROM (SELECT 1" + head + " LIMIT " + (TOTAL_CAP + 1) + ") x",
                Integer.class,
                roomId.toString(), currentUser.getId().toString(), currentUser.getId().toString(), regex);
        // The count subquery stops at TOTAL_CAP+1, so t is always between 0 and 501.
        int t = total == null ? 0 : total;

        // The count ignores the cursor, so total stays the same on every page.
        Cursor c = Cursor.decode(cursor);
        List<Object> args = new ArrayList<>(List.of(roomId.toString(),
                currentUser.getId().toString(), currentUser.getId().toString(), regex));
        StringBuilder sql = new StringBuilder(head);
        if (c != null) {
            sql.append(" AND (created_at, id) < (?, ?)");
            args.add(c.at());
            args.add(c.id());
        }
        sql.append(" ORDER BY created_at DESC, id DESC LIMIT ").append(size + 1);

        Pattern highlight = wordStart(needle);
        List<Map<String, Object>> items = new ArrayList<>();
        List<Cursor> cursors = new ArrayList<>();
        jdbc.query(
                "SELECT id, created_at, reply_to_id, message, sender_id, sender_name, message_type" + sql,
                (RowCallbackHandler) rs -> {
                    String id = rs.getString(1).trim();
                    Timestamp at = rs.getTimestamp(2);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("messageId", id);
                    m.put("createdAt", at);
                    String reply = rs.getString(3);
                    m.put("replyToId", reply != null ? reply.trim() : null);
                    // Offsets are measured in the full message text, before clip() shortens the
                    // echoed body.
                    m.put("offsets", offsets(highlight, rs.getString(4)));
                    String sender = rs.getString(5);
                    m.put("senderId", sender != null ? sender.trim() : null);
                    m.put("senderName", rs.getString(6));
                    m.put("messageType", rs.getString(7));
                    m.put("message", clip(rs.getString(4)));
                    items.add(m);
                    cursors.add(new Cursor(at, id));
                },
                args.toArray());

        boolean hasMore = items.size() > size;
        if (hasMore) { items.remove(items.size() - 1); cursors.remove(cursors.size() - 1); }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        // 37 matches give total 37 with totalCapped false. 501 matches give total 500 with
        // totalCapped true.
        out.put("total", Math.min(t, TOTAL_CAP));
        out.put("totalCapped", t > TOTAL_CAP);
        out.put("hasMore", hasMore);
        out.put("nextCursor", hasMore ? cursors.get(cursors.size() - 1).encode() : null);
        return ResponseEntity.ok(out);
    }

    // ── Media tabs ─────────────────────────────────────────────────────────────

    /**
     * One row from `livekit_chat_messages` as the media tabs need it: photo,
     * video, file and voice hang off `attachment_ids`, gifs are
     * `message_type='GIF'` with the URL as text, links live inline in the text.
     */
    record Row(String id, Timestamp at, String senderId, String senderName,
               String type, String text, String attachmentIds) {}

    /**
     * All media of a chat by kind, one keyset page. Walks message batches of a
     * hundred, at most twenty of them, and stops as soon as the page is full.
     */
    @GetMapping("/{roomId}/media")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "All media of a chat by kind, newest first, with a cursor")
    public ResponseEntity<Object> media(
            @PathVariable UUID roomId,
            @RequestParam(name = "mediaKind", required = false, defaultValue = "photo") String mediaKind,
            @RequestParam(name = "cursor", required = false) String cursor,
            @RequestParam(name = "limit", required = false, defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        ResponseEntity<Object> denied = checkRoom(currentUser.getId(), roomId);
        if (denied != null) return denied;
        // Locale.ROOT makes lowercasing give the same result under any default locale.
        String kind = mediaKind.toLowerCase(Locale.ROOT);
        if (!MEDIA_KINDS.contains(kind)) return bad("Unknown mediaKind", "ERR_BAD_REQUEST");

        int size = clamp(limit);
        Cursor c = Cursor.decode(cursor);
        List<Map<String, Object>> items = new ArrayList<>();
        // last starts at the incoming cursor. It stays equal to it only when no row was read,
        // which the hasMore check below relies on.
        Cursor last = c;
        // The scan budget is at most 20 batches of 100, so 2000 messages per request. For a sparse
        // kind the page can end with fewer than size items while hasMore is still true.
        for (int round = 0; round < 20; round++) {
            List<Row> rows = messageBatch(roomId, kind, last, 100);
            if (rows.isEmpty()) break;
            Map<UUID, Attachment> byId = loadAttachments(rows);
            for (Row r : rows) {
                last = new Cursor(r.at(), r.id());
                items.addAll(itemsOf(kind, r, byId));
                // All items of a row are added before this check, so a page can run past size.
                // With size 50, 49 items so far and a row holding 3 photos, the page has 52 items.
                // The cursor then points at that row, so the next page starts below it with no
                // repeats.
                if (items.size() >= size) break;
            }
            // A batch shorter than 100 means the query reached the oldest matching message.
            if (items.size() >= size || rows.size() < 100) break;
        }

        // hasMore is only claimed when the cursor actually moved; otherwise a
        // caller following hasMore would re-request the same cursor forever.
        boolean hasMore = last != null && !last.equals(c) && hasOlder(roomId, kind, last);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        // A total is only produced for `file` and `link`; other kinds omit the field.
        Integer total = mediaTotal(roomId, kind);
        if (total != null) out.put("total", total);
        out.put("hasMore", hasMore);
        out.put("nextCursor", hasMore && last != null ? last.encode() : null);
        return ResponseEntity.ok(out);
    }

    /**
     * Точное число вложений чата без чтения самих строк вложений: вложения
     * сообщений плюс GIF-сообщения.
     */
    @GetMapping("/{roomId}/media/summary")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Exact attachment total for a chat without loading attachment rows")
    public ResponseEntity<Object> mediaSummary(
            @PathVariable UUID roomId,
            @CurrentUser UserPrincipal currentUser) {
        ResponseEntity<Object> denied = checkRoom(currentUser.getId(), roomId);
        if (denied != null) return denied;
        // GIF messages count once each as messages, and their attachments are left out by the <>
        // 'GIF' filter, so a GIF is not counted twice. roomId is bound once per subquery.
        Integer total = jdbc.queryForObject(
                "SELECT ("
                        + " SELECT COUNT(*) FROM attachments a"
                        + " JOIN livekit_chat_messages m ON m.id = a.parentid"
                        + " WHERE m.room_id = ? AND m.call_session_id IS NULL AND m.deleted = false"
                        + " AND a.parenttype = 'CHATMESSAGE' AND a.is_deleted = false"
                        + " AND m.message_type <> 'GIF'"
                        + ") + ("
                        + " SELECT COUNT(*) FROM livekit_chat_messages m"
                        + " WHERE m.room_id = ? AND m.call_session_id IS NULL AND m.deleted = false"
                        + " AND m.message_type = 'GIF'"
                        + ")",
                Integer.class,
                roomId.toString(), roomId.toString());
        return ResponseEntity.ok(Map.of("total", total == null ? 0 : total));
    }

    /** Keyset page of message rows for a media kind, not yet attachment-resolved. */
    private List<Row> messageBatch(UUID roomId, String kind, Cursor after, int n) {
        List<Object> args = new ArrayList<>();
        args.add(roomId.toString());
        // The default branch covers photo, video, file and voice. Any message with attachments is
        // a candidate, and itemsOf bins them by kind. Both '' and '[]' mean no attachments. The
        // link filter is coarse, and the URL pattern in itemsOf decides what counts as a link.
        String filter = switch (kind) {
            case "link" -> " AND message ~* 'https?://'";
            case "gif" -> " AND message_type = 'GIF'";
            default -> " AND attachment_ids IS NOT NULL AND attachment_ids <> ''"
                    + " AND attachment_ids <> '[]'";
        };
        StringBuilder sql = new StringBuilder("SELECT id, created_at, sender_id, sender_name,"
                + " message_type, message, attachment_ids FROM livekit_chat_messages"
                + " WHERE room_id = ? AND call_session_id IS NULL AND deleted = false")
                .append(filter);
        if (after != null) {
            sql.append(" AND (created_at, id) < (?, ?)");
            args.add(after.at());
            args.add(after.id());
        }
        // n is 100 for page batches and 1 for the hasOlder probe.
        sql.append(" ORDER BY created_at DESC, id DESC LIMIT ").append(n);
        return jdbc.query(sql.toString(), (rs, rn) -> new Row(
                rs.getString(1).trim(),
                rs.getTimestamp(2),
                rs.getString(3) != null ? rs.getString(3).trim() : null,
                rs.getString(4),
                rs.getString(5),
                rs.getString(6),
                rs.getString(7)), args.toArray());
    }

    /** True when at least one more candidate message of this kind exists below the cursor. */
    private boolean hasOlder(UUID roomId, String kind, Cursor after) {
        // This probes a single row rather than counting.
        return !messageBatch(roomId, kind, after, 1).isEmpty();
    }

    /**
     * Total for the `file` and `link` kinds, or `null` for kinds whose count is
     * not produced here.
     */
    private Integer mediaTotal(UUID roomId, String kind) {
        // This mirrors the "file" bin of kindOf: not a VOICE message and not image, video or
        // audio. image/gif is excluded because kindOf bins it as gif. A null content type becomes
        // '' and counts as a file, as in kindOf.
        if ("file".equals(kind)) {
            return jdbc.queryForObject(
                    "SELECT COUNT(*) FROM attachments a"
                            + " JOIN livekit_chat_messages m ON m.id = a.parentid"
                            + " WHERE m.room_id = ? AND m.call_session_id IS NULL AND m.deleted = false"
                            + " AND a.parenttype = 'CHATMESSAGE' AND a.is_deleted = false"
                            + " AND m.message_type <> 'VOICE'"
                            + " AND LOWER(COALESCE(a.contenttype, '')) NOT LIKE 'image/%'"
                            + " AND LOWER(COALESCE(a.contenttype, '')) NOT LIKE 'video/%'"
                            + " AND LOWER(COALESCE(a.contenttype, '')) NOT LIKE 'audio/%'",
                    Integer.class, roomId.toString());
        }
        // Links are counted per distinct URL per message, the same occurrences
        // the item builder emits.
        if ("link".equals(kind)) {
            // The doubled '' inside the SQL string is a quoted single quote. The 'g' flag yields
            // every match and 'i' ignores case. GROUP BY counts each distinct URL once per
            // message, as the set in itemsOf does. A message with one URL twice plus another URL
            // counts as 2.
            return jdbc.queryForObject(
                    "SELECT COUNT(*) FROM (" +
                            " SELECT m.id, hit[1] AS url FROM livekit_chat_messages m" +
                            " CROSS JOIN LATERAL regexp_matches(m.message, '(https?://[^\\s<>\"'']+)', 'gi') AS hit" +
                            " WHERE m.room_id = ? AND m.call_session_id IS NULL AND m.deleted = false" +
                            " GROUP BY m.id, hit[1]" +
                            ") links",
                    Integer.class, roomId.toString());
        }
        return null;
    }

    /**
     * Load all non-deleted attachment rows referenced by the given messages in
     * one query.
     */
    private Map<UUID, Attachment> loadAttachments(List<Row> rows) {
        // The set merges ids across the whole batch, so a single findAllById serves every row.
        Set<UUID> ids = new LinkedHashSet<>();
        for (Row r : rows) ids.addAll(liveKitService.parseUuidList(r.attachmentIds()));
        Map<UUID, Attachment> byId = new HashMap<>();
        if (ids.isEmpty()) return byId;
        for (Attachment a : attachments.findAllById(ids)) {
            // Deleted attachments are dropped here, and itemsOf skips any id missing from this
            // map.
            if (a != null && !a.isDeleted()) byId.put(a.getId(), a);
        }
        return byId;
    }

    /**
     * Bins an attachment into a viewer tab by MIME type.
     *
     * <p>Voice is decided both by the message type and by an `audio/*` content
     * type, so a voice message with a generic content type still lands in the
     * voice tab.
     */
    static String kindOf(Attachment a, String messageType) {
        // A null content type becomes "", so the attachment falls through to "file" unless the
        // message is VOICE.
        String mime = a.getContentType() == null ? "" : a.getContentType().toLowerCase(Locale.ROOT);
        // Order matters. Voice is tested first, so any attachment of a VOICE message counts as
        // voice. image/gif is tested before image/, otherwise GIFs would land in photo.
        if ("VOICE".equals(messageType) || mime.startsWith("audio/")) return "voice";
        if (mime.startsWith("image/gif")) return "gif";
        if (mime.startsWith("image/")) return "photo";
        if (mime.startsWith("video/")) return "video";
        return "file";
    }

    /**
     * Walk one message row into 0..N viewer items of the requested kind.
     * Links come from the message text, GIF messages carry their URL as text,
     * everything else walks the row's attachments. The same `messageId` may
     * emit multiple items.
     */
    private List<Map<String, Object>> itemsOf(String kind, Row r, Map<UUID, Attachment> byId) {
        List<Map<String, Object>> out = new ArrayList<>();
        if ("link".equals(kind)) {
            // The LinkedHashSet keeps first-seen order and drops a URL repeated within one
            // message.
            Matcher m = URL.matcher(r.text() == null ? "" : r.text());
            Set<String> seen = new LinkedHashSet<>();
            while (m.find()) seen.add(m.group());
            for (String url : seen) {
                Map<String, Object> item = base(r);
                item.put("url", url);
                out.add(item);
            }
            return out;
        }
        // A GIF message's URL is its text. A gif request on a non-GIF row falls through to the
        // attachment walk.
        if ("gif".equals(kind) && "GIF".equals(r.type())) {
            Map<String, Object> item = base(r);
            item.put("url", r.text());
            out.add(item);
            return out;
        }
        for (UUID id : liveKitService.parseUuidList(r.attachmentIds())) {
            Attachment a = byId.get(id);
            if (a == null) continue;
            // Only attachments whose bin equals the requested kind are emitted, in the order they
            // appear in the row.
            if (!kind.equals(kindOf(a, r.type()))) continue;
            Map<String, Object> item = base(r);
            item.put("attachmentId", a.getId().toString());
            item.put("name", a.getOriginalFileName());
            item.put("mime", a.getContentType());
            item.put("size", a.getFileSize());
            item.put("url", "/v1/attachments/" + a.getId());
            out.add(item);
        }
        return out;
    }

    private static Map<String, Object> base(Row r) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("messageId", r.id());
        item.put("createdAt", r.at());
        item.put("senderId", r.senderId());
        item.put("senderName", r.senderName());
        return item;
    }

    // ── Who reacted ────────────────────────────────────────────────────────────

    /**
     * Every reaction on one message, oldest first, with a cursor, optionally
     * filtered by emoji. Local users are resolved to name and avatar; remote
     * reactions fall back to their stored reference and organisation.
     */
    @GetMapping("/{roomId}/messages/{messageId}/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Who reacted to a message, page by page")
    public ResponseEntity<Object> reactions(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @RequestParam(name = "emoji", required = false) String emoji,
            @RequestParam(name = "cursor", required = false) String cursor,
            @RequestParam(name = "limit", required = false, defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        ResponseEntity<Object> denied = checkRoom(currentUser.getId(), roomId);
        if (denied != null) return denied;
        // Only reactions on a message of this chat may be read.
        Integer inRoom = jdbc.queryForObject(
                "SELECT COUNT(*) FROM livekit_chat_messages WHERE id = ? AND room_id = ?",
                Integer.class, messageId.toString(), roomId.toString());
        // The message must belong to roomId. Otherwise access to one room would expose reactions
        // on any message id from other rooms.
        if (inRoom == null || inRoom == 0) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Message not found", "MESSAGE_NOT_FOUND"));
        }

        int size = clamp(limit);
        Cursor c = Cursor.decode(cursor);
        List<Object> args = new ArrayList<>();
        args.add(messageId.toString());
        StringBuilder sql = new StringBuilder(
                "SELECT id, user_id, emoji, created_at, remote_ref, remote_org"
                        + " FROM message_reactions WHERE message_id = ?");
        // A blank emoji means no filter.
        if (emoji != null && !emoji.isBlank()) {
            sql.append(" AND emoji = ?");
            args.add(emoji);
        }
        if (c != null) {
            // Reactions page oldest first, so the cursor uses > with ASC, the reverse of message
            // search.
            sql.append(" AND (created_at, id) > (?, ?)");
            args.add(c.at());
            args.add(c.id());
        }
        sql.append(" ORDER BY created_at ASC, id ASC LIMIT ").append(size + 1);

        List<Object[]> rows = jdbc.query(sql.toString(),
                (rs, rn) -> new Object[]{
                        rs.getString(1).trim(),
                        rs.getString(2).trim(),
                        rs.getString(3),
                        rs.getTimestamp(4),
                        rs.getString(5),
                        rs.getString(6)},
                args.toArray());

        boolean hasMore = rows.size() > size;
        if (hasMore) rows = rows.subList(0, size);

        // One batch for every local user on the page.
        Set<UUID> userIds = new LinkedHashSet<>();
        for (Object[] r : rows) {
            // User ids for which TalksThreadService.uuid gives null are not looked up. Those rows
            // fall back to remote_ref for the name.
            UUID id = TalksThreadService.uuid((String) r[1]);
            if (id != null) userIds.add(id);
        }
        Map<UUID, User> byId = new HashMap<>();
        users.findAllById(userIds).forEach(u -> byId.put(u.getId(), u));

        List<Map<String, Object>> items = new ArrayList<>();
        for (Object[] r : rows) {
            UUID uid = TalksThreadService.uuid((String) r[1]);
            User u = uid != null ? byId.get(uid) : null;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("userId", r[1]);
            m.put("name", u != null ? u.getName() : (String) r[4]);
            m.put("org", r[5]);
            // Deleted or access-disabled users keep their name but get no avatar.
            m.put("avatar", u != null && !u.isDeletedOrAccessDisabled()
                    ? UserAvatarUrl.of(u) : null);
            m.put("emoji", r[2]);
            m.put("at", r[3]);
            items.add(m);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("hasMore", hasMore);
        Object[] lastRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        out.put("nextCursor", hasMore && lastRow != null
                ? new Cursor((Timestamp) lastRow[3], (String) lastRow[0]).encode() : null);
        return ResponseEntity.ok(out);
    }

    // ── Internals ──────────────────────────────────────────────────────────────

    private static int clamp(int limit) {
        // A limit of 0 or -5 becomes 1, and 500 becomes 100.
        return Math.max(1, Math.min(MAX_LIMIT, limit));
    }

    /**
     * Escape `%`, `_`, and the backslash itself for a PG LIKE pattern so a
     * user search for "50%" doesn't match every row.
     */
    static String sqlLikeEscape(String s) {
        // The backslash is escaped first. Otherwise the backslashes added for % and _ would be
        // doubled. "50%_" becomes "50\%\_".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Every chat the caller may read, deduplicated by id: self-chats, DMs,
     * network DMs, groups and network channels.
     */
    List<LiveKitRoom> visibleRooms(UUID userId) {
        // Keying by id keeps a room listed in several sources once, in first-seen order.
        Map<UUID, LiveKitRoom> rooms = new LinkedHashMap<>();
        List.of(
                liveKitService.listSelfChatsForUser(userId),
                liveKitService.listDmsForUser(userId),
                liveKitService.listNetworkDmsForUser(userId),
                liveKitService.listGroupsForUser(userId),
                liveKitService.listNetworkChannelsForUser(userId))
                .forEach(list -> {
                    for (LiveKitRoom room : list) {
                        // Null entries are skipped, and access is checked again for each room.
                        if (room != null && room.getId() != null && liveKitService.canAccessRoom(userId, room)) {
                            rooms.put(room.getId(), room);
                        }
                    }
                });
        return new ArrayList<>(rooms.values());
    }

    record Cursor(Timestamp at, String id) {
        String encode() {
            // The format is "<LocalDateTime text>|<id>". URL-safe Base64 without padding can go
            // into a query string as is.
            String raw = at.toLocalDateTime() + "|" + id;
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(raw.getBytes(StandardCharsets.UTF_8));
        }
        /** Decode; returns null on any malformed input so a bad cursor never 500s. */
        static Cursor decode(String s) {
            if (s == null || s.isBlank()) return null;
            try {
                String raw = new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
                // The limit of 2 splits only at the first "|".
                String[] p = raw.split("\\|", 2);
                // The id half must be accepted by TalksThreadService.uuid. Otherwise the cursor is
                // dropped and the request starts from the first page.
                if (p.length != 2 || TalksThreadService.uuid(p[1]) == null) return null;
                // The round trip through LocalDateTime keeps fractional seconds, so the cursor
                // compares exactly against created_at.
                return new Cursor(Timestamp.valueOf(LocalDateTime.parse(p[0])), p[1]);
            } catch (RuntimeException e) {
                // Any Base64 or date parse failure lands here and is treated as "no cursor".
                return null;
            }
        }
    }

    private ResponseEntity<Object> checkRoom(UUID me, UUID roomId) {
        // A missing room gives 404 before access is checked, which gives 403.
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        if (room.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
        }
        if (!liveKitService.canAccessRoom(me, room.get())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
        }
        return null;
    }

    private static ResponseEntity<Object> bad(String message, String code) {
        return ResponseEntity.badRequest().body(new ApiErrorResponse(false, message, code));
    }

    /**
     * A regex body that matches `needle` literally and is safe to hand to
     * Postgres after `\m`.
     */
    static String pgRegexEscape(String s) {
        // The capacity covers the worst case, where every character gets a backslash.
        StringBuilder b = new StringBuilder(s.length() * 2);
        // A backslash before a letter or digit would form a regex escape such as \d or a
        // back-reference, so those characters stay bare. For example, "c++" becomes "c\+\+", and
        // the full regex is "\mc\+\+".
        s.codePoints().forEach(cp -> {
            // Letters, digits and spaces pass as-is; other ASCII characters are
            // backslash-escaped, non-ASCII ones are not special to Postgres.
            if (Character.isLetterOrDigit(cp) || cp == ' ') b.appendCodePoint(cp);
            else if (cp < 0x80) b.append('\\').appendCodePoint(cp);
            else b.appendCodePoint(cp);
        });
        return b.toString();
    }

    /**
     * The needle, case-insensitively, where it is not preceded by a letter, a
     * digit or an underscore.
     */
    static Pattern wordStart(String needle) {
        // Pattern.quote makes the needle literal. UNICODE_CASE extends case-insensitivity to
        // non-ASCII letters such as Cyrillic.
        return Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(needle),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Up to twenty `[start, length]` pairs in UTF-16 code units. */
    static List<List<Integer>> offsets(Pattern p, String text) {
        List<List<Integer>> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = p.matcher(text);
        // At most 20 pairs per message. Matches past that are not reported.
        while (m.find() && out.size() < 20) {
            out.add(List.of(m.start(), m.end() - m.start()));
        }
        return out;
    }

    static String clip(String text) {
        // The length is counted in UTF-16 code units, the same unit as the offsets.
        if (text == null || text.length() <= RESULT_TEXT_CHARS) return text;
        return text.substring(0, RESULT_TEXT_CHARS);
    }
}
