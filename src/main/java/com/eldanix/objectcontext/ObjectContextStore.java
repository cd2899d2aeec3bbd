package com.eldanix.objectcontext;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Storage for per-(user, object) journey progress. "First" markers are set by
 * conditional SQL updates rather than read-then-write, so concurrent calls
 * cannot both claim them.
 */
public class ObjectContextStore {

    /**
     * One (user, object) row. The fields after {@code objectKind} are null
     * until the corresponding step is reached.
     */
    public record Row(UUID userId, String objectId, String objectKind, String entrySource,
                      String fromTag, Instant firstOpenAt, LocalDate lastOpenDay,
                      String firstAction, Instant firstActionAt, Instant sharedAt) {
    }

    /**
     * What {@link #open} claimed: {@code FIRST} — the first open of the pair;
     * {@code NEW_DAY} — an open on a later calendar day; {@code SAME_DAY} —
     * another open on the same day.
     */
    public enum OpenResult { FIRST, NEW_DAY, SAME_DAY }

    private final JdbcTemplate jdbc;

    public ObjectContextStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Optional<Row> find(UUID userId, String objectId) {
        List<Row> rows = jdbc.query(
                "SELECT user_id, object_id, object_kind, entry_source, from_tag, first_open_at, "
                        + "last_open_day, first_action, first_action_at, shared_at "
                        + "FROM object_context WHERE user_id = ? AND object_id = ?",
                (rs, i) -> new Row(
                        UUID.fromString(rs.getString(1).trim()),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        rs.getString(5),
                        instant(rs.getTimestamp(6)),
                        rs.getDate(7) == null
                                ? null : rs.getDate(7).toLocalDate(),
                        rs.getString(8),
                        instant(rs.getTimestamp(9)),
                        instant(rs.getTimestamp(10))),
                userId.toString(), objectId);
        // At most one row per (user, object) is expected. If more exist, the first returned row is
        // used.
        return rows.stream().findFirst();
    }

    /**
     * Records an open. Tries to insert a new row first; if the row already
     * exists, claims the first open on it when {@code first_open_at} is still
     * null (a row created by an earlier action, share or invite). Otherwise
     * bumps {@code last_open_day} and reports NEW_DAY or SAME_DAY.
     */
    public OpenResult open(UUID userId, String objectId, String kind, String entrySource,
                           String fromTag, Instant now, LocalDate day) {
        try {
            // A duplicate key means a row for the pair already exists. In that case fall through
            // to the conditional claim below.
            jdbc.update(
                    "INSERT INTO object_context (user_id, object_id, object_kind, entry_source, "
                            + "from_tag, first_open_at, last_open_day) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    userId.toString(), objectId, kind, entrySource, fromTag, ts(now), Date.valueOf(day));
            return OpenResult.FIRST;
        } catch (DuplicateKeyException ignored) {
            // A row exists; try to claim the first open on it.
        }
        // A preset entry source is kept, and the tag is only written when none was preset.
        int claimed = jdbc.update(
                "UPDATE object_context SET first_open_at = ?, last_open_day = ?, "
                        + "from_tag = CASE WHEN entry_source IS NULL THEN ? ELSE from_tag END, "
                        + "entry_source = COALESCE(entry_source, ?), object_kind = ? "
                        + "WHERE user_id = ? AND object_id = ? AND first_open_at IS NULL",
                ts(now), Date.valueOf(day), fromTag, entrySource, kind,
                userId.toString(), objectId);
        // The "first_open_at IS NULL" condition lets only one concurrent caller claim the first
        // open.
        if (claimed == 1) {
            return OpenResult.FIRST;
        }
        // A strict "<" means an open dated at or before the stored day, for example under clock
        // skew, never moves last_open_day back. It reports SAME_DAY.
        int newDay = jdbc.update(
                "UPDATE object_context SET last_open_day = ? WHERE user_id = ? AND object_id = ? "
                        + "AND (last_open_day IS NULL OR last_open_day < ?)",
                Date.valueOf(day), userId.toString(), objectId, Date.valueOf(day));
        return newDay == 1 ? OpenResult.NEW_DAY : OpenResult.SAME_DAY;
    }

    /** Records the first action; true only on the call that actually set it. */
    public boolean markFirstAction(UUID userId, String objectId, String kind,
                                   String action, Instant now) {
        // Actions before any open create a row with a null first_open_at, so a later open still
        // reports FIRST.
        ensureRow(userId, objectId, kind);
        // Only the first action is ever stored. Later actions match no row and return false.
        return jdbc.update(
                "UPDATE object_context SET first_action = ?, first_action_at = ? "
                        + "WHERE user_id = ? AND object_id = ? AND first_action IS NULL",
                action, ts(now), userId.toString(), objectId) == 1;
    }

    /** Records "shared"; true only on the call that actually set it. */
    public boolean markShared(UUID userId, String objectId, String kind, Instant now) {
        ensureRow(userId, objectId, kind);
        return jdbc.update(
                "UPDATE object_context SET shared_at = ? "
                        + "WHERE user_id = ? AND object_id = ? AND shared_at IS NULL",
                ts(now), userId.toString(), objectId) == 1;
    }

    /**
     * Presets the entry source; it only lands while the object has not been
     * opened yet and no entry source is set.
     */
    public void presetEntry(UUID userId, String objectId, String kind, String entrySource) {
        ensureRow(userId, objectId, kind);
        // When the object was already opened or has a source, this updates no row and says
        // nothing.
        jdbc.update(
                "UPDATE object_context SET entry_source = ? "
                        + "WHERE user_id = ? AND object_id = ? "
                        + "AND first_open_at IS NULL AND entry_source IS NULL",
                entrySource, userId.toString(), objectId);
    }

    /** Makes sure the row exists; a concurrent insert is fine. */
    private void ensureRow(UUID userId, String objectId, String kind) {
        // Check then insert is not atomic. The DuplicateKeyException catch covers a concurrent
        // insert.
        if (find(userId, objectId).isPresent()) {
            return;
        }
        try {
            // Only the kind is set here. The entry source, the tag and every "first" marker stay
            // null for the conditional updates.
            jdbc.update(
                    "INSERT INTO object_context (user_id, object_id, object_kind) VALUES (?, ?, ?)",
                    userId.toString(), objectId, kind);
        } catch (DuplicateKeyException ignored) {
            // Another call created the row first.
        }
    }

    private static Timestamp ts(Instant i) {
        return i == null ? null : Timestamp.from(i);
    }

    private static Instant instant(Timestamp t) {
        return t == null ? null : t.toInstant();
    }
}
