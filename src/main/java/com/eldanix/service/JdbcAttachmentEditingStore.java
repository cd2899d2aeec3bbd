/*
 * Keeps attachment editing presence and edit locks in two tables through JdbcTemplate, active only
 * under the "server" profile. Presence rows are keyed by attachment and user: touch refreshes
 * them, and a row last seen before the stale cutoff starts a new session; active() purges stale
 * rows before listing. Locks are one row per attachment, taken with a conditional upsert and
 * counted as held only while expires_at is later than the caller's now. All times come from the
 * caller, not the database clock.
 */
package com.eldanix.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** Postgres-backed attachment editing store. */
@Repository
@Profile("server")
class JdbcAttachmentEditingStore implements AttachmentEditingStore {

    private final JdbcTemplate jdbc;

    JdbcAttachmentEditingStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * One upsert per call. If the stored last_seen_at is before staleBefore, opened_at resets to
     * now as a fresh session; otherwise it is kept. Example: opened 10:00, last seen 10:05,
     * touched at 10:20 with cutoff 10:15 gives opened_at 10:20.
     */
    @Override
    public AttachmentEditingService.Session touch(UUID attachmentId, UUID userId, Instant now, Instant staleBefore) {
        return jdbc.queryForObject("""
                INSERT INTO attachment_edit_presence (attachment_id, user_id, opened_at, last_seen_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT (attachment_id, user_id)
                DO UPDATE SET opened_at = CASE
                                WHEN attachment_edit_presence.last_seen_at < ? THEN EXCLUDED.opened_at
                                ELSE attachment_edit_presence.opened_at
                              END,
                              last_seen_at = EXCLUDED.last_seen_at
                RETURNING user_id, opened_at, last_seen_at
                """, (rs, i) -> new AttachmentEditingService.Session(
                rs.getObject("user_id", UUID.class),
                rs.getTimestamp("opened_at").toInstant(),
                rs.getTimestamp("last_seen_at").toInstant()
        ), attachmentId, userId, Timestamp.from(now), Timestamp.from(now), Timestamp.from(staleBefore));
    }

    /**
     * Removes only this user's row; no row to delete is not an error.
     */
    @Override
    public void leave(UUID attachmentId, UUID userId) {
        jdbc.update("DELETE FROM attachment_edit_presence WHERE attachment_id = ? AND user_id = ?",
                attachmentId, userId);
    }

    @Override
    public List<AttachmentEditingService.Session> active(UUID attachmentId, Instant staleBefore) {
        // Purging first means listing also deletes this attachment's stale presence rows; the
        // ORDER BY then gives a stable order by session start, then user id.
        jdbc.update("DELETE FROM attachment_edit_presence WHERE attachment_id = ? AND last_seen_at < ?",
                attachmentId, Timestamp.from(staleBefore));
        return jdbc.query("""
                SELECT user_id, opened_at, last_seen_at
                FROM attachment_edit_presence
                WHERE attachment_id = ?
                ORDER BY opened_at, user_id
                """, (rs, i) -> new AttachmentEditingService.Session(
                rs.getObject("user_id", UUID.class),
                rs.getTimestamp("opened_at").toInstant(),
                rs.getTimestamp("last_seen_at").toInstant()
        ), attachmentId);
    }

    @Override
    public AttachmentEditingService.LockResult lock(UUID attachmentId, UUID userId, String token, Instant now,
            Instant expiresAt) {
        // Atomic check-and-set: takes the lock only if it expired or is already held with the same token.
        List<String> taken = jdbc.queryForList("""
                INSERT INTO attachment_edit_lock (attachment_id, lock_token, user_id, expires_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT (attachment_id) DO UPDATE
                    SET lock_token = EXCLUDED.lock_token,
                        user_id    = EXCLUDED.user_id,
                        expires_at = EXCLUDED.expires_at
                WHERE attachment_edit_lock.expires_at <= ?
                   OR attachment_edit_lock.lock_token = EXCLUDED.lock_token
                RETURNING lock_token
                """, String.class, attachmentId, token, userId, Timestamp.from(expiresAt), Timestamp.from(now));
        // RETURNING yields a row only when the insert or the guarded update ran, so an empty list
        // means someone else holds an unexpired lock.
        boolean acquired = !taken.isEmpty();
        // Read by a second statement so the caller sees the holder even when acquisition failed.
        AttachmentEditingService.Lock current = currentLock(attachmentId, now);
        return new AttachmentEditingService.LockResult(acquired, current);
    }

    @Override
    public boolean unlock(UUID attachmentId, String token, Instant now) {
        // Deletes only an unexpired lock held with the same token, so a wrong token or an
        // already-expired lock returns false.
        int deleted = jdbc.update("""
                DELETE FROM attachment_edit_lock
                WHERE attachment_id = ? AND lock_token = ? AND expires_at > ?
                """, attachmentId, token, Timestamp.from(now));
        return deleted > 0;
    }

    @Override
    public AttachmentEditingService.Lock currentLock(UUID attachmentId, Instant now) {
        // Expired rows are skipped but not deleted here; since attachment_id is the lock conflict
        // key there is at most one row, and none gives null.
        List<AttachmentEditingService.Lock> found = jdbc.query("""
                SELECT lock_token, user_id, expires_at
                FROM attachment_edit_lock
                WHERE attachment_id = ? AND expires_at > ?
                """, (rs, i) -> new AttachmentEditingService.Lock(
                rs.getString("lock_token"),
                rs.getObject("user_id", UUID.class),
                rs.getTimestamp("expires_at").toInstant()
        ), attachmentId, Timestamp.from(now));
        return found.isEmpty() ? null : found.get(0);
    }
}
