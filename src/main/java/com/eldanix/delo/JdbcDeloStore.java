/*
 * Stores cases, lawyers, offers and events with JdbcTemplate in the tables delo_case, delo_lawyer,
 * delo_offer and delo_event. Case queries share CASE_COLS and mapCase, so the SELECT lists and the
 * INSERT line up with the Case record. Instants are converted with ts and in, and both keep null
 * as null. Case reads require expires_at to be after the given time, so expired rows are hidden
 * before deleteExpired removes them. Lawyers and offers are saved by trying an UPDATE first and
 * running an INSERT only when no row matched.
 */
package com.eldanix.delo;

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
 * Package-private, so instances are built from within this package.
 */
final class JdbcDeloStore implements DeloStore {

    /**
     * The order must match the twenty placeholders and arguments in insert. chosenFor also relies
     * on the ", " separator to put a table alias on each column.
     */
    private static final String CASE_COLS =
            "id, token_hash, country, topic, template_slug, lang, from_tag, "
                    + "answers, case_json, anon_summary, region, file_docx, status, "
                    + "contact_email, owner_user_id, chosen_offer_id, "
                    + "created_at, updated_at, published_at, expires_at";

    private final JdbcTemplate jdbc;

    JdbcDeloStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    /**
     * A null Instant becomes a SQL NULL instead of throwing.
     */
    private static Timestamp ts(Instant i) { return i == null ? null : Timestamp.from(i); }

