/*
 * Keeps one loop_contact row per contact through a JdbcTemplate, with a hash of the remind token
 * and a hash of the unsubscribe token stored beside it. A contact is inserted once, then found
 * again by either token hash. It can be counted per email hash, marked sent, given a reminder
 * once, unsubscribed, and finally removed by a retention sweep. Every read shares COLUMNS and ROW,
 * so the two must list the same columns in the same order.
 */
package com.eldanix.loop;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Service-side persistence for the Loop mail loop.
 *
 * <p>Ids and reminder ids are trimmed when read back.</p>
 */
public class LoopStore {

    /**
     * One row as read back. The token hashes and sent_at are not part of it, so callers pass the
     * hashes to insert separately.
     */
    record Contact(
            String id,
            String emailHash,
            String emailEnc,
            String lang,
            String slug,
            String fromTag,
            String viaTag,
            String surface,
            String fileKind,
            String title,
            String continueUrl,
            LocalDate dueOn,
            String dueWhat,
            String nextUrl,
            String nextTitle,
            boolean newsletter,
            String reminderId,
            Instant createdAt,
            Instant unsubscribedAt) {}

    /**
     * The position of each column here is the index ROW reads it by, from 1 for id to 19 for
     * unsubscribed_at.
     */
    private static final String COLUMNS =
            "id, email_hash, email_enc, lang, slug, from_tag, via_tag, surface, file_kind, title, "
                    + "continue_url, due_on, due_what, next_url, next_title, newsletter, reminder_id, "
                    + "created_at, unsubscribed_at";

    /**
     * Nullable date and timestamp columns are null-checked before conversion. createdAt is
     * converted directly, so each row must carry created_at.
     */
    private static final RowMapper<Contact> ROW = (rs, n) -> new Contact(
            rs.getString(1).trim(),
            rs.getString(2),
            rs.getString(3),
            rs.getString(4),
            rs.getString(5),
            rs.getString(6),
            rs.getString(7),
            rs.getString(8),
            rs.getString(9),
            rs.getString(10),
            rs.getString(11),
            rs.getDate(12) == null ? null : rs.getDate(12).toLocalDate(),
            rs.getString(13),
            rs.getString(14),
            rs.getString(15),
            rs.getBoolean(16),
            rs.getString(17) == null ? null : rs.getString(17).trim(),
            rs.getTimestamp(18).toInstant(),
            rs.getTimestamp(19) == null ? null : rs.getTimestamp(19).toInstant());

    private final JdbcTemplate jdbc;

    public LoopStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * A null instant becomes SQL NULL instead of failing in Timestamp.from.
     */
    private static Timestamp ts(Instant at) {
        return at == null ? null : Timestamp.from(at);
    }

    /**
     * Store a contact.
     *
     * @param c contact
     * @param remindHash hash of the remind token
     * @param unsubscribeHash hash of the unsubscribe token
     */
    void insert(Contact c, String remindHash, String unsubscribeHash) {
        // There are nineteen placeholders for nineteen arguments. reminder_id, unsubscribed_at and
        // sent_at are not written here and keep the table's defaults.
        jdbc.update(
                "INSERT INTO loop_contact (id, email_hash, email_enc, lang, slug, from_tag, via_tag, "
                        + "surface, file_kind, title, continue_url, due_on, due_what, next_url, next_title, "
                        + "newsletter, remind_token_hash, unsubscribe_token_hash, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                c.id(),
                c.emailHash(),
                c.emailEnc(),
                c.lang(),
                c.slug(),
                c.fromTag(),
                c.viaTag(),
                c.surface(),
                c.fileKind(),
                c.title(),
                c.continueUrl(),
                c.dueOn() == null ? null : Date.valueOf(c.dueOn()),
                c.dueWhat(),
                c.nextUrl(),
                c.nextTitle(),
                c.newsletter(),
                remindHash,
                unsubscribeHash,
                ts(c.createdAt()));
    }

    /**
     * A list comes back, so no match gives an empty Optional and several matches give the first.
     * unsubscribe clears remind_token_hash, and NULL never equals the parameter, so an opted-out
     * contact is no longer found here.
     */
    Optional<Contact> byRemindHash(String hash) {
        return jdbc.query("SELECT " + COLUMNS + " FROM loop_contact WHERE remind_token_hash = ?", ROW, hash)
                .stream()
                .findFirst();
    }

    /**
     * unsubscribe leaves unsubscribe_token_hash in place, so this lookup still finds a contact
     * after opt-out, now with unsubscribedAt set.
     */
    Optional<Contact> byUnsubscribeHash(String hash) {
        return jdbc.query("SELECT " + COLUMNS + " FROM loop_contact WHERE unsubscribe_token_hash = ?", ROW, hash)
                .stream()
                .findFirst();
    }

    /** Contacts created for this email hash at or after a moment. */
    int countSince(String emailHash, Instant since) {
        Integer n =
                jdbc.queryForObject(
                        "SELECT COUNT(*) FROM loop_contact WHERE email_hash = ? AND created_at >= ?",
                        Integer.class,
                        emailHash,
                        ts(since));
        // COUNT(*) always yields one row; the guard only maps a null result to zero.
        return n == null ? 0 : n;
    }

    void markSent(String id, Instant at) {
        // An unknown id updates zero rows without any error, since the count is not returned.
        jdbc.update("UPDATE loop_contact SET sent_at = ? WHERE id = ?", ts(at), id);
    }

    /** Attach a reminder once, unless one is already attached or the contact has unsubscribed. */
    int attachReminder(String id, String reminderId) {
        // Returns 1 when attached and 0 when the id is unknown, a reminder is already set, or the
        // contact opted out. A second call with another reminder id keeps the first.
        return jdbc.update(
                "UPDATE loop_contact SET reminder_id = ? WHERE id = ? AND reminder_id IS NULL "
                        + "AND unsubscribed_at IS NULL",
                reminderId,
                id);
    }

    /** Opt out and forget the recipient's mail address. */
    int unsubscribe(String id, Instant at) {
        // The unsubscribed_at guard makes a repeat call return 0 and keep the first timestamp.
        // Setting newsletter to FALSE also makes the row eligible for deleteCreatedBefore.
        return jdbc.update(
                "UPDATE loop_contact SET unsubscribed_at = ?, email_hash = NULL, email_enc = NULL, "
                        + "remind_token_hash = NULL, newsletter = FALSE WHERE id = ? AND unsubscribed_at IS NULL",
                ts(at),
                id);
    }

    /** Retention: delete non-newsletter contacts created before a moment. */
    int deleteCreatedBefore(Instant before) {
        // Returns the number of rows removed. Newsletter rows survive at any age.
        return jdbc.update(
                "DELETE FROM loop_contact WHERE newsletter = FALSE AND created_at < ?", ts(before));
    }

}
