/*
 * Persists handoff rows in the guest_file_handoff table through JdbcTemplate, one row per code
 * hash. A row moves from pending (unclaimed, content present, not expired) to claimed through the
 * conditional update in claim, can return to pending through release, and loses its content
 * through dropContent or expire. Content counts as present when either the inline column or
 * content_key is set, and the queries that need live content share that HAS_CONTENT condition.
 * expire clears expired rows but deletes them only after KEEP more, so state can still classify
 * recently expired codes.
 */
package com.eldanix.guesthandoff;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

public class GuestFileHandoffStore {

    /** Expired rows are kept this long, with content cleared, before they are deleted. */
    public static final Duration KEEP = Duration.ofDays(30);

    /** A row still has content when its bytes are inline or offloaded under content_key. */
    private static final String HAS_CONTENT =
            "(content IS NOT NULL OR content_key IS NOT NULL)";

    private final JdbcTemplate jdbc;

    public GuestFileHandoffStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public record Row(String codeHash, String fileName, String ext, long sizeBytes,
                      byte[] content, String fromTag, String template, String contentKey) {
    }

    public record Pending(String fileName, String ext, Instant expiresAt) {
    }

    /** Owner, attachment and expiry for a reclaim; content itself is not loaded here. */
    public record State(String claimedBy, UUID attachmentId, String ext,
                        Instant expiresAt, boolean hasContent) {
    }

    /**
     * Inline-only form: size is taken from content.length and no blob key is stored, so content
     * must not be null.
     */
    public void insert(String codeHash, String fileName, String ext, byte[] content,
                       String fromTag, String template, Instant createdAt, Instant expiresAt) {
        insert(codeHash, fileName, ext, content.length, content, null,
                fromTag, template, createdAt, expiresAt);
    }

    public void insert(String codeHash, String fileName, String ext, long sizeBytes,
                       byte[] content, String contentKey, String fromTag, String template,
                       Instant createdAt, Instant expiresAt) {
        jdbc.update(
                "INSERT INTO guest_file_handoff (code_hash, file_name, ext, size_bytes, "
                        + "content, content_key, from_tag, template, created_at, expires_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                codeHash, fileName, ext, sizeBytes, content, contentKey,
                fromTag, template, java.sql.Timestamp.from(createdAt),
                java.sql.Timestamp.from(expiresAt));
    }

    public long pendingBytes(Instant now) {
        // COALESCE makes the sum 0 when no row matches; offloaded rows count through size_bytes
        // just like inline ones.
        Long sum = jdbc.queryForObject(
                "SELECT COALESCE(SUM(size_bytes), 0) FROM guest_file_handoff "
                        + "WHERE claimed_at IS NULL AND expires_at > ?",
                Long.class, java.sql.Timestamp.from(now));
        return sum == null ? 0L : sum;
    }

    public Optional<Pending> pending(String codeHash, Instant now) {
        // Matches only unclaimed rows that still hold content and expire strictly after now; a row
        // expiring exactly at now is no longer pending.
        List<Pending> rows = jdbc.query(
                "SELECT file_name, ext, expires_at FROM guest_file_handoff "
                        + "WHERE code_hash = ? AND claimed_at IS NULL AND " + HAS_CONTENT
                        + " AND expires_at > ?",
                (rs, i) -> new Pending(rs.getString(1), rs.getString(2),
                        rs.getTimestamp(3).toInstant()),
                codeHash, java.sql.Timestamp.from(now));
        return rows.stream().findFirst();
    }

    /** Claims once; a concurrent second caller updates 0 rows and gets false. */
    public boolean claim(String codeHash, UUID userId, Instant now) {
        // The WHERE repeats the pending conditions, so claiming an expired, emptied or already
        // claimed row returns false as well.
        return jdbc.update(
                "UPDATE guest_file_handoff SET claimed_at = ?, claimed_by = ? "
                        + "WHERE code_hash = ? AND claimed_at IS NULL AND " + HAS_CONTENT
                        + " AND expires_at > ?",
                java.sql.Timestamp.from(now), userId.toString(), codeHash,
                java.sql.Timestamp.from(now)) == 1;
    }

