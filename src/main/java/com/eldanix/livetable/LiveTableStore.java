/*
 * Stores live tables, their visits and their subscriptions through JdbcTemplate with plain SQL.
 * Table rows are written in COLUMNS order and read back by the table mapper, and ts and instant
 * carry SQL NULL to and from null Instants. Changed content is stored by replace together with the
 * pending change list and a notify_after time. due lists the tables whose notice time has passed,
 * and claim lets exactly one caller take each notice by clearing notify_after conditionally.
 * Subscriptions move from subscribe (pending) to confirm (active) to unsubscribe, and only active
 * ones are returned by confirmed.
 */
package com.eldanix.livetable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Persistence for live tables ({@code live_table}), their visitors ({@code live_table_visit}) and
 * change subscriptions ({@code live_table_subscription}). Codes, keys, emails and tokens are kept
 * only as hashes or encrypted.
 */
public class LiveTableStore {

    /** A published table. */
    public record Table(String codeHash, String codeEnc, String ownerUserId, String ownerKeyHash,
                        String attachmentId, String title, String source, String editPath, byte[] content,
                        String contentSha, long version, Instant createdAt, Instant updatedAt,
                        Instant expiresAt, String pendingDiffEnc, int pendingChangedCells, Instant notifyAfter) {
    }

    /** A confirmed subscriber. */
    public record Subscription(String id, String emailEnc, String unsubscribeEnc) {
    }

    /**
     * Shared by every SELECT and by insert; insert's 17 placeholders and argument order follow
     * this list, and table() reads the same names, so a new column has to be added in all three
     * places and to the record.
     */
    private static final String COLUMNS = "code_hash, code_enc, owner_user_id, owner_key_hash, attachment_id, title,"
            + " source, edit_path, content, content_sha, version, created_at, updated_at, expires_at,"
            + " pending_diff_enc, pending_changed_cells, notify_after";

    private final JdbcTemplate jdbc;

    public LiveTableStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Arguments follow COLUMNS position by position; null instants such as expiresAt or
     * notifyAfter are written as SQL NULL through ts.
     */
    public void insert(Table t) {
        jdbc.update("INSERT INTO live_table (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                t.codeHash(), t.codeEnc(), t.ownerUserId(), t.ownerKeyHash(), t.attachmentId(), t.title(),
                t.source(), t.editPath(), t.content(), t.contentSha(), t.version(), ts(t.createdAt()),
                ts(t.updatedAt()), ts(t.expiresAt()), t.pendingDiffEnc(), t.pendingChangedCells(), ts(t.notifyAfter()));
    }

    /** A live table by its code hash; expired guest tables are not returned. */
    public Optional<Table> find(String codeHash, Instant now) {
        // A null expires_at means the table never expires; otherwise a row whose expires_at is at
        // or before now is filtered out.
        return jdbc.query("SELECT " + COLUMNS + " FROM live_table WHERE code_hash = ?"
                        + " AND (expires_at IS NULL OR expires_at > ?)",
                LiveTableStore::table, codeHash, ts(now)).stream().findFirst();
    }

    /** The owner's table published from this Drive file. */
    public Optional<Table> findByAttachment(String attachmentId, String ownerUserId) {
        // When the owner has several rows for the same attachment, the earliest created one is
        // returned.
        return jdbc.query("SELECT " + COLUMNS + " FROM live_table WHERE attachment_id = ? AND owner_user_id = ?"
                        + " ORDER BY created_at LIMIT 1",
                LiveTableStore::table, attachmentId, ownerUserId).stream().findFirst();
    }

    /** Tables backed by a Drive file, oldest update first. */
    public List<Table> diskTables(int limit) {
        // Unlike find and due, this query has no expiry filter. The oldest updated_at comes first,
        // so a caller that works through a limited batch reaches the stalest tables first.
        return jdbc.query("SELECT " + COLUMNS + " FROM live_table WHERE attachment_id IS NOT NULL"
                + " ORDER BY updated_at LIMIT ?", LiveTableStore::table, limit);
    }

