/*
 * Persists guest drafts in one guest_draft table through JdbcTemplate, keeping the file bytes and
 * their length in the same row. Every read, count and update filters on expires_at > now, so a row
 * past its expiry acts as absent until deleteExpired removes it. The token check and the liveness
 * check in update sit in a single UPDATE, so no prior read is needed. The current time is always
 * passed in as an Instant rather than read from a clock, so each caller decides what "now" is.
 */
package com.eldanix.guestdraft;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JDBC store for guest drafts. The file content is kept in the draft row
 * itself.
 */
public class GuestDraftStore {

    /** Full row incl. content. */
    public record Row(
            String id,
            String tokenHash,
            String slug,
            String fromTag,
            String fileName,
            String ext,
            long sizeBytes,
            byte[] content,
            long version,
            Instant updatedAt,
            Instant expiresAt
    ) {}

    private final JdbcTemplate jdbc;

    public GuestDraftStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(
            String id,
            String tokenHash,
            String slug,
            String fromTag,
            String fileName,
            String ext,
            byte[] content,
            Instant now,
            Instant expiresAt) {
        // size_bytes is taken from content.length here and in update, so liveBytes sums the real
        // payload sizes. version starts at 1, and created_at and updated_at both get the same
        // instant.
        jdbc.update(
                "INSERT INTO guest_draft (id, token_hash, slug, from_tag, file_name, ext,"
                        + " size_bytes, content, version, created_at, updated_at, expires_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?)",
                id,
                tokenHash,
                slug,
                fromTag,
                fileName,
                ext,
                (long) content.length,
                content,
                Timestamp.from(now),
                Timestamp.from(now),
                Timestamp.from(expiresAt));
    }

    /** Live (not expired) row or empty - expired rows stay until cleanup. */
    public Optional<Row> live(String id, Instant now) {
        // Only id and token hash are trimmed of surrounding whitespace; the other text columns are
        // returned exactly as read.
        List<Row> rows = jdbc.query(
                "SELECT id, token_hash, slug, from_tag, file_name, ext, size_bytes, content,"
                        + " version, updated_at, expires_at FROM guest_draft WHERE id = ? AND expires_at > ?",
                (rs, num) -> new Row(
                        rs.getString(1).trim(),
                        rs.getString(2).trim(),
                        rs.getString(3),
                        rs.getString(4),
                        rs.getString(5),
                        rs.getString(6),
                        rs.getLong(7),
                        rs.getBytes(8),
                        rs.getLong(9),
                        rs.getTimestamp(10).toInstant(),
                        rs.getTimestamp(11).toInstant()),
                id,
                Timestamp.from(now));
        // Empty when the id is unknown or its row has expired; otherwise the first matching row.
        return rows.stream().findFirst();
    }

    /**
     * Writes only when the draft exists, is live, and the token matches, all in
     * one statement. Returns false when no row matched (gone, expired, wrong token).
     */
    public boolean update(String id, String tokenHash, byte[] content, Instant now) {
        // Each successful write bumps version by one and recomputes size_bytes from the new
        // content. A wrong token, an expired row and a missing id all leave zero rows changed.
        int changed = jdbc.update(
                "UPDATE guest_draft SET content = ?, size_bytes = ?, version = version + 1,"
                        + " updated_at = ? WHERE id = ? AND token_hash = ? AND expires_at > ?",
                content,
                (long) content.length,
                Timestamp.from(now),
                id,
                tokenHash,
                Timestamp.from(now));
        return changed == 1;
    }

    public void markHandedOff(String id, Instant now) {
        // Unlike update, this matches on id alone, so it also stamps an expired row and gives no
        // sign of whether any row existed.
        jdbc.update("UPDATE guest_draft SET handed_off_at = ? WHERE id = ?", Timestamp.from(now), id);
    }

    /** Sum of live content bytes. */
    public long liveBytes(Instant now) {
        // COALESCE turns the SUM over no live rows into 0; the null check covers a null result
        // from the driver.
        Long sum = jdbc.queryForObject(
                "SELECT COALESCE(SUM(size_bytes), 0) FROM guest_draft WHERE expires_at > ?",
                Long.class,
                Timestamp.from(now));
        return sum == null ? 0L : sum;
    }

    /** Live draft count. */
    public int liveCount(Instant now) {
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM guest_draft WHERE expires_at > ?",
                Integer.class,
                Timestamp.from(now));
        return n == null ? 0 : n;
    }

    /** Retention sweep - drops every row past its expiry timestamp. */
    public int deleteExpired(Instant now) {
        // Uses <= as the exact complement of the > in the live queries, so a row expiring exactly
        // at now is neither live nor kept. Returns the number of rows removed.
        return jdbc.update("DELETE FROM guest_draft WHERE expires_at <= ?", Timestamp.from(now));
    }
}
