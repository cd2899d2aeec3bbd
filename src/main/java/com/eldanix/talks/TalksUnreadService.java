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
 * Per-user unread state of Talks chats, from {@code talks_chat_read_state}.
 *
 * <p>A message is unread for me when it is a top-level, non-service message of someone else,
 * newer than both my read position and my clear point, not hidden by me and without a read
 * receipt of mine.
 */
@Service
@Profile("!desktop")
public class TalksUnreadService {

    private final TalksChatReadStateRepository readStates;
    private final JdbcTemplate jdbc;

    public TalksUnreadService(TalksChatReadStateRepository readStates, JdbcTemplate jdbc) {
        this.readStates = readStates;
        this.jdbc = jdbc;
    }

    /** The unread state of one room for one user. */
    public record RoomUnread(int unreadCount, boolean hasMention, boolean markedUnread,
                             UUID readUpToMessageId) {}

    /** My read-state row of every given room; missing rows are created untouched. */
    @Transactional
    public Map<UUID, TalksChatReadState> ensureStates(UUID me, Collection<UUID> roomIds) {
        Map<UUID, TalksChatReadState> out = new LinkedHashMap<>();
        if (me == null || roomIds == null || roomIds.isEmpty()) return out;
        for (TalksChatReadState s : readStates.findByUserIdAndRoomIdIn(me, roomIds)) {
            out.put(s.getRoomId(), s);
        }
        List<TalksChatReadState> fresh = new ArrayList<>();
        for (UUID roomId : roomIds) {
            if (roomId != null && !out.containsKey(roomId)) fresh.add(TalksChatReadState.fresh(roomId, me));
        }
        for (TalksChatReadState s : readStates.saveAll(fresh)) out.put(s.getRoomId(), s);
        return out;
    }

    /**
     * My unread count, mention flag, manual mark and read position in a room. The state row is
     * read through JPA, so a change saved earlier in the same transaction is seen.
     */
    public RoomUnread stateFor(UUID me, UUID roomId) {
        if (me == null || roomId == null) return null;
        TalksChatReadState s = readStates.findById(new TalksChatReadState.Key(roomId, me))
                .orElseGet(() -> TalksChatReadState.fresh(roomId, me));
        Date fence = later(s.getReadUpToAt(), s.getClearedUpToAt());
        String my = me.toString();
        int[] got = jdbc.query("SELECT COUNT(*),"
                        + " COALESCE(SUM(CASE WHEN m.mentions LIKE ? THEN 1 ELSE 0 END), 0)"
                        + " FROM livekit_chat_messages m"
                        + " WHERE m.room_id = ? AND m.call_session_id IS NULL AND m.reply_to_id IS NULL"
                        + " AND m.deleted = false"
                        + " AND COALESCE(m.message_type, '') NOT IN " + TalksChatRowsService.SERVICE_TYPES
                        + " AND (m.sender_id IS NULL OR m.sender_id <> ?)"
                        + " AND date_trunc('milliseconds', m.created_at) > ?"
                        + " AND NOT EXISTS (SELECT 1 FROM talks_message_hidden h"
                        + " WHERE h.user_id = ? AND h.message_id = m.id)"
                        + " AND NOT EXISTS (SELECT 1 FROM livekit_chat_message_receipts r"
                        + " WHERE r.message_id = m.id AND r.user_id = ? AND r.read_at IS NOT NULL)",
                rs -> rs.next() ? new int[] {rs.getInt(1), rs.getInt(2)} : new int[2],
                "%" + my + "%", roomId.toString(), my,
                new Timestamp(fence != null ? fence.getTime() : 0L), my, my);
        return new RoomUnread(got[0], got[1] > 0, s.isMarkedUnread(), s.getReadUpToMessageId());
    }

    private static Date later(Date a, Date b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.after(b) ? a : b;
    }
}
