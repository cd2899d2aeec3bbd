/*
 * Stores e-mail sign-in links in the magic_link table through JdbcTemplate. insert writes a new
 * row with consumed_at left NULL, find reads it back by token hash, consume marks it used in one
 * conditional update, the two count methods feed the send limits, and purgeExpiredBefore deletes
 * old rows. Timestamps are converted between Instant and Timestamp in both directions, with null
 * passed through.
 */
package com.eldanix.auth.magic;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One-time sign-in links sent by e-mail (table {@code magic_link}). Only the hash of a link's code is
 * kept; a code can be used once, before it expires.
 */
public class MagicLinkStore {

    /**
     * This column order matches the positions of the insert's values, and the same names are read
     * back in map.
     */
    private static final String COLUMNS =
            "token_hash, email, lang, from_tag, template, slug, source, invited_by, handoff_code, share_code, "
            + "ip, created_at, expires_at, consumed_at";

    public record Row(String tokenHash, String email, String lang, String from, String template, String slug,
                      String source, String invitedBy, String handoffCode, String shareCode, String ip,
                      Instant createdAt, Instant expiresAt, Instant consumedAt) {
        /**
         * A link is usable only strictly before expiresAt, the same rule that consume applies with
         * expires_at > now.
         */
        public boolean usableAt(Instant now) {
            return consumedAt == null && expiresAt.isAfter(now);
        }
    }

    private final JdbcTemplate jdbc;

    public MagicLinkStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(Row r) {
        // consumed_at is always written as NULL, whatever the Row's consumedAt holds.
        jdbc.update("INSERT INTO magic_link (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)",
                r.tokenHash(), r.email(), r.lang(), r.from(), r.template(), r.slug(), r.source(), r.invitedBy(),
                r.handoffCode(), r.shareCode(), r.ip(), ts(r.createdAt()), ts(r.expiresAt()));
    }

    public Optional<Row> find(String tokenHash) {
        List<Row> rows = jdbc.query("SELECT " + COLUMNS + " FROM magic_link WHERE token_hash = ?",
                (rs, i) -> map(rs), tokenHash);
        // If several rows share a hash, the first one returned is used.
        return rows.stream().findFirst();
    }

    /** Marks the code used; false when it was already used or has expired. */
    public boolean consume(String tokenHash, Instant now) {
        // Every check is in the WHERE clause of one UPDATE, so of two concurrent calls for the
        // same hash only one can see an update count of 1.
        return jdbc.update("UPDATE magic_link SET consumed_at = ? WHERE token_hash = ? AND consumed_at IS NULL "
                + "AND expires_at > ?", ts(now), tokenHash, ts(now)) == 1;
    }

    /**
     * since is inclusive: a row created exactly at since counts.
     */
    public int countForEmailSince(String email, Instant since) {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM magic_link WHERE email = ? AND created_at >= ?",
                Integer.class, email, ts(since));
        return n == null ? 0 : n;
    }

    public int countForIpSince(String ip, Instant since) {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM magic_link WHERE ip = ? AND created_at >= ?",
                Integer.class, ip, ts(since));
        return n == null ? 0 : n;
    }

    public int purgeExpiredBefore(Instant before) {
        // Deletes rows whose expiry is strictly before the cutoff, whether they were used or not.
        return jdbc.update("DELETE FROM magic_link WHERE expires_at < ?", ts(before));
    }

    private static Row map(ResultSet rs) throws SQLException {
        return new Row(rs.getString("token_hash"), rs.getString("email"), rs.getString("lang"),
                rs.getString("from_tag"), rs.getString("template"), rs.getString("slug"), rs.getString("source"),
                rs.getString("invited_by"), rs.getString("handoff_code"), rs.getString("share_code"),
                rs.getString("ip"), instant(rs.getTimestamp("created_at")), instant(rs.getTimestamp("expires_at")),
                instant(rs.getTimestamp("consumed_at")));
    }

    private static Timestamp ts(Instant i) {
        return i == null ? null : Timestamp.from(i);
    }

    private static Instant instant(Timestamp t) {
        return t == null ? null : t.toInstant();
    }
}
