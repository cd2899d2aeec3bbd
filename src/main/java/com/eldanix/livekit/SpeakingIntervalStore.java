/*
 * Stores per-room speaking intervals in the livekit_speaking_intervals table and reads back those
 * that overlap a time window. Saving inserts one row per interval in a single JDBC batch, giving
 * each row a random id and the shared reporter and creation time. UUIDs are stored as strings.
 */
package com.eldanix.livekit;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Append-only store of speaking intervals per room, backed by a plain
 * {@link JdbcTemplate}.
 */
@Component
@Profile("!desktop")
public class SpeakingIntervalStore {

    private final JdbcTemplate jdbc;

    public SpeakingIntervalStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Returns the number of rows submitted, not the affected-row counts from the batch. A null
     * room or a null or empty list returns 0 without touching the database. A null reportedBy is
     * stored as NULL, and a null interval bound makes Timestamp.from throw.
     */
    public int save(UUID roomId, UUID reportedBy, List<Interval> intervals, Instant now) {
        if (roomId == null || intervals == null || intervals.isEmpty()) return 0;
        var ps = new ArrayList<Object[]>(intervals.size());
        for (Interval i : intervals) {
            // Array order must match the column list in the INSERT below.
            ps.add(new Object[] {
                    UUID.randomUUID().toString(),
                    roomId.toString(),
                    i.identity(),
                    Timestamp.from(i.startedAt()),
                    Timestamp.from(i.endedAt()),
                    reportedBy == null ? null : reportedBy.toString(),
                    Timestamp.from(now)
            });
        }
        jdbc.batchUpdate(
                "INSERT INTO livekit_speaking_intervals (id, room_id, identity, started_at, ended_at, reported_by, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                ps);
        return ps.size();
    }

    /** Intervals overlapping [from, to), ordered by start. */
    public List<Interval> between(UUID roomId, Instant from, Instant to) {
        // Any null argument gives an empty list without a query.
        if (roomId == null || from == null || to == null) return List.of();
        // Overlap means started_at < to and ended_at > from, so the parameters go in as to, then
        // from. Example: an interval of 10:00–10:05 is excluded for a window starting at 10:05,
        // because a touching end does not count.
        return jdbc.query(
                "SELECT identity, started_at, ended_at FROM livekit_speaking_intervals WHERE room_id = ? AND started_at < ? AND ended_at > ? ORDER BY started_at",
                (rs, n) -> new Interval(
                        rs.getString("identity"),
                        rs.getTimestamp("started_at").toInstant(),
                        rs.getTimestamp("ended_at").toInstant()
                ),
                roomId.toString(), Timestamp.from(to), Timestamp.from(from));
    }

    /**
     * Holds one speaker identity with its start and end instants, used both for saving and for
     * query results.
     */
    public record Interval(String identity, Instant startedAt, Instant endedAt) {}
}
