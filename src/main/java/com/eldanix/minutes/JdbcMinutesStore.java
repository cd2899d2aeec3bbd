/*
 * Persists minutes-recording start records in one table through Spring's JdbcTemplate, creating
 * the table and its indexes on demand. Writes turn UUIDs into 36-character strings and Instants
 * into SQL timestamps, and every read goes back through one row mapper that reverses those
 * conversions. The shared column list keeps the insert, the selects and the mapper aligned on the
 * same thirteen columns. ensureSchema is meant to run before the other calls, but it only logs
 * when the DDL fails, so a missing table shows up later as query errors.
 */
package com.eldanix.minutes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/** JDBC {@link MinutesStore} over {@code minutes_recording_start}. */
final class JdbcMinutesStore implements MinutesStore {

    private static final Logger log = LoggerFactory.getLogger(JdbcMinutesStore.class);
    /**
     * The column order here must match the thirteen placeholders and argument order in insert; the
     * selects reuse it so map finds every column it reads by name.
     */
    private static final String COLS =
            "id, video_id, user_id, lang, title, phase, error_code, error_message, charged, "
                    + "minutes_attachment_id, action_items, created_at, updated_at";
    private final JdbcTemplate jdbc;

    JdbcMinutesStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Every statement uses IF NOT EXISTS, so repeated calls are harmless; the video and user
     * indexes lead with those ids and then created_at, serving latest and the per-user count,
     * while the created_at index serves the all-user count and unfinished.
     */
    void ensureSchema() {
        try {
            jdbc.execute("CREATE TABLE IF NOT EXISTS minutes_recording_start ("
                    + " id CHAR(36) PRIMARY KEY, video_id CHAR(36) NOT NULL, user_id CHAR(36) NOT NULL,"
                    + " lang VARCHAR(16) NULL, title VARCHAR(300) NULL, phase VARCHAR(16) NOT NULL,"
                    + " error_code VARCHAR(64) NULL, error_message VARCHAR(500) NULL,"
                    + " charged BOOLEAN NOT NULL DEFAULT TRUE, minutes_attachment_id CHAR(36) NULL,"
                    + " action_items TEXT NULL, created_at TIMESTAMP NOT NULL, updated_at TIMESTAMP NOT NULL)");
            jdbc.execute("CREATE INDEX IF NOT EXISTS idx_minutes_recording_start_video"
                    + " ON minutes_recording_start (video_id, created_at)");
            jdbc.execute("CREATE INDEX IF NOT EXISTS idx_minutes_recording_start_user"
                    + " ON minutes_recording_start (user_id, created_at)");
            jdbc.execute("CREATE INDEX IF NOT EXISTS idx_minutes_recording_start_created"
                    + " ON minutes_recording_start (created_at)");
        } catch (RuntimeException e) {
            // The failure is logged, not thrown, and any statements after the failing one are
            // skipped.
            log.warn("minutes: could not ensure minutes_recording_start: {}", e.getMessage());
        }
    }

    @Override
    public void insert(MinutesStart s) {
        jdbc.update(
                "INSERT INTO minutes_recording_start (" + COLS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                s.id().toString(), s.videoId().toString(), s.userId().toString(), s.lang(), s.title(),
                s.phase().name(), s.errorCode(), s.errorMessage(), s.charged(),
                str(s.minutesAttachmentId()), s.actionItemsJson(),
                ts(s.createdAt()), ts(s.updatedAt()));
    }

    @Override
    public void update(MinutesStart s) {
        // Rewrites every mutable column by id, while id, video_id, user_id and created_at keep
        // their inserted values; an id with no row updates nothing and raises no error.
        jdbc.update(
                "UPDATE minutes_recording_start SET lang = ?, title = ?, phase = ?, error_code = ?,"
                        + " error_message = ?, charged = ?, minutes_attachment_id = ?, action_items = ?,"
                        + " updated_at = ? WHERE id = ?",
                s.lang(), s.title(), s.phase().name(), s.errorCode(), s.errorMessage(), s.charged(),
                str(s.minutesAttachmentId()), s.actionItemsJson(), ts(s.updatedAt()), s.id().toString());
    }

    @Override
    public Optional<MinutesStart> latest(UUID videoId) {
        // Newest first with LIMIT 1, so the list holds zero or one element and an unknown video
        // yields an empty Optional.
        List<MinutesStart> rows = jdbc.query(
                "SELECT " + COLS + " FROM minutes_recording_start WHERE video_id = ? ORDER BY created_at DESC LIMIT 1",
                JdbcMinutesStore::map, videoId.toString());
        return rows.stream().findFirst();
    }

    @Override
    public int countCharged(UUID userId, Instant since) {
        // A null userId counts charged rows across all users, otherwise only that user's; since is
        // inclusive, so a since of midnight counts a row created exactly at midnight.
        Integer n = userId == null
                ? jdbc.queryForObject(
                        "SELECT COUNT(*) FROM minutes_recording_start WHERE charged = TRUE AND created_at >= ?",
                        Integer.class, ts(since))
                : jdbc.queryForObject(
                        "SELECT COUNT(*) FROM minutes_recording_start WHERE charged = TRUE"
                                + " AND user_id = ? AND created_at >= ?",
                        Integer.class, userId.toString(), ts(since));
        // A missing COUNT result is read as 0.
        return n == null ? 0 : n;
    }

    @Override
    public List<MinutesStart> unfinished(Instant since) {
        // Only the four listed in-progress phases match, and rows come back oldest first.
        return jdbc.query(
                "SELECT " + COLS + " FROM minutes_recording_start"
                        + " WHERE phase IN ('QUEUED','TRANSCRIBING','ANALYZING','WRITING') AND created_at >= ?"
                        + " ORDER BY created_at",
                JdbcMinutesStore::map, ts(since));
    }

    private static MinutesStart map(ResultSet rs, int i) throws SQLException {
        // The phase is trimmed before MinutesPhase.valueOf so padded values still match; an
        // unknown phase name throws IllegalArgumentException and fails the whole query.
        return new MinutesStart(
                uuid(rs.getString("id")),
                uuid(rs.getString("video_id")),
                uuid(rs.getString("user_id")),
                rs.getString("lang"),
                rs.getString("title"),
                MinutesPhase.valueOf(rs.getString("phase").trim()),
                rs.getString("error_code"),
                rs.getString("error_message"),
                rs.getBoolean("charged"),
                uuid(rs.getString("minutes_attachment_id")),
                rs.getString("action_items"),
                instant(rs.getTimestamp("created_at")),
                instant(rs.getTimestamp("updated_at")));
    }

    private static UUID uuid(String s) {
        // Null or blank text maps to null, which is how an absent minutes_attachment_id reads
        // back; whitespace is trimmed before parsing.
        return s == null || s.isBlank() ? null : UUID.fromString(s.trim());
    }

    private static String str(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * Null passes through here and in instant, so nullable timestamps round-trip as null.
     */
    private static java.sql.Timestamp ts(Instant i) {
        return i == null ? null : java.sql.Timestamp.from(i);
    }

    private static Instant instant(java.sql.Timestamp t) {
        return t == null ? null : t.toInstant();
    }
}
