package com.eldanix.sendlink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Raw JDBC access for the auto-reminder state on {@code send_link} — the due scan and the
 * claim/done/release primitives {@link SendLinkReminders} composes into its tick.
 */
public class SendLinkReminderStore {

    private final JdbcTemplate jdbc;

    /** One due candidate: a live recipient link plus the configured horizons and claim/retry state. */
    public record Due(
            UUID id, UUID ownerUserId, UUID workspaceId, UUID attachmentId, UUID batchId, String kind,
            String recipientEmail, String recipientName, String senderName, String lang,
            Instant createdAt, Instant firstOpenedAt, Instant lastRemindedAt, String status,
            Integer remindNotOpenedDays, Integer remindNoReplyDays, boolean remindSender,
            int remindersSent, int attempts) {
    }

    public SendLinkReminderStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Persist the sender's auto-reminder horizons onto every link of the batch owned by
     * {@code ownerUserId}. Returns the number of links updated.
     */
    public int configure(UUID batchId, UUID ownerUserId, Integer notOpenedDays, Integer noReplyDays,
                         boolean remindSender) {
        // The owner filter means another owner's batch id updates 0 rows. Null horizons clear that
        // horizon. Ids are bound as strings.
        return jdbc.update("""
                        UPDATE send_link SET remind_not_opened_days = ?, remind_no_reply_days = ?, remind_sender = ?
                         WHERE batch_id = ? AND owner_user_id = ?""",
                notOpenedDays, noReplyDays, remindSender, batchId.toString(), ownerUserId.toString());
    }

    /**
     * Unclaimed, unrevoked, unexpired links in state sent/opened with fewer than
     * {@code maxReminders} reminders sent and at least one horizon configured, oldest first,
     * at most {@code limit} rows.
     */
    public List<Due> candidates(Instant now, int maxReminders, int limit) {
        // Claimed links are excluded here; the status and counter read in this snapshot are
        // checked again by claim(). LIMIT caps the work of one tick.
        return jdbc.query("""
                        SELECT %s FROM send_link
                         WHERE status IN ('sent', 'opened') AND reminders_sent < ? AND revoked_at IS NULL
                           AND expires_at > ? AND reminder_claimed_at IS NULL
                           AND (remind_not_opened_days IS NOT NULL OR remind_no_reply_days IS NOT NULL)
                         ORDER BY created_at LIMIT ?""".formatted(COLUMNS),
                SendLinkReminderStore::due, maxReminders, ts(now), limit);
    }

    /** The current state of one link, or empty if it is gone, revoked or expired. */
    public Optional<Due> live(UUID linkId, Instant now) {
        // Unlike candidates(), this ignores status, horizons and any lease.
        return jdbc.query("SELECT " + COLUMNS
                        + " FROM send_link WHERE id = ? AND revoked_at IS NULL AND expires_at > ?",
                SendLinkReminderStore::due, linkId.toString(), ts(now)).stream().findFirst();
    }

    /** Stores the encrypted reminder code for a link. */
    public void setCode(UUID linkId, String remindCodeEnc) {
        jdbc.update("UPDATE send_link SET remind_code_enc = ? WHERE id = ?", remindCodeEnc, linkId.toString());
    }

    /** The stored encrypted reminder code, or {@code null} when none is available. */
    public String code(UUID linkId) {
        // Gives null both for an unknown link and for a link with no stored code.
        return jdbc.query("SELECT remind_code_enc FROM send_link WHERE id = ?",
                (rs, i) -> rs.getString(1), linkId.toString()).stream().findFirst().orElse(null);
    }

