package com.eldanix.talks;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Cursor paging over a chat's own history: the top-level feed and the replies inside one thread.
 *
 * <p>A <b>position</b> is {@code (created_at, id)}. The cursor is the opaque
 * {@code base64(ISO-8601(created_at)|uuid)} and it comes from the <b>resolved</b> row.
 *
 * <ul>
 *   <li><b>feed</b> — {@code room_id = ? AND call_session_id IS NULL AND deleted = false AND
 *       reply_to_id IS NULL}: top-level messages only.
 *   <li><b>thread</b> — {@code reply_to_id = <root> AND room_id = ? AND call_session_id IS NULL AND
 *       deleted = false}, on the reply's own {@code created_at}.
 * </ul>
 */
@Service
@Profile("!desktop")
public class TalksHistoryService {

    /** Top-level feed: no call messages, no deleted ones, no replies. */
    static final String FEED =
            " room_id = ? AND call_session_id IS NULL AND deleted = false AND reply_to_id IS NULL";

    /** One reply window: all replies of a root, in one room. */
    static final String THREAD =
            " reply_to_id = ? AND room_id = ? AND call_session_id IS NULL AND deleted = false";

    private final JdbcTemplate jdbc;

    /** A point in the timeline: ({@code createdAt}, {@code id}). */
    public record Pos(Timestamp at, UUID id) {}

    /** What a message carries for history purposes, plus the window it belongs to. */
    public record Anchor(Pos pos, UUID roomId, UUID replyToId, boolean inCall, boolean deleted) {}

