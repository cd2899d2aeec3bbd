package com.eldanix.talks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * The read model behind the chat list. {@link #rows} works in pages of up to
 * 200 rooms: one pass over {@code livekit_chat_messages} finds the last PLAIN
 * message per room, and when that message was cleared or hidden by the user
 * the preview falls back to the newest message the user still sees.
 */
@Service
@Profile("!desktop")
public class TalksChatRowsService {

    /** The service message types that are left out of the plain last message. */
    static final String SERVICE_TYPES = "('SYSTEM', 'CALL_EVENT', 'REACTION')";

    private final JdbcTemplate jdbc;

    public TalksChatRowsService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** One chat message as raw data. */
    public record Msg(UUID id, UUID roomId, UUID senderId, String senderName, String text,
                      String messageType, String attachmentIds, Date createdAt) {}

    /** The data half of a chat-list row: the preview message and the sort time. */
    public record Row(UUID roomId, Msg preview, Date sortAt) {}

    /**
     * The preview message and sort time for every room id in {@code roomIds},
     * as seen by {@code me}.
     */
    public Map<UUID, Row> rows(UUID me, Collection<UUID> roomIds) {
        // Always returns a mutable map, empty when me or roomIds is null or empty.
        Map<UUID, Row> out = new HashMap<>();
        if (me == null || roomIds == null || roomIds.isEmpty()) {
            return out;
        }
        // Duplicate ids are dropped before paging, so each room is queried once per page. 450 ids
        // give pages of 200, 200 and 50.
        List<UUID> ids = roomIds.stream().distinct().toList();
        for (int i = 0; i < ids.size(); i += 200) {
            List<UUID> part = ids.subList(i, Math.min(ids.size(), i + 200));
            // The PLAIN last message per room. It decides sortAt and tells
            // us to which rooms the user-specific queries below apply at all:
            // only rooms whose plain head was cleared out of or hidden away
            // from view need a fallback.
            Map<UUID, Msg> lastPlain = lastPerRoom(part, null, true);
            // Room to clear fence, for this user's cleared rooms in the page only.
            Map<UUID, Date> cleared = clearedUpTo(me, part);
            // Only the plain heads are checked, because a fallback is only needed when the head
            // itself is hidden.
            Set<UUID> hiddenByMe = hiddenAmong(me, lastPlain.values());
            List<UUID> needFallback = new ArrayList<>();
            for (UUID roomId : part) {
                Msg plain = lastPlain.get(roomId);
                Date c = cleared.get(roomId);
                // A head at or before the fence counts as cleared, matching the strict created_at
                // > fence filter in lastPerRoom.
                if (plain == null || (c != null && !plain.createdAt().after(c))
                        || hiddenByMe.contains(plain.id())) {
                    needFallback.add(roomId);
                }
            }
            Map<UUID, Msg> fallback = new HashMap<>();
            if (!needFallback.isEmpty()) {
                // Newest visible plain message past the clear fence and not
                // hidden; if there is none, the newest visible message of any
                // type (including service rows), or nothing.
                fallback.putAll(lastPerRoom(needFallback, me, true));
                // Rooms with no visible plain message now get one more chance with service rows
                // allowed.
                List<UUID> stillEmpty = needFallback.stream()
                        .filter(id -> !fallback.containsKey(id)).toList();
                if (!stillEmpty.isEmpty()) {
                    fallback.putAll(lastPerRoom(stillEmpty, me, false));
                }
            }
            for (UUID roomId : part) {
                Msg plain = lastPlain.get(roomId);
                // Can be null when nothing at all is visible to the user.
                Msg preview = needFallback.contains(roomId) ? fallback.get(roomId) : plain;
                // sortAt follows the plain head even when it is cleared or hidden, so clearing
                // keeps the room's place in the list. A room with no messages gets null.
                Date sortAt = plain != null ? plain.createdAt()
                        : (preview != null ? preview.createdAt() : null);
                // Every room in the page gets a Row, even with a null preview.
                out.put(roomId, new Row(roomId, preview, sortAt));
            }
        }
        return out;
    }

    /**
     * The delivery tick of my own messages, batched in one query: read (another
     * user has read it) beats delivered (another user received it) beats sent.
     */
    public Map<UUID, String> myStatus(UUID me, Collection<UUID> messageIds) {
        Map<UUID, String> out = new HashMap<>();
        if (me == null || messageIds == null || messageIds.isEmpty()) {
            return out;
        }
        List<UUID> ids = messageIds.stream().distinct().toList();
        // Ids with no receipt from another user stay "sent".
        for (UUID id : ids) {
            out.put(id, "sent");
        }
        List<Object> args = new ArrayList<>();
        ids.forEach(id -> args.add(id.toString()));
        // Bound last, after the IN-list ids, to match the user_id <> ? placeholder.
        args.add(me.toString());
        // Column 3 also counts read_at, so a read message is always delivered too.
        jdbc.query("SELECT message_id, BOOL_OR(read_at IS NOT NULL),"
                        + " BOOL_OR(delivered_at IS NOT NULL OR read_at IS NOT NULL)"
                        + " FROM livekit_chat_message_receipts WHERE message_id IN ("
                        + placeholders(ids.size()) + ") AND user_id <> ?"
                        + " GROUP BY message_id",
                rs -> {
                    UUID id = TalksCallInfoService.uuidOrNull(rs.getString(1));
                    if (id == null) return;
                    if (rs.getBoolean(2)) {
                        out.put(id, "read");
                    } else if (rs.getBoolean(3)) {
                        out.put(id, "delivered");
                    }
                }, args.toArray());
        return out;
    }

    /**
     * The newest non-deleted, top-level chat message of each room. With
     * {@code plainOnly} service rows are excluded; with {@code clearedFor}
     * that user's hidden messages and everything behind the user's clear
     * fence are excluded as well, all inside the lateral WHERE.
     */
    Map<UUID, Msg> lastPerRoom(List<UUID> roomIds, UUID clearedFor, boolean plainOnly) {
        Map<UUID, Msg> out = new HashMap<>();
        // A VALUES list with no rows is not valid SQL.
        if (roomIds.isEmpty()) return out;
        // Each room id becomes one VALUES row. The lateral subquery then returns at most one
        // message per room, and rooms without a match are absent from the result.
        StringBuilder sql = new StringBuilder(
                "SELECT m.id, r.rid, m.sender_id, m.sender_name, m.message,"
                + " m.message_type, m.attachment_ids, m.created_at"
                + " FROM (VALUES ")
                .append(String.join(",",
                        Collections.nCopies(roomIds.size(), "(CAST(? AS CHAR(36)))")))
                .append(") AS r(rid)"
                        + " CROSS JOIN LATERAL (SELECT * FROM livekit_chat_messages m"
                        + " WHERE m.room_id = r.rid AND m.call_session_id IS NULL"
                        + " AND m.reply_to_id IS NULL AND m.deleted = false");
        if (plainOnly) sql.append(" AND m.message_type NOT IN ").append(SERVICE_TYPES);
        List<Object> args = new ArrayList<>();
        // Room ids bind first because the VALUES placeholders come first in the SQL text.
        roomIds.forEach(id -> args.add(id.toString()));
        if (clearedFor != null) {
            // With no read-state row the fence falls back to the epoch, so nothing is cut.
            sql.append(" AND m.created_at > COALESCE((SELECT s.cleared_up_to_at FROM"
                            + " talks_chat_read_state s WHERE s.room_id = r.rid"
                            + " AND s.user_id = ?), TIMESTAMP '1970-01-01')"
                            + " AND NOT EXISTS (SELECT 1 FROM talks_message_hidden h"
                            + " WHERE h.user_id = ? AND h.message_id = m.id)");
            // Bound twice, once for the fence and once for the hidden check, in text order.
            args.add(clearedFor.toString());
            args.add(clearedFor.toString());
        }
        sql.append(" ORDER BY m.created_at DESC LIMIT 1) m");
        jdbc.query(sql.toString(), rs -> {
            Msg msg = msg(rs);
            // Rows whose room id does not parse are dropped.
            if (msg.roomId() != null) out.put(msg.roomId(), msg);
        }, args.toArray());
        return out;
    }

    /** The subset of {@code msgs} the user hid, in ONE query. */
    private Set<UUID> hiddenAmong(UUID me, Collection<Msg> msgs) {
        Set<UUID> out = new HashSet<>();
        List<Object> args = new ArrayList<>();
        args.add(me.toString());
        for (Msg m : msgs) if (m.id() != null) args.add(m.id().toString());
        // Only me is bound, so no message ids remain. placeholders(0) would still emit one "?"
        // without an argument.
        if (args.size() == 1) return out;
        jdbc.query("SELECT message_id FROM talks_message_hidden WHERE user_id = ?"
                        + " AND message_id IN (" + placeholders(args.size() - 1) + ")",
                rs -> {
                    UUID id = TalksCallInfoService.uuidOrNull(rs.getString(1));
                    if (id != null) out.add(id);
                }, args.toArray());
        return out;
    }

    /** {@code room_id -> cleared_up_to_at} for the user's cleared rooms among
     *  {@code roomIds}, in ONE query (rooms with no cleared_up_to_at skip). */
    private Map<UUID, Date> clearedUpTo(UUID me, List<UUID> roomIds) {
        Map<UUID, Date> out = new HashMap<>();
        List<Object> args = new ArrayList<>();
        args.add(me.toString());
        roomIds.forEach(id -> args.add(id.toString()));
        jdbc.query("SELECT room_id, cleared_up_to_at FROM talks_chat_read_state"
                        + " WHERE user_id = ? AND cleared_up_to_at IS NOT NULL"
                        + " AND room_id IN (" + placeholders(roomIds.size()) + ")",
                rs -> {
                    UUID id = TalksCallInfoService.uuidOrNull(rs.getString(1));
                    java.sql.Timestamp at = rs.getTimestamp(2);
                    if (id != null && at != null) out.put(id, new Date(at.getTime()));
                }, args.toArray());
        return out;
    }

    private static Msg msg(ResultSet rs) throws SQLException {
        java.sql.Timestamp at = rs.getTimestamp(8);
        // Column positions follow the lastPerRoom SELECT. Column 2 is r.rid, not m.room_id.
        return new Msg(TalksCallInfoService.uuidOrNull(rs.getString(1)),
                TalksCallInfoService.uuidOrNull(rs.getString(2)),
                TalksCallInfoService.uuidOrNull(rs.getString(3)),
                rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7),
                at != null ? new Date(at.getTime()) : null);
    }

    static String placeholders(int n) {
        // Never empty, so IN () can't occur. 3 gives "?,?,?", and 0 gives "?", which still needs
        // one argument.
        return String.join(",", Collections.nCopies(Math.max(1, n), "?"));
    }
}