    /**
     * A SQL NULL timestamp maps back to a null Instant.
     */
    private static Instant in(ResultSet rs, String col) throws SQLException {
        Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    /**
     * Columns are read by name, and the row index is ignored.
     */
    private static Case mapCase(ResultSet rs, int i) throws SQLException {
        return new Case(
                rs.getString("id"), rs.getString("token_hash"), rs.getString("country"),
                rs.getString("topic"), rs.getString("template_slug"), rs.getString("lang"),
                rs.getString("from_tag"), rs.getString("answers"), rs.getString("case_json"),
                rs.getString("anon_summary"), rs.getString("region"), rs.getBytes("file_docx"),
                rs.getString("status"), rs.getString("contact_email"),
                rs.getString("owner_user_id"), rs.getString("chosen_offer_id"),
                in(rs, "created_at"), in(rs, "updated_at"),
                in(rs, "published_at"), in(rs, "expires_at"));
    }

    @Override
    public void insert(Case c) {
        jdbc.update("INSERT INTO delo_case (" + CASE_COLS + ") VALUES "
                        + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                c.id(), c.tokenHash(), c.country(), c.topic(), c.templateSlug(), c.lang(),
                c.fromTag(), c.answers(), c.caseJson(), c.anonSummary(), c.region(),
                c.fileDocx(), c.status(), c.contactEmail(), c.ownerUserId(), c.chosenOfferId(),
                ts(c.createdAt()), ts(c.updatedAt()), ts(c.publishedAt()), ts(c.expiresAt()));
    }

    @Override
    public Optional<Case> find(String id, Instant now) {
        // A case whose expires_at equals now is not found, which matches the <= used by
        // deleteExpired.
        return jdbc.query("SELECT " + CASE_COLS + " FROM delo_case WHERE id = ? AND expires_at > ?",
                        (RowMapper<Case>) JdbcDeloStore::mapCase, id, ts(now))
                .stream().findFirst();
    }

    @Override
    public void update(Case c) {
        // Only the mutable columns are written. id, token_hash, country, topic, owner, created_at
        // and expires_at never change here. An unknown id updates zero rows without any error.
        jdbc.update("UPDATE delo_case SET answers = ?, case_json = ?, anon_summary = ?, "
                        + "region = ?, file_docx = ?, status = ?, contact_email = ?, "
                        + "chosen_offer_id = ?, updated_at = ?, published_at = ? WHERE id = ?",
                c.answers(), c.caseJson(), c.anonSummary(), c.region(), c.fileDocx(),
                c.status(), c.contactEmail(), c.chosenOfferId(),
                ts(c.updatedAt()), ts(c.publishedAt()), c.id());
    }

    @Override
    public void delete(String id) { jdbc.update("DELETE FROM delo_case WHERE id = ?", id); }

    @Override
    public List<Case> published(String country, Instant now, int limit) {
        // The limit is bound as a parameter. Cases are sorted newest published first.
        return jdbc.query("SELECT " + CASE_COLS + " FROM delo_case WHERE status = 'published' "
                        + "AND country = ? AND expires_at > ? ORDER BY published_at DESC LIMIT ?",
                (RowMapper<Case>) JdbcDeloStore::mapCase, country, ts(now), limit);
    }

    // --- lawyers ---

    @Override
    public Optional<Lawyer> lawyer(String userId) {
        // SELECT * is safe here because the mapper reads each column by name.
        return jdbc.query("SELECT * FROM delo_lawyer WHERE user_id = ?",
                (rs, i) -> new Lawyer(rs.getString("user_id"), rs.getString("display_name"),
                        rs.getString("country"), rs.getString("city"), rs.getString("topics"),
                        rs.getString("langs"), rs.getString("roll_no"), rs.getString("bar_chapter"),
                        in(rs, "verified_at"), rs.getString("verified_by"),
                        rs.getString("status"), in(rs, "created_at")), userId)
                .stream().findFirst();
    }

    @Override
    public void saveLawyer(Lawyer l) {
        // update returns the number of rows it changed. Zero means the lawyer has no row yet.
        int n = jdbc.update("UPDATE delo_lawyer SET display_name = ?, country = ?, city = ?, "
                        + "topics = ?, langs = ?, roll_no = ?, bar_chapter = ?, "
                        + "verified_at = ?, verified_by = ?, status = ? WHERE user_id = ?",
                l.displayName(), l.country(), l.city(), l.topics(), l.langs(), l.rollNo(),
                l.barChapter(), ts(l.verifiedAt()), l.verifiedBy(), l.status(), l.userId());
        // created_at is written only on insert, so a later save keeps the first value.
        if (n == 0)
            jdbc.update("INSERT INTO delo_lawyer (user_id, display_name, country, city, topics, "
                            + "langs, roll_no, bar_chapter, verified_at, verified_by, status, "
                            + "created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    l.userId(), l.displayName(), l.country(), l.city(), l.topics(), l.langs(),
                    l.rollNo(), l.barChapter(), ts(l.verifiedAt()), l.verifiedBy(),
                    l.status(), ts(l.createdAt()));
    }

    // --- offers ---

    private static Offer mapOffer(ResultSet rs, int i) throws SQLException {
        // getInt returns 0 for a NULL days column.
        return new Offer(rs.getString("id"), rs.getString("case_id"),
                rs.getString("lawyer_user_id"), rs.getBigDecimal("price_amount"),
                rs.getString("currency"), rs.getInt("days"), rs.getString("note"),
                rs.getString("status"), in(rs, "created_at"));
    }

    @Override
    public List<Offer> offers(String caseId) {
        // Offers are returned oldest first.
        return jdbc.query("SELECT * FROM delo_offer WHERE case_id = ? ORDER BY created_at",
                (RowMapper<Offer>) JdbcDeloStore::mapOffer, caseId);
    }

    @Override
    public Optional<Offer> offer(String id) {
        return jdbc.query("SELECT * FROM delo_offer WHERE id = ?",
                (RowMapper<Offer>) JdbcDeloStore::mapOffer, id).stream().findFirst();
    }

    @Override
    public void saveOffer(Offer o) {
        // one offer per lawyer per case (idempotent update keeps the original id)
        int n = jdbc.update("UPDATE delo_offer SET price_amount = ?, currency = ?, days = ?, "
                        + "note = ?, status = ?, created_at = ? "
                        + "WHERE case_id = ? AND lawyer_user_id = ?",
                o.priceAmount(), o.currency(), o.days(), o.note(), o.status(),
                ts(o.createdAt()), o.caseId(), o.lawyerUserId());
        // An insert happens only when the case and lawyer pair has no row. On an update the passed
        // id is ignored, while created_at and status are overwritten.
        if (n == 0)
            jdbc.update("INSERT INTO delo_offer (id, case_id, lawyer_user_id, price_amount, "
                            + "currency, days, note, status, created_at) VALUES "
                            + "(?,?,?,?,?,?,?,?,?)",
                    o.id(), o.caseId(), o.lawyerUserId(), o.priceAmount(), o.currency(),
                    o.days(), o.note(), o.status(), ts(o.createdAt()));
    }

    @Override
    public void updateOfferStatus(String id, String status) {
        // An unknown offer id changes nothing and raises no error.
        jdbc.update("UPDATE delo_offer SET status = ? WHERE id = ?", status, id);
    }

    @Override
    public List<Case> chosenFor(String lawyerUserId, Instant now) {
        // replace turns "id, token_hash, ..." into "id, c.token_hash, ...", and the leading "c."
        // covers the first column. The alias is needed because both tables have id, status and
        // created_at columns.
        return jdbc.query("SELECT c." + CASE_COLS.replace(", ", ", c.")
                        + " FROM delo_case c JOIN delo_offer o ON o.id = c.chosen_offer_id "
                        + "WHERE o.lawyer_user_id = ? AND c.expires_at > ? "
                        + "ORDER BY c.updated_at DESC",
                (RowMapper<Case>) JdbcDeloStore::mapCase, lawyerUserId, ts(now));
    }

    @Override
    public List<String> offeredCaseIds(String lawyerUserId) {
        // Offers are not filtered by status or by case expiry. saveOffer keeps one row per case
        // and lawyer, so each case id normally appears once.
        return jdbc.queryForList("SELECT case_id FROM delo_offer WHERE lawyer_user_id = ?",
                String.class, lawyerUserId);
    }

    // --- events ---

    @Override
    public void event(String caseId, String kind, String country, String topic, Instant at) {
        // Each call adds a new row with a random UUID, so repeated events are never merged.
        jdbc.update("INSERT INTO delo_event (id, case_id, kind, country, topic, created_at) "
                        + "VALUES (?,?,?,?,?,?)",
                UUID.randomUUID().toString(), caseId, kind, country, topic, ts(at));
    }

    @Override
    public int deleteExpired(Instant now) {
        // Returns how many cases were deleted. The <= is the complement of the > used by the case
        // reads.
        return jdbc.update("DELETE FROM delo_case WHERE expires_at <= ?", ts(now));
    }
}
