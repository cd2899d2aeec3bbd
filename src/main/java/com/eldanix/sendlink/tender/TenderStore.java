/*
 * Stores tenders and their per-link responses with JdbcTemplate. UUIDs are written as strings and
 * Instants as Timestamps through str and ts, and read back through uuid and instant, with null
 * passing through both ways. The two row mappers build records from the named columns listed in
 * the TENDER and RESPONSE constants. save first looks up the response by link and then picks
 * insert or update. markLinkAnswered writes to the send_link table, not to the tender tables.
 */
package com.eldanix.sendlink.tender;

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
 * Tender-specific tables: the tender envelope, and one response per
 * recipient link.
 */
public class TenderStore {

    /**
     * comparisonAttachmentId and memoAttachmentId may be null. setComparison and setMemo fill them
     * in later and bump updatedAt.
     */
    public record Tender(UUID id, UUID ownerUserId, UUID workspaceId, UUID batchId,
                         UUID attachmentId, String title, String lang, String requestJson,
                         UUID comparisonAttachmentId, UUID memoAttachmentId,
                         Instant createdAt, Instant updatedAt) {}

    /**
     * submittedAt and declinedAt are null until save with submit=true or markDeclined sets them.
     */
    public record Response(UUID id, UUID tenderId, UUID linkId, String dataJson,
                           Instant createdAt, Instant updatedAt,
                           Instant submittedAt, Instant declinedAt) {}

    /**
     * These column lists are shared by every SELECT, and the mappers read the same names. A new
     * column has to be added both here and in tender() or response().
     */
    private static final String TENDER =
        "id, owner_user_id, workspace_id, batch_id, attachment_id, title, lang, request_json, "
            + "comparison_attachment_id, memo_attachment_id, created_at, updated_at";
    private static final String RESPONSE =
        "id, tender_id, link_id, data_json, created_at, updated_at, submitted_at, declined_at";

    private final JdbcTemplate jdbc;

    public TenderStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    public void insert(Tender t) {
        // The twelve placeholders bind in the same order as the column list, so changing one means
        // changing the other.
        jdbc.update(
            "INSERT INTO tender (id, owner_user_id, workspace_id, batch_id, attachment_id, "
                + "title, lang, request_json, comparison_attachment_id, memo_attachment_id, "
                + "created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            str(t.id()), str(t.ownerUserId()), str(t.workspaceId()), str(t.batchId()),
            str(t.attachmentId()), t.title(), t.lang(), t.requestJson(),
            str(t.comparisonAttachmentId()), str(t.memoAttachmentId()),
            ts(t.createdAt()), ts(t.updatedAt()));
    }

    public Optional<Tender> byId(UUID id) {
        // If no row matches, the result is an empty Optional rather than an exception.
        return jdbc.query("SELECT " + TENDER + " FROM tender WHERE id = ?", TenderStore::tender, str(id))
            .stream().findFirst();
    }

    /** The tender built from the given batch, if any. */
    public Optional<Tender> byBatch(UUID batchId) {
        return jdbc.query("SELECT " + TENDER + " FROM tender WHERE batch_id = ?",
            TenderStore::tender, str(batchId)).stream().findFirst();
    }

    /** Tenders of one owner against one attachment, newest first. */
    public List<Tender> forOwner(UUID ownerUserId, UUID attachmentId) {
        return jdbc.query("SELECT " + TENDER + " FROM tender "
                + "WHERE owner_user_id = ? AND attachment_id = ? ORDER BY created_at DESC",
            TenderStore::tender, str(ownerUserId), str(attachmentId));
    }

    /**
     * No check is made that the tender exists, so an unknown id updates zero rows without any
     * error. A null attachmentId clears the column.
     */
    public void setComparison(UUID id, UUID attachmentId, Instant now) {
        jdbc.update("UPDATE tender SET comparison_attachment_id = ?, updated_at = ? WHERE id = ?",
            str(attachmentId), ts(now), str(id));
    }

    public void setMemo(UUID id, UUID attachmentId, Instant now) {
        jdbc.update("UPDATE tender SET memo_attachment_id = ?, updated_at = ? WHERE id = ?",
            str(attachmentId), ts(now), str(id));
    }

