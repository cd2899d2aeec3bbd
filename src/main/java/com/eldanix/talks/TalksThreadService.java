package com.eldanix.talks;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Talks threads over {@code livekit_chat_messages}: a thread is a top-level root and the replies
 * whose {@code reply_to_id} points at it (call-chat and deleted replies left out). A thread is
 * mine when I wrote its root or replied in it. Unread replies are other people's replies after my
 * read position in {@code talks_thread_read}; they are counted for my threads and for threads I
 * have opened.
 */
@Service
@Profile("!desktop")
public class TalksThreadService {

    /** Most repliers shown under a root. */
    static final int FACES = 3;

    private static final String REPLY = " m.call_session_id IS NULL AND m.deleted = false";

    private final JdbcTemplate jdbc;
    private final TalksThreadReadRepository reads;

    public TalksThreadService(JdbcTemplate jdbc, TalksThreadReadRepository reads) {
        this.jdbc = jdbc;
        this.reads = reads;
    }

    /**
     * One thread as seen by a user. Times are compared and returned at millisecond precision, the
     * precision of the Date values kept as read positions and cursors.
     */
    public record Thread(UUID roomId, UUID rootId, int replyCount, Date lastReplyAt,
                         boolean mine, int unreadCount) {}

    /** The newest reply of a thread and its latest distinct repliers, newest first. */
    public record Tail(UUID lastReplyId, List<UUID> faces) {}

    /** Threads under the given roots of one room; roots without replies are absent. */
    public Map<UUID, Thread> summary(UUID me, UUID roomId, Collection<UUID> rootIds) {
        Map<UUID, Thread> out = new LinkedHashMap<>();
        if (rootIds == null || rootIds.isEmpty()) return out;
        List<Object> args = new ArrayList<>();
        args.add(roomId.toString());
        rootIds.forEach(id -> args.add(id.toString()));
        for (Thread t : threads(me, "m.room_id = ? AND m.reply_to_id IN ("
                + TalksChatRowsService.placeholders(rootIds.size()) + ")", args, "", List.of())) {
            out.put(t.rootId(), t);
        }
        return out;
    }

    /**
     * My threads in the given rooms, newest reply first, after the cursor (lastReplyAt, rootId)
     * when one is given.
     */
    public List<Thread> myThreadsPage(UUID me, Collection<UUID> roomIds, Date afterAt, UUID afterRoot,
                                      int limit) {
        if (roomIds == null || roomIds.isEmpty()) return List.of();
        List<Object> args = new ArrayList<>();
        roomIds.forEach(id -> args.add(id.toString()));
        String outer = " WHERE t.mine = 1";
        List<Object> outerArgs = new ArrayList<>();
        if (afterAt != null && afterRoot != null) {
            outer += " AND (t.last_at < ? OR (t.last_at = ? AND t.root_id < ?))";
            Timestamp at = new Timestamp(afterAt.getTime());
            outerArgs.add(at);
            outerArgs.add(at);
            outerArgs.add(afterRoot.toString());
        }
        outer += " ORDER BY t.last_at DESC, t.root_id DESC LIMIT ?";
        outerArgs.add(limit);
        return threads(me, "m.room_id IN (" + TalksChatRowsService.placeholders(roomIds.size()) + ")",
                args, outer, outerArgs);
    }

    /** {unread threads, unread replies} over my threads in the given rooms. */
    public int[] myUnread(UUID me, Collection<UUID> roomIds) {
        int[] out = new int[2];
        if (roomIds == null || roomIds.isEmpty()) return out;
        List<Object> args = new ArrayList<>();
        roomIds.forEach(id -> args.add(id.toString()));
        for (Thread t : threads(me, "m.room_id IN ("
                + TalksChatRowsService.placeholders(roomIds.size()) + ")", args,
                " WHERE t.mine = 1 AND t.unread > 0", List.of())) {
            out[0]++;
            out[1] += t.unreadCount();
        }
        return out;
    }

    /** Last reply and faces per root of one room; roots without replies are absent. */
    public Map<UUID, Tail> tails(UUID roomId, Collection<UUID> rootIds) {
        Map<UUID, Tail> out = new LinkedHashMap<>();
        if (rootIds == null || rootIds.isEmpty()) return out;
        List<Object> args = new ArrayList<>();
        args.add(roomId.toString());
        rootIds.forEach(id -> args.add(id.toString()));
        String where = " FROM livekit_chat_messages m WHERE m.room_id = ? AND m.reply_to_id IN ("
                + TalksChatRowsService.placeholders(rootIds.size()) + ") AND" + REPLY;
        Map<UUID, UUID> last = new LinkedHashMap<>();
        jdbc.query("SELECT DISTINCT ON (m.reply_to_id) m.reply_to_id, m.id" + where
                        + " ORDER BY m.reply_to_id, m.created_at DESC, m.id DESC",
                rs -> {
                    UUID root = uuid(rs.getString(1));
                    UUID id = uuid(rs.getString(2));
                    if (root != null && id != null) last.put(root, id);
                }, args.toArray());
        Map<UUID, List<UUID>> faces = new LinkedHashMap<>();
        jdbc.query("SELECT m.reply_to_id, m.sender_id, MAX(m.created_at) AS at" + where
                        + " AND m.sender_id IS NOT NULL GROUP BY m.reply_to_id, m.sender_id ORDER BY at DESC",
                rs -> {
                    UUID root = uuid(rs.getString(1));
                    UUID sender = uuid(rs.getString(2));
                    if (root == null || sender == null) return;
                    List<UUID> list = faces.computeIfAbsent(root, k -> new ArrayList<>());
                    if (list.size() < FACES) list.add(sender);
                }, args.toArray());
        last.forEach((root, id) -> out.put(root, new Tail(id, faces.getOrDefault(root, List.of()))));
        return out;
    }