    /** Tables whose pending change notice is due. */
    public List<Table> due(Instant now, int limit) {
        // now is bound twice because the query has two separate placeholders for it.
        return jdbc.query("SELECT " + COLUMNS + " FROM live_table WHERE notify_after IS NOT NULL AND notify_after <= ?"
                        + " AND (expires_at IS NULL OR expires_at > ?) ORDER BY notify_after LIMIT ?",
                LiveTableStore::table, ts(now), ts(now), limit);
    }

    /** Takes the due notice for this run: true only for the caller that saw this notify_after. */
    public boolean claim(String codeHash, Instant notifyAfter) {
        // Compare-and-set: the row changes only while notify_after still equals the value the
        // caller read. If two workers both saw 10:00, the first one clears it and gets true, and
        // the second matches 0 rows and gets false. A replace that moved notify_after in between
        // also gives false.
        return jdbc.update("UPDATE live_table SET notify_after = NULL WHERE code_hash = ? AND notify_after = ?",
                codeHash, ts(notifyAfter)) == 1;
    }

    public void clearPending(String codeHash) {
        // Leaves notify_after as it is; only the accumulated change list and its count are reset.
        jdbc.update("UPDATE live_table SET pending_diff_enc = NULL, pending_changed_cells = 0 WHERE code_hash = ?",
                codeHash);
    }

    /** Sets the Drive file the table is refreshed from, or none. */
    public void attach(String codeHash, String attachmentId) {
        // Passing null writes SQL NULL, which takes the table out of diskTables.
        jdbc.update("UPDATE live_table SET attachment_id = ? WHERE code_hash = ?", attachmentId, codeHash);
    }

    /** New content with the merged pending change list; the version goes up by one. */
    public void replace(String codeHash, byte[] content, String contentSha, Instant now, String diffEnc,
                        int changedCells, Instant notifyAfter) {
        // version is raised in SQL rather than from a value the caller read, so two concurrent
        // replaces still add two. diffEnc and changedCells replace the stored ones as given, and a
        // null notifyAfter clears the schedule.
        jdbc.update("UPDATE live_table SET content = ?, content_sha = ?, version = version + 1, updated_at = ?,"
                        + " pending_diff_enc = ?, pending_changed_cells = ?, notify_after = ? WHERE code_hash = ?",
                content, contentSha, ts(now), diffEnc, changedCells, ts(notifyAfter), codeHash);
    }

    /** Records a visit; true when this visitor had been here before. */
    public boolean markVisit(String codeHash, String visitorHash, Instant now) {
        // The update runs first, so a repeat visitor costs one statement; a nonzero count means
        // the pair already existed.
        int seen = jdbc.update("UPDATE live_table_visit SET last_seen_at = ? WHERE code_hash = ? AND visitor_hash = ?",
                ts(now), codeHash, visitorHash);
        if (seen > 0) return true;
        try {
            // If another request inserted the same pair between the update and this insert, the
            // unique-key violation arrives as DuplicateKeyException and is counted as a repeat
            // visit.
            jdbc.update("INSERT INTO live_table_visit (code_hash, visitor_hash, first_seen_at, last_seen_at)"
                    + " VALUES (?, ?, ?, ?)", codeHash, visitorHash, ts(now), ts(now));
            return false;
        } catch (DuplicateKeyException raced) {
            return true;
        }
    }