    /**
     * Claim: stamp the lease only if the link is unclaimed and its reminder counter and status
     * still match the candidate's snapshot. Returns true when this caller now owns the link.
     *
     * <p>Checking the counter keeps two overlapping snapshots of the same link from both claiming
     * and both sending.
     */
    public boolean claim(UUID linkId, int expectedRemindersSent, String expectedStatus, Instant now) {
        // Compare-and-set on one row. Two snapshots both read reminders_sent=1, and the first
        // claims and calls done(), which sets it to 2 and clears the lease. The second claim then
        // matches 0 rows and returns false.
        return jdbc.update("""
                        UPDATE send_link SET reminder_claimed_at = ?
                         WHERE id = ? AND reminder_claimed_at IS NULL AND reminders_sent = ? AND status = ?""",
                ts(now), linkId.toString(), expectedRemindersSent, expectedStatus) == 1;
    }

    /** Complete: advance the watermark and clear the lease. */
    public void done(UUID linkId, Instant now) {
        // Not conditioned on the lease. A success resets the attempt counter to 0.
        jdbc.update("""
                UPDATE send_link SET reminders_sent = reminders_sent + 1, last_reminded_at = ?,
                       reminder_claimed_at = NULL, reminder_attempts = 0
                 WHERE id = ?""", ts(now), linkId.toString());
    }

    /** Retry path: clear the lease and count the attempt. Returns the updated attempt count. */
    public int release(UUID linkId) {
        // The count is read by a second statement after the update. For an unknown id,
        // queryForObject throws EmptyResultDataAccessException.
        jdbc.update("UPDATE send_link SET reminder_claimed_at = NULL, reminder_attempts = reminder_attempts + 1 WHERE id = ?",
                linkId.toString());
        var attempts = jdbc.queryForObject(
                "SELECT reminder_attempts FROM send_link WHERE id = ?", Integer.class, linkId.toString());
        return attempts == null ? 0 : attempts;
    }

    /**
     * Clears leases stamped before {@code olderThan} so a crashed worker cannot stall a link.
     * Returns the number of leases cleared.
     */
    public int reclaimStale(Instant olderThan) {
        // Strict less-than: a lease stamped exactly at olderThan is kept.
        return jdbc.update("UPDATE send_link SET reminder_claimed_at = NULL WHERE reminder_claimed_at < ?",
                ts(olderThan));
    }

    // ---------------------------------------------------------------- plumbing

    private static final String COLUMNS = "id, owner_user_id, workspace_id, attachment_id, batch_id, kind, "
            + "recipient_email, recipient_name, sender_name, lang, created_at, first_opened_at, "
            + "last_reminded_at, status, remind_not_opened_days, remind_no_reply_days, remind_sender, "
            + "reminders_sent, reminder_attempts";

    /**
     * Reads columns by name, so every column used here must be listed in COLUMNS.
     */
    private static Due due(ResultSet rs, int i) throws SQLException {
        return new Due(
                uuid(rs, "id"), uuid(rs, "owner_user_id"), uuid(rs, "workspace_id"),
                uuid(rs, "attachment_id"), uuid(rs, "batch_id"),
                rs.getString("kind"), rs.getString("recipient_email"), rs.getString("recipient_name"),
                rs.getString("sender_name"), rs.getString("lang"),
                instant(rs, "created_at"), instant(rs, "first_opened_at"), instant(rs, "last_reminded_at"),
                rs.getString("status"),
                integer(rs, "remind_not_opened_days"), integer(rs, "remind_no_reply_days"),
                rs.getBoolean("remind_sender"), rs.getInt("reminders_sent"), rs.getInt("reminder_attempts"));
    }

    private static Integer integer(ResultSet rs, String col) throws SQLException {
        // getInt reports SQL NULL as 0. wasNull keeps an unset horizon null instead of a 0-day
        // horizon.
        int v = rs.getInt(col);
        return rs.wasNull() ? null : v;
    }

    private static UUID uuid(ResultSet rs, String col) throws SQLException {
        String v = rs.getString(col);
        // A blank value maps to null. A malformed value makes UUID.fromString throw
        // IllegalArgumentException.
        return v == null || v.isBlank() ? null : UUID.fromString(v.trim());
    }

    private static Instant instant(ResultSet rs, String col) throws SQLException {
        var t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    private static Timestamp ts(Instant v) {
        // A null Instant binds as SQL NULL.
        return v == null ? null : Timestamp.from(v);
    }
}