    /** Creation time of a root message in the room, or null when there is none. */
    public Date rootCreatedAt(UUID roomId, UUID rootId) {
        return time("SELECT created_at FROM livekit_chat_messages WHERE id = ? AND room_id = ?"
                + " AND reply_to_id IS NULL", rootId.toString(), roomId.toString());
    }

    /** Creation time of a reply under the root, or null when the id is no reply of it. */
    public Date replyCreatedAt(UUID rootId, UUID replyId) {
        return time("SELECT created_at FROM livekit_chat_messages WHERE id = ? AND reply_to_id = ?",
                replyId.toString(), rootId.toString());
    }

    /** Creation time of the newest reply under the root, or null without replies. */
    public Date lastReplyAt(UUID rootId) {
        return time("SELECT MAX(m.created_at) FROM livekit_chat_messages m WHERE m.reply_to_id = ? AND"
                + REPLY, rootId.toString());
    }

    /** Moves my read position of the thread forward to {@code upToAt}; it never moves back. */
    @Transactional
    public void markRead(UUID me, UUID roomId, UUID rootId, Date upToAt) {
        Date now = new Date();
        TalksThreadRead row = reads.findById(new TalksThreadRead.Key(rootId, me))
                .orElseGet(() -> new TalksThreadRead(rootId, me, roomId, null, now));
        if (row.getReadUpToAt() == null || (upToAt != null && upToAt.after(row.getReadUpToAt()))) {
            row.setReadUpToAt(upToAt);
        }
        row.setUpdatedAt(now);
        reads.save(row);
    }

    /** A UUID from a text column; blank or malformed gives null. */
    static UUID uuid(String raw) {
        return TalksCallInfoService.uuidOrNull(raw);
    }

    /**
     * Threads as seen by {@code me}, filtered by {@code where} over the replies and {@code outer}
     * over the per-thread rows.
     */
    private List<Thread> threads(UUID me, String where, List<Object> whereArgs, String outer,
                                 List<Object> outerArgs) {
        String sql = "SELECT t.room_id, t.root_id, t.cnt, t.last_at, t.mine, t.unread, t.read_by FROM ("
                + "SELECT m.room_id, m.reply_to_id AS root_id, COUNT(*) AS cnt,"
                + " date_trunc('milliseconds', MAX(m.created_at)) AS last_at,"
                + " CASE WHEN MAX(root.sender_id) = ? OR SUM(CASE WHEN m.sender_id = ? THEN 1 ELSE 0 END) > 0"
                + " THEN 1 ELSE 0 END AS mine,"
                + " SUM(CASE WHEN (m.sender_id IS NULL OR m.sender_id <> ?)"
                + " AND date_trunc('milliseconds', m.created_at) > COALESCE(r.read_up_to_at, TIMESTAMP '1970-01-01')"
                + " THEN 1 ELSE 0 END) AS unread,"
                + " MAX(r.user_id) AS read_by"
                + " FROM livekit_chat_messages m"
                + " JOIN livekit_chat_messages root ON root.id = m.reply_to_id"
                + " LEFT JOIN talks_thread_read r ON r.root_message_id = m.reply_to_id AND r.user_id = ?"
                + " WHERE " + where + " AND" + REPLY
                + " GROUP BY m.room_id, m.reply_to_id) t" + outer;
        List<Object> args = new ArrayList<>();
        String my = me.toString();
        args.add(my);
        args.add(my);
        args.add(my);
        args.add(my);
        args.addAll(whereArgs);
        args.addAll(outerArgs);
        return jdbc.query(sql, (rs, i) -> {
            Timestamp at = rs.getTimestamp(4);
            boolean mine = rs.getInt(5) == 1;
            // Unread replies count only in threads I follow or have opened.
            boolean counted = mine || rs.getString(7) != null;
            return new Thread(uuid(rs.getString(1)), uuid(rs.getString(2)), rs.getInt(3),
                    at != null ? new Date(at.getTime()) : null, mine, counted ? rs.getInt(6) : 0);
        }, args.toArray());
    }

    private Date time(String sql, Object... args) {
        List<Timestamp> got = jdbc.query(sql, (rs, i) -> rs.getTimestamp(1), args);
        Timestamp at = got.isEmpty() ? null : got.get(0);
        return at != null ? new Date(at.getTime()) : null;
    }
}