    public boolean subscriptionRequestedRecently(String codeHash, String emailHash, Instant since) {
        // Counts every request for this table and email hash made after since, whether it was
        // confirmed, still pending or unsubscribed.
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM live_table_subscription"
                        + " WHERE code_hash = ? AND email_hash = ? AND requested_at > ?",
                Integer.class, codeHash, emailHash, ts(since));
        return n != null && n > 0;
    }

    public void subscribe(String id, String codeHash, String emailHash, String emailEnc, String confirmHash,
                          String unsubscribeHash, String unsubscribeEnc, Instant now) {
        // A new row starts pending, with confirmed_at and unsubscribed_at null; the address and
        // tokens are stored only as hashes and encrypted values.
        jdbc.update("INSERT INTO live_table_subscription (id, code_hash, email_hash, email_enc, confirm_hash,"
                        + " unsubscribe_hash, unsubscribe_enc, requested_at, confirmed_at, unsubscribed_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL)",
                id, codeHash, emailHash, emailEnc, confirmHash, unsubscribeHash, unsubscribeEnc, ts(now));
    }

    /** Confirms a pending subscription; an address confirmed earlier on the same table is retired. */
    public boolean confirm(String confirmHash, Instant now) {
        // Only a pending row that was never unsubscribed matches, so a used or unknown confirm
        // hash returns false without writing anything.
        List<String[]> rows = jdbc.query("SELECT id, code_hash, email_hash FROM live_table_subscription"
                        + " WHERE confirm_hash = ? AND confirmed_at IS NULL AND unsubscribed_at IS NULL",
                (rs, i) -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)}, confirmHash);
        if (rows.isEmpty()) return false;
        String[] r = rows.get(0);
        // Ends any active subscription for the same table and address before activating this one,
        // so confirmed() lists the address once.
        jdbc.update("UPDATE live_table_subscription SET unsubscribed_at = ? WHERE code_hash = ? AND email_hash = ?"
                + " AND confirmed_at IS NOT NULL AND unsubscribed_at IS NULL", ts(now), r[1], r[2]);
        // The confirmed_at IS NULL guard means that of two concurrent confirms with the same hash,
        // only one sees a count of 1.
        return jdbc.update("UPDATE live_table_subscription SET confirmed_at = ? WHERE id = ? AND confirmed_at IS NULL",
                ts(now), r[0]) == 1;
    }

    public boolean unsubscribe(String unsubscribeHash, Instant now) {
        // COALESCE keeps the first unsubscribe time, so a repeated click changes nothing yet still
        // returns true; only an unknown hash gives false.
        return jdbc.update("UPDATE live_table_subscription SET unsubscribed_at = COALESCE(unsubscribed_at, ?)"
                + " WHERE unsubscribe_hash = ?", ts(now), unsubscribeHash) > 0;
    }

    public List<Subscription> confirmed(String codeHash) {
        // Returns active subscriptions only, with the earliest confirmation first.
        return jdbc.query("SELECT id, email_enc, unsubscribe_enc FROM live_table_subscription"
                        + " WHERE code_hash = ? AND confirmed_at IS NOT NULL AND unsubscribed_at IS NULL ORDER BY confirmed_at",
                (rs, i) -> new Subscription(rs.getString(1), rs.getString(2), rs.getString(3)), codeHash);
    }

    /**
     * Columns are read by name, so the mapper does not depend on their order in COLUMNS; nullable
     * timestamps go through instant.
     */
    private static Table table(ResultSet rs, int i) throws SQLException {
        return new Table(rs.getString("code_hash"), rs.getString("code_enc"), rs.getString("owner_user_id"),
                rs.getString("owner_key_hash"), rs.getString("attachment_id"), rs.getString("title"),
                rs.getString("source"), rs.getString("edit_path"), rs.getBytes("content"), rs.getString("content_sha"),
                rs.getLong("version"), instant(rs, "created_at"), instant(rs, "updated_at"),
                instant(rs, "expires_at"), rs.getString("pending_diff_enc"), rs.getInt("pending_changed_cells"),
                instant(rs, "notify_after"));
    }

    /**
     * getTimestamp returns null for SQL NULL, which maps to a null Instant rather than an
     * exception.
     */
    private static Instant instant(ResultSet rs, String col) throws SQLException {
        Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    private static Timestamp ts(Instant v) {
        return v == null ? null : Timestamp.from(v);
    }
}