    /** The row this code holds for this user (empty if it is not this user's claim). */
    public Optional<Row> claimed(String codeHash, UUID userId) {
        // Filters on claimed_by, so a hash claimed by another user yields empty; content_key comes
        // back as the last column.
        List<Row> rows = jdbc.query(
                "SELECT code_hash, file_name, ext, size_bytes, content, from_tag, "
                        + "template, content_key FROM guest_file_handoff "
                        + "WHERE code_hash = ? AND claimed_by = ?",
                (rs, i) -> new Row(rs.getString(1).trim(), rs.getString(2), rs.getString(3),
                        rs.getLong(4), rs.getBytes(5), rs.getString(6), rs.getString(7),
                        rs.getString(8)),
                codeHash, userId.toString());
        return rows.stream().findFirst();
    }

    /** Reclaim state for any user (expiry reported for both pending and claimed). */
    public Optional<State> state(String codeHash) {
        // The fifth column is the HAS_CONTENT expression itself, read as a boolean; a null or
        // blank attachment id maps to null.
        List<State> rows = jdbc.query(
                "SELECT claimed_by, attachment_id, ext, expires_at, "
                        + HAS_CONTENT + " FROM guest_file_handoff WHERE code_hash = ?",
                (rs, i) -> {
                    String by = rs.getString(1);
                    String att = rs.getString(2);
                    return new State(by == null ? null : by.trim(),
                            att == null || att.isBlank() ? null : UUID.fromString(att.trim()),
                            rs.getString(3), rs.getTimestamp(4).toInstant(), rs.getBoolean(5));
                },
                codeHash);
        return rows.stream().findFirst();
    }

    /** Undo a claim whose content is still present so a retry can proceed. */
    public void release(String codeHash, UUID userId) {
        // Only undoes this user's claim while content still exists, so a claim whose content was
        // already dropped stays claimed.
        jdbc.update(
                "UPDATE guest_file_handoff SET claimed_at = NULL, claimed_by = NULL "
                        + "WHERE code_hash = ? AND claimed_by = ? AND " + HAS_CONTENT,
                codeHash, userId.toString());
    }

    public void linkAttachment(String codeHash, UUID userId, UUID attachmentId) {
        // Also keyed on claimed_by, so it never writes an attachment onto a row claimed by someone
        // else.
        jdbc.update(
                "UPDATE guest_file_handoff SET attachment_id = ? "
                        + "WHERE code_hash = ? AND claimed_by = ?",
                attachmentId.toString(), codeHash, userId.toString());
    }

    public Optional<UUID> attachmentFor(String codeHash, UUID userId) {
        List<String> ids = jdbc.queryForList(
                "SELECT attachment_id FROM guest_file_handoff "
                        + "WHERE code_hash = ? AND claimed_by = ? AND attachment_id IS NOT NULL",
                String.class, codeHash, userId.toString());
        // Returns the first non-null attachment id for this user's claim, trimmed; empty when none
        // is linked.
        return ids.stream().findFirst().map(id -> UUID.fromString(id.trim()));
    }

    /** Clear the stored content (inline bytes and offloaded key column). */
    public void dropContent(String codeHash) {
        // Not limited by user or claim state; claim calls it after a successful copy and when
        // content cannot be read.
        jdbc.update(
                "UPDATE guest_file_handoff SET content = NULL, content_key = NULL WHERE code_hash = ?",
                codeHash);
    }

    /** Clear expired rows' content/keys and delete rows past KEEP; returns the
     *  offloaded blob keys whose objects the caller must also delete. */
    public List<String> expire(Instant now) {
        java.sql.Timestamp at = java.sql.Timestamp.from(now);
        // Keys are read before the update below clears content_key, since after it they could no
        // longer be found; inline-only rows are cleared but report no key.
        List<String> keys = jdbc.queryForList(
                "SELECT content_key FROM guest_file_handoff "
                        + "WHERE expires_at <= ? AND content_key IS NOT NULL",
                String.class, at);
        jdbc.update(
                "UPDATE guest_file_handoff SET content = NULL, content_key = NULL "
                        + "WHERE expires_at <= ? AND " + HAS_CONTENT,
                at);
        // Uses now minus KEEP: at a given moment a row that expired 31 days earlier is removed,
        // while one that expired 29 days earlier stays with its content cleared.
        jdbc.update("DELETE FROM guest_file_handoff WHERE expires_at <= ?",
                java.sql.Timestamp.from(now.minus(KEEP)));
        return keys;
    }

    public int deleteExpired(Instant now) {
        // Deletes every row expired as of now in one statement, without the KEEP delay or blob
        // cleanup, and returns the number of rows deleted.
        return jdbc.update("DELETE FROM guest_file_handoff WHERE expires_at <= ?",
                java.sql.Timestamp.from(now));
    }
}