    public TalksHistoryService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Opaque cursor of a position. */
    public static String encode(Pos p) {
        // Instant.toString keeps sub-second digits, so a decoded cursor compares exactly against
        // created_at.
        String raw = p.at().toInstant().toString() + "|" + p.id();
        // URL-safe alphabet with no padding, so the cursor can go into a query string without
        // escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /** Returns {@code null} on a blank, corrupt or truncated cursor — callers answer with a 400. */
    public static Pos decode(String cursor) {
        if (cursor == null || cursor.isBlank()) return null;
        try {
            String raw = new String(Base64.getUrlDecoder().decode(cursor.trim()), StandardCharsets.UTF_8);
            // If there is no '|', bar is -1 and substring throws. That exception is caught below
            // and becomes null.
            int bar = raw.indexOf('|');
            return new Pos(Timestamp.from(Instant.parse(raw.substring(0, bar))),
                    UUID.fromString(raw.substring(bar + 1)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Null if the message does not exist. */
    public Anchor anchor(UUID messageId) {
        // The id is bound as text. Ids are read back as strings and trimmed before parsing, so
        // trailing padding does not fail UUID.fromString.
        List<Anchor> rows = jdbc.query(
                "SELECT created_at, id, room_id, reply_to_id, call_session_id, deleted"
                        + " FROM livekit_chat_messages WHERE id = ?",
                (rs, i) -> new Anchor(new Pos(rs.getTimestamp(1), UUID.fromString(rs.getString(2).trim())),
                        TalksCallInfoService.uuidOrNull(rs.getString(3)),
                        TalksCallInfoService.uuidOrNull(rs.getString(4)),
                        rs.getString(5) != null, rs.getBoolean(6)),
                messageId.toString());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One page to the past, oldest first. An empty list means "no more to the past". */
    public List<Pos> feedBefore(UUID roomId, Pos before, int n) {
        // Like every page() call, this can return n + 1 rows. Callers trim the extra row.
        return page(FEED, List.of(roomId.toString()), before, n, false, false);
    }

    /** One page to the future (newer than the cursor), oldest first. */
    public List<Pos> feedAfter(UUID roomId, Pos after, int n) {
        return page(FEED, List.of(roomId.toString()), after, n, true, false);
    }

    /** A page <b>including</b> the cursor itself — the anchor's own window around it. */
    public List<Pos> feedFrom(UUID roomId, Pos from, int n) {
        // The page starts with the cursor row itself, if it is still a live feed row.
        return page(FEED, List.of(roomId.toString()), from, n, true, true);
    }

    /**
     * A window for {@code ?date=}: the first message at or after the given moment.
     * Past the end of history the window is the tail; an empty history has no anchor.
     */
    public Pos feedAtDate(UUID roomId, Timestamp at) {
        // This repeats the FEED filter inline. Ascending order with LIMIT 1 picks the earliest row
        // at or after the moment.
        List<Pos> after = jdbc.query(
                "SELECT created_at, id FROM livekit_chat_messages"
                        + " WHERE room_id = ? AND call_session_id IS NULL AND deleted = false"
                        + " AND reply_to_id IS NULL AND created_at >= ?"
                        + " ORDER BY created_at ASC, id ASC LIMIT 1",
                (rs, i) -> new Pos(rs.getTimestamp(1), UUID.fromString(rs.getString(2).trim())),
                roomId.toString(), at);
        if (!after.isEmpty()) return after.get(0);
        List<Pos> before = feedBefore(roomId, null, 1);
        return before.isEmpty() ? null : before.get(before.size() - 1);
    }

    /** The newest live top-level pos of the room. */
    public Pos latest(UUID roomId) {
        List<Pos> last = feedBefore(roomId, null, 1);
        return last.isEmpty() ? null : last.get(last.size() - 1);
    }

    /** One page of a thread to the past, oldest first. */
    public List<Pos> threadBefore(UUID roomId, UUID rootId, Pos before, int n) {
        return page(THREAD, List.of(rootId.toString(), roomId.toString()), before, n, false, false);
    }

    /** One page of a thread to the future, oldest first. */
    public List<Pos> threadAfter(UUID roomId, UUID rootId, Pos after, int n) {
        return page(THREAD, List.of(rootId.toString(), roomId.toString()), after, n, true, false);
    }

    /**
     * One ordered page. Fetches {@code n + 1} so the caller can tell a truncated middle window
     * (there is more on this side) from an exact tail or head. Always ordered
     * {@code created_at, id}, returned oldest first.
     */
    List<Pos> page(String where, List<String> whereArgs, Pos cursor, int n, boolean forward, boolean inclusive) {
        // The where fragments start with a space, so they join directly onto "WHERE".
        StringBuilder sql = new StringBuilder("SELECT created_at, id FROM livekit_chat_messages WHERE")
                .append(where);
        List<Object> args = new ArrayList<>(whereArgs);
        if (cursor != null) {
            // keyset comparison against the cursor position, both values bound with explicit casts
            String op = forward ? (inclusive ? ">=" : ">") : (inclusive ? "<=" : "<");
            // A row-value comparison orders by created_at and then id. Rows sharing a timestamp
            // are split by id, so none is skipped or repeated across pages. This must match the
            // ORDER BY below.
            sql.append(" AND (created_at, id) ").append(op)
                    .append(" (CAST(? AS TIMESTAMP), CAST(? AS CHAR(36)))");
            args.add(cursor.at());
            args.add(cursor.id().toString());
        }
        // Backward pages sort descending, so LIMIT keeps the rows nearest the cursor. They are
        // reversed to oldest first afterwards.
        sql.append(forward ? " ORDER BY created_at ASC, id ASC" : " ORDER BY created_at DESC, id DESC");
        // Fetches one extra row as the has-more probe. n <= 0 is treated as 1, giving LIMIT 2, and
        // n=50 gives LIMIT 51.
        sql.append(" LIMIT ").append(Math.max(1, n) + 1);

        List<Pos> rows = jdbc.query(sql.toString(),
                (rs, i) -> new Pos(rs.getTimestamp(1), UUID.fromString(rs.getString(2).trim())),
                args.toArray());
        // Every page leaves here oldest first, whichever direction it was read in.
        if (!forward) {
            rows = new ArrayList<>(rows);
            Collections.reverse(rows);
        }
        return rows;
    }
}
