/*
 * Persists and queries meeting-minutes shares through JdbcTemplate, plus the per-recipient
 * unsubscribe list, per-share feedback and the auto-share flags on recordings. UUIDs are written
 * as strings and parsed back after trimming, and Instants pass through ts and instant so null
 * stays null in both directions. A share is live while expires_at is after now; deleteExpired
 * removes exactly the rows for which expires_at is at or before now. The claim methods are
 * conditional updates: each one writes its timestamp only while the column is still null and
 * reports whether it changed a row, so only one caller wins the claim.
 */
package com.eldanix.meetingshare;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class MeetingMinutesShareStore {
    public record Share(UUID id, String tokenHash, UUID recordingId, UUID organizerId, String recipientEmailHash, String recipientEmailEnc, String recipientDomainHash, String recipientName, String lang, Instant createdAt, Instant expiresAt, Instant sentAt, Instant openedAt, int openedCount, Instant unsubscribedAt, Instant recipientSignupAt, Instant becameSenderAt) {}
    public record Feedback(UUID candidateId, String status, String correction, Instant updatedAt) {}

    /**
     * Column order must match the Share constructor order used by row, because every SELECT of
     * shares is mapped by that method.
     */
    private static final String COLUMNS = "id, token_hash, recording_id, organizer_id, recipient_email_hash, recipient_email_enc, recipient_domain_hash, recipient_name, lang, created_at, expires_at, sent_at, opened_at, opened_count, unsubscribed_at, recipient_signup_at, became_sender_at";
    private final JdbcTemplate jdbc;

    public MeetingMinutesShareStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    /**
     * Every field is written as given, including the nullable timestamps, so a new share normally
     * carries null for the sent, opened, unsubscribe and conversion columns.
     */
    public void insert(Share s) {
        jdbc.update("INSERT INTO meeting_minutes_share (id, token_hash, recording_id, organizer_id, recipient_email_hash, recipient_email_enc, recipient_domain_hash, recipient_name, lang, created_at, expires_at, sent_at, opened_at, opened_count, unsubscribed_at, recipient_signup_at, became_sender_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                s.id().toString(), s.tokenHash(), s.recordingId().toString(), s.organizerId().toString(), s.recipientEmailHash(), s.recipientEmailEnc(), s.recipientDomainHash(), s.recipientName(), s.lang(), ts(s.createdAt()), ts(s.expiresAt()), ts(s.sentAt()), ts(s.openedAt()), s.openedCount(), ts(s.unsubscribedAt()), ts(s.recipientSignupAt()), ts(s.becameSenderAt()));
    }

    public void markSent(UUID id, Instant at) { jdbc.update("UPDATE meeting_minutes_share SET sent_at = ? WHERE id = ?", ts(at), id.toString()); }

    /**
     * Returns the first matching row whose expiry is strictly after now; a share expiring exactly
     * at now is already treated as gone.
     */
    public Optional<Share> live(String tokenHash, Instant now) {
        return jdbc.query("SELECT " + COLUMNS + " FROM meeting_minutes_share WHERE token_hash = ? AND expires_at > ?", (RowMapper<Share>) MeetingMinutesShareStore::row, tokenHash, ts(now)).stream().findFirst();
    }

    /**
     * Both ids must match, so an organizer sees only their own shares of the recording, newest
     * first.
     */
    public List<Share> byRecording(UUID recordingId, UUID organizerId) {
        return jdbc.query("SELECT " + COLUMNS + " FROM meeting_minutes_share WHERE recording_id = ? AND organizer_id = ? ORDER BY created_at DESC", (RowMapper<Share>) MeetingMinutesShareStore::row, recordingId.toString(), organizerId.toString());
    }

    public Optional<Share> byRecordingAndRecipientHash(UUID recordingId, String recipientHash) {
        return jdbc.query("SELECT " + COLUMNS + " FROM meeting_minutes_share WHERE recording_id = ? AND recipient_email_hash = ?", (RowMapper<Share>) MeetingMinutesShareStore::row, recordingId.toString(), recipientHash).stream().findFirst();
    }

    /**
     * The since bound is inclusive, and a null count maps to 0; together with the recipient
     * variant below this counts shares created in a window.
     */
    public int countOrganizerAttemptsSince(UUID organizerId, Instant since) {
        Integer c = jdbc.queryForObject("SELECT COUNT(*) FROM meeting_minutes_share WHERE organizer_id = ? AND created_at >= ?", Integer.class, organizerId.toString(), ts(since)); return c == null ? 0 : c;
    }

    public int countRecipientAttemptsSince(String recipientHash, Instant since) {
        Integer c = jdbc.queryForObject("SELECT COUNT(*) FROM meeting_minutes_share WHERE recipient_email_hash = ? AND created_at >= ?", Integer.class, recipientHash, ts(since)); return c == null ? 0 : c;
    }

    /**
     * Consults the separate unsubscribe table keyed by email hash, so the result covers every
     * share ever sent to that address, not one share.
     */
    public boolean isUnsubscribed(String recipientEmailHash) {
        Integer c = jdbc.queryForObject("SELECT COUNT(*) FROM meeting_minutes_unsubscribe WHERE recipient_email_hash = ?", Integer.class, recipientEmailHash);
        return c != null && c > 0;
    }

    /**
     * Each call adds one to opened_count, while COALESCE keeps the first open time; for example,
     * opens at t1 then t2 leave opened_at = t1 and opened_count = 2.
     */
    public void markOpened(UUID id, Instant at) { jdbc.update("UPDATE meeting_minutes_share SET opened_count = opened_count + 1, opened_at = COALESCE(opened_at, ?) WHERE id = ?", ts(at), id.toString()); }

    /**
     * Records the unsubscribe on the share (first time kept), then on the address-wide table,
     * where the latest time overwrites.
     */
    public void unsubscribe(UUID id, String recipientEmailHash, Instant at) {
        jdbc.update("UPDATE meeting_minutes_share SET unsubscribed_at = COALESCE(unsubscribed_at, ?) WHERE id = ?", ts(at), id.toString());
        // Update first; only when no row exists yet for this hash does it fall through to the
        // insert.
        if (jdbc.update("UPDATE meeting_minutes_unsubscribe SET unsubscribed_at = ? WHERE recipient_email_hash = ?", ts(at), recipientEmailHash) > 0) return;
        try {
            jdbc.update("INSERT INTO meeting_minutes_unsubscribe (recipient_email_hash, unsubscribed_at) VALUES (?, ?)", recipientEmailHash, ts(at));
        } catch (DataIntegrityViolationException concurrentInsert) {
            jdbc.update("UPDATE meeting_minutes_unsubscribe SET unsubscribed_at = ? WHERE recipient_email_hash = ?", ts(at), recipientEmailHash);
        }
    }

    /**
     * Marks every share to this address that lacks the mark; true when at least one row was still
     * unmarked.
     */
    public boolean claimBecameSender(String recipientEmailHash, Instant at) { return jdbc.update("UPDATE meeting_minutes_share SET became_sender_at = ? WHERE recipient_email_hash = ? AND became_sender_at IS NULL", ts(at), recipientEmailHash) > 0; }
    /**
     * Only the first caller for a share gets true; later calls leave the original time in place.
     */
    public boolean claimRecipientSignup(UUID id, Instant at) { return jdbc.update("UPDATE meeting_minutes_share SET recipient_signup_at = ? WHERE id = ? AND recipient_signup_at IS NULL", ts(at), id.toString()) > 0; }

    /**
     * Update-then-insert keyed by share and candidate, so repeated feedback on the same candidate
     * replaces status and correction.
     */
    public void feedback(UUID shareId, UUID candidateId, String status, String correction, Instant at) {
        int updated = jdbc.update("UPDATE meeting_minutes_feedback SET status = ?, correction = ?, updated_at = ? WHERE share_id = ? AND candidate_id = ?", status, correction, ts(at), shareId.toString(), candidateId.toString());
        if (updated == 0) jdbc.update("INSERT INTO meeting_minutes_feedback (share_id, candidate_id, status, correction, updated_at) VALUES (?,?,?,?,?)", shareId.toString(), candidateId.toString(), status, correction, ts(at));
    }

    /**
     * Oldest feedback first.
     */
    public List<Feedback> feedback(UUID shareId) {
        return jdbc.query("SELECT candidate_id, status, correction, updated_at FROM meeting_minutes_feedback WHERE share_id = ? ORDER BY updated_at", (rs, i) -> new Feedback(UUID.fromString(rs.getString("candidate_id").trim()), rs.getString("status"), rs.getString("correction"), instant(rs.getTimestamp("updated_at"))), shareId.toString());
    }

    /**
     * Picks recordings opted in and not yet shared whose summary page is READY, with video and
     * room present, not deleted and in a finished status, created at or after since; oldest first
     * and at most limit rows.
     */
    public List<UUID> autoShareCandidates(Instant since, int limit) {
        return jdbc.query(
                "SELECT id FROM livekit_recordings " +
                "WHERE minutes_auto_share = TRUE AND minutes_auto_shared_at IS NULL " +
                "AND ai_processing_requested = TRUE AND summary_page_id IS NOT NULL " +
                "AND summary_page_state = 'READY' AND video_id IS NOT NULL AND room_id IS NOT NULL " +
                "AND deleted = FALSE AND status IN ('COMPLETE', 'EGRESS_COMPLETE') " +
                "AND created_at >= ? ORDER BY created_at LIMIT ?",
                (rs, i) -> UUID.fromString(rs.getString("id").trim()), ts(since), limit);
    }

    /**
     * The IS NULL guard plus the check for exactly one updated row lets concurrent workers race
     * for the same recording with only one proceeding to share it.
     */
    public boolean claimAutoShare(UUID recordingId, Instant at) {
        return jdbc.update("UPDATE livekit_recordings SET minutes_auto_shared_at = ? WHERE id = ? AND minutes_auto_shared_at IS NULL", ts(at), recordingId.toString()) == 1;
    }

    public record AutoShare(boolean enabled, Instant sharedAt) {}

    /**
     * Empty when the recording does not exist; sharedAt is null until claimAutoShare has
     * succeeded.
     */
    public Optional<AutoShare> autoShare(UUID recordingId) {
        return jdbc.query("SELECT minutes_auto_share, minutes_auto_shared_at FROM livekit_recordings WHERE id = ?", (rs, i) -> new AutoShare(rs.getBoolean("minutes_auto_share"), instant(rs.getTimestamp("minutes_auto_shared_at"))), recordingId.toString()).stream().findFirst();
    }

    /**
     * Only the opt-in flag changes; an earlier minutes_auto_shared_at is left as it is.
     */
    public void setAutoShare(UUID recordingId, boolean on) {
        jdbc.update("UPDATE livekit_recordings SET minutes_auto_share = ? WHERE id = ?", on, recordingId.toString());
    }

    /** Removes expired shares together with their feedback. */
    public int deleteExpired(Instant now) {
        // Feedback goes first because its subquery finds the expired shares; deleting the shares
        // first would leave their feedback unreachable. The returned count is the shares alone.
        jdbc.update("DELETE FROM meeting_minutes_feedback WHERE share_id IN (SELECT id FROM meeting_minutes_share WHERE expires_at <= ?)", ts(now));
        return jdbc.update("DELETE FROM meeting_minutes_share WHERE expires_at <= ?", ts(now));
    }

    /**
     * The trimmed columns must be non-null since trim is called on them; recipient_email_enc,
     * recipient_name and lang may be null and are taken unchanged.
     */
    private static Share row(ResultSet rs, int i) throws SQLException {
        return new Share(UUID.fromString(rs.getString("id").trim()), rs.getString("token_hash").trim(), UUID.fromString(rs.getString("recording_id").trim()), UUID.fromString(rs.getString("organizer_id").trim()), rs.getString("recipient_email_hash").trim(), rs.getString("recipient_email_enc"), rs.getString("recipient_domain_hash").trim(), rs.getString("recipient_name"), rs.getString("lang"), instant(rs.getTimestamp("created_at")), instant(rs.getTimestamp("expires_at")), instant(rs.getTimestamp("sent_at")), instant(rs.getTimestamp("opened_at")), rs.getInt("opened_count"), instant(rs.getTimestamp("unsubscribed_at")), instant(rs.getTimestamp("recipient_signup_at")), instant(rs.getTimestamp("became_sender_at")));
    }
    private static Timestamp ts(Instant i) { return i == null ? null : Timestamp.from(i); }
    private static Instant instant(Timestamp t) { return t == null ? null : t.toInstant(); }
}
