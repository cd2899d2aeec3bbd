package com.eldanix.talks;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * Read-only call facts for the Talk call endpoints.
 *
 * Sources:
 *  - {@link #inCallNow}: latest event row per participant identity since the
 *    session start, keeping only identities whose latest event is `JOINED`.
 *  - {@link #everJoined}: all distinct identities with a `JOINED` row inside
 *    the session window [startedAt-5s, endedAt or now].
 *  - {@link #recordingCount}: count of non-deleted, non-failed
 *    `livekit_recordings` with `started_at` (fallback `created_at`) inside
 *    the same window.
 */
@Service
@Profile("!desktop")
public class TalksCallInfoService {

    private final JdbcTemplate jdbc;

    /** Lower-bound slack applied to the session start. */
    static final long SESSION_SLACK_MS = 5_000L;

    public TalksCallInfoService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Who is in the call right now: latest join/leave status per identity
     *  since the session start, only identities whose latest status is still
     *  `JOINED`. */
    public List<InCall> inCallNow(UUID roomId, Date sessionStartedAt) {
        if (roomId == null) return List.of();
        // A null start means epoch 0, so every event of the room counts. No slack is subtracted
        // here, unlike the window queries below.
        Timestamp since = new Timestamp(sessionStartedAt != null ? sessionStartedAt.getTime() : 0L);
        List<InCall> out = new ArrayList<>();
        // DISTINCT ON (PostgreSQL) keeps the first row per identity under ORDER BY identity,
        // created_at DESC, which is its latest event. An identity whose latest event is not JOINED
        // drops out. Rows come back ordered by that latest join.
        jdbc.query(
                "SELECT x.user_id, x.identity, x.display_name, x.created_at "
                        + "FROM ( SELECT DISTINCT ON (identity) identity, user_id, display_name, "
                        + "event_type, created_at "
                        + "FROM livekit_participant_events "
                        + "WHERE room_id = ? AND created_at >= ? "
                        + "ORDER BY identity, created_at DESC) x "
                        + "WHERE x.event_type = 'JOINED' "
                        + "ORDER BY x.created_at ASC",
                (RowCallbackHandler) rs -> out.add(new InCall(
                        uuidOrNull(rs.getString(1)),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getTimestamp(4) != null ? new Date(rs.getTimestamp(4).getTime()) : null)),
                roomId.toString(), since);
        return out;
    }

    /** Distinct identities that had any `JOINED` row inside the session
     *  window, ordered by their first join. */
    public List<InCall> everJoined(UUID roomId, Date startedAt, Date endedAt) {
        // Without a start there is no window, so the result is empty.
        if (roomId == null || startedAt == null) return List.of();
        List<InCall> out = new ArrayList<>();
        // MAX picks one user_id and display name when an identity's rows differ, and joinedAt is
        // its first join. Both bounds are inclusive. Example: a start of 1_000_000 ms gives a
        // lower bound of 995_000 ms.
        jdbc.query(
                "SELECT MAX(user_id), identity, MAX(display_name), MIN(created_at) "
                        + "FROM livekit_participant_events "
                        + "WHERE room_id = ? AND event_type = 'JOINED' "
                        + "AND created_at >= ? AND created_at <= ? "
                        + "GROUP BY identity "
                        + "ORDER BY MIN(created_at) ASC",
                (RowCallbackHandler) rs -> out.add(new InCall(
                        uuidOrNull(rs.getString(1)),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getTimestamp(4) != null ? new Date(rs.getTimestamp(4).getTime()) : null)),
                roomId.toString(),
                new Timestamp(startedAt.getTime() - SESSION_SLACK_MS),
                new Timestamp(endedAt != null ? endedAt.getTime() : System.currentTimeMillis()));
        return out;
    }

    /** Non-deleted, non-failed recordings of the room inside the session
     *  window (`started_at`, fallback `created_at`). */
    public int recordingCount(UUID roomId, Date startedAt, Date endedAt) {
        // Without a start there is no window, so the count is 0.
        if (roomId == null || startedAt == null) return 0;
        // A null status counts as a live recording; only the listed failure states are excluded.
        // An open session's window runs to the current time.
        Integer count = jdbc.queryForObject(
                "SELECT COUNT(*) FROM livekit_recordings "
                        + "WHERE room_id = ? AND deleted = false "
                        + "AND (status IS NULL OR status NOT IN ('EGRESS_ABORTED', 'EGRESS_FAILED', 'FAILED')) "
                        + "AND COALESCE(started_at, created_at) >= ? "
                        + "AND COALESCE(started_at, created_at) <= ?",
                Integer.class,
                roomId.toString(),
                new Timestamp(startedAt.getTime() - SESSION_SLACK_MS),
                new Timestamp(endedAt != null ? endedAt.getTime() : System.currentTimeMillis()));
        return count != null ? count : 0;
    }

    static UUID uuidOrNull(String raw) {
        // Blank or malformed ids become null instead of failing the row mapping.
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** One call participant: the LiveKit `identity` with the user id and
     *  display name from the event row. */
    public record InCall(UUID userId, String identity, String name, Date joinedAt) {}
}