    /**
     * Submitted responses come first, oldest submission first, then unsubmitted ones; created_at
     * and then id break ties. Example: A submitted at 10:00, B submitted at 09:00 and draft C give
     * B, A, C.
     */
    public List<Response> responses(UUID tenderId) {
        return jdbc.query(
            "SELECT " + RESPONSE + " FROM tender_response WHERE tender_id = ? "
                + "ORDER BY CASE WHEN submitted_at IS NULL THEN 1 ELSE 0 END, submitted_at, created_at, id",
            TenderStore::response, str(tenderId));
    }

    public Optional<Response> responseByLink(UUID linkId) {
        return jdbc.query("SELECT " + RESPONSE + " FROM tender_response WHERE link_id = ?",
            TenderStore::response, str(linkId)).stream().findFirst();
    }

    /**
     * One response per link_id: the first save inserts it, later saves
     * update it. submit=true sets submitted_at the first time; later
     * saves keep it. submit=false only stores the data.
     */
    public void save(UUID tenderId, UUID linkId, String dataJson, boolean submit, Instant now) {
        Optional<Response> existing = responseByLink(linkId);
        // Trace: a first save with submit=false inserts with submitted_at null. A later save with
        // submit=true at T2 gives COALESCE(null, T2) = T2. Another submit at T3 keeps T2, and a
        // draft save leaves it as it is.
        if (existing.isEmpty()) {
            // The response gets a fresh random id. declined_at always starts NULL, and
            // submitted_at is now only when submit is true.
            jdbc.update(
                "INSERT INTO tender_response (id, tender_id, link_id, data_json, created_at, updated_at, submitted_at, declined_at) "
                    + "VALUES (?,?,?,?,?,?,?,NULL)",
                str(UUID.randomUUID()), str(tenderId), str(linkId), dataJson, ts(now), ts(now),
                submit ? ts(now) : null);
        } else {
            // A submitted flag is never cleared by a later draft save, and never moved.
            jdbc.update(
                "UPDATE tender_response SET data_json = ?, updated_at = ?, "
                    + "submitted_at = CASE WHEN ? THEN COALESCE(submitted_at, ?) ELSE submitted_at END "
                    + "WHERE link_id = ?",
                dataJson, ts(now), submit, ts(now), str(linkId));
        }
    }

    /**
     * This is keyed by response id, not link id. Each call overwrites declined_at and leaves
     * data_json and submitted_at alone.
     */
    public void markDeclined(UUID responseId, Instant now) {
        jdbc.update("UPDATE tender_response SET declined_at = ? WHERE id = ?", ts(now), str(responseId));
    }

    /** Moves a sent or opened link to answered; other states stay. */
    public void markLinkAnswered(UUID linkId) {
        // A link in any other status matches no row, so the call is a no-op for it.
        jdbc.update("UPDATE send_link SET status = 'answered' WHERE id = ? AND status IN ('sent', 'opened')",
            str(linkId));
    }

    /**
     * The row index i is not used; each value is read by column name.
     */
    private static Tender tender(ResultSet rs, int i) throws SQLException {
        return new Tender(uuid(rs, "id"), uuid(rs, "owner_user_id"), uuid(rs, "workspace_id"),
            uuid(rs, "batch_id"), uuid(rs, "attachment_id"), rs.getString("title"), rs.getString("lang"),
            rs.getString("request_json"), uuid(rs, "comparison_attachment_id"),
            uuid(rs, "memo_attachment_id"),
            instant(rs, "created_at"), instant(rs, "updated_at"));
    }

    private static Response response(ResultSet rs, int i) throws SQLException {
        return new Response(uuid(rs, "id"), uuid(rs, "tender_id"), uuid(rs, "link_id"),
            rs.getString("data_json"), instant(rs, "created_at"), instant(rs, "updated_at"),
            instant(rs, "submitted_at"), instant(rs, "declined_at"));
    }

    private static UUID uuid(ResultSet rs, String col) throws SQLException {
        String v = rs.getString(col);
        // Surrounding whitespace is trimmed before parsing. A non-null value that is not a UUID
        // throws IllegalArgumentException.
        return v == null ? null : UUID.fromString(v.trim());
    }

    private static Instant instant(ResultSet rs, String col) throws SQLException {
        Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    /**
     * Null maps to null, so nullable timestamps such as submitted_at bind as SQL NULL.
     */
    private static Timestamp ts(Instant v) { return v == null ? null : Timestamp.from(v); }
    private static String str(UUID v) { return v == null ? null : v.toString(); }
}
