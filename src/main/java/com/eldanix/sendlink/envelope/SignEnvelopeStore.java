/*
 * Persists document-signing envelopes, their signers and their on-page fields through a Spring
 * JdbcTemplate, and also writes signer replies and per-signer session checks into related tables.
 * Each status change is a conditional UPDATE whose WHERE clause names the allowed source status.
 * The boolean-returning transitions report true only when exactly one row changed, so a repeated
 * or concurrent call gets false. UUIDs are stored as text and Instants as SQL timestamps,
 * converted by the small static helpers at the bottom. Rows come back as the three records through
 * private mappers, with single-row lookups going through one(). Row-level updates match nothing
 * until insert and insertSigner have created the rows they target.
 */
package com.eldanix.sendlink.envelope;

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
 * The SEND versioned signing lives in three tables:
 * `sign_envelope` (the deal: which doc, which mode, status, sealed bytes),
 * `sign_envelope_signer` (ONE row per recipient, bound to its own tracked link),
 * `sign_envelope_field` (where anything is signed/filled on the PDF).
 */
public class SignEnvelopeStore {

    /**
     * Shared by insert and every envelope SELECT. The mapper reads by column name, but insert
     * binds by position, so its arguments must follow this exact order. With pdf appended, insert
     * uses 21 of these columns plus one, which is why it has 22 placeholders.
     */
    private static final String ENVELOPE =
            "id, owner_user_id, workspace_id, attachment_id, file_name, doc_sha256, pdf_sha256, "
                    + "pages, order_mode, status, sender_name, owner_email, message, lang, "
                    + "created_at, sent_at, completed_at, reset_at, final_sha256, verify_hash, dev_seal";
    /**
     * The signature image and session columns are deliberately absent, so listing signers never
     * loads PNG bytes; signaturePng fetches the image separately.
     */
    private static final String SIGNER =
            "id, envelope_id, ord, name, email, color, link_id, status, invited_at, signed_at, "
                    + "method, signature_kind, typed_name, ip, user_agent, agreement_text, "
                    + "agreement_lang, sha256_seen, cert_serial, cert_owner, cert_not_before, "
                    + "cert_not_after, legally_significant";
    /**
     * Both read by fields() and bound positionally by replaceFields, which supplies 12 values in
     * this order.
     */
    private static final String FIELD =
            "id, envelope_id, signer_id, kind, page, x, y, w, h, source, field_value, filled_at";

    /**
     * Every method issues its statements on this template.
     */
    private final JdbcTemplate jdbc;

    public SignEnvelopeStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ---- envelope ---------------------------------------------------------

    /** @param pdf the original file's bytes, stored in the envelope row */
    public void insert(Envelope e, byte[] pdf) {
        // Arguments follow ENVELOPE order with pdf last. The docx and final_pdf columns are not
        // written here; setDocx and complete fill them later.
        jdbc.update(
                "INSERT INTO sign_envelope (" + ENVELOPE + ", pdf) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                s(e.id()), s(e.ownerUserId()), s(e.workspaceId()), s(e.attachmentId()),
                e.fileName(), e.docSha256(), e.pdfSha256(), e.pages(), e.orderMode(), e.status(),
                e.senderName(), e.ownerEmail(), e.message(), e.lang(), ts(e.createdAt()),
                ts(e.sentAt()), ts(e.completedAt()), ts(e.resetAt()), e.finalSha256(),
                e.verifyHash(), e.devSeal(), pdf);
    }

    public Optional<Envelope> byId(UUID id) {
        // Returns empty when no row has this id.
        return one("SELECT " + ENVELOPE + " FROM sign_envelope WHERE id = ?", this::envelope, s(id));
    }

    /** Looks an envelope up by its verification hash rather than its row id. */
    public Optional<Envelope> byVerifyHash(String hash) {
        // With a null hash, the SQL comparison verify_hash = NULL matches no row, so the result is
        // empty.
        return one("SELECT " + ENVELOPE + " FROM sign_envelope WHERE verify_hash = ?", this::envelope, hash);
    }

    public List<Envelope> forOwner(UUID ownerUserId, UUID attachmentId) {
        // Newest first, so the most recent envelope for this owner and attachment is element 0.
        return jdbc.query("SELECT " + ENVELOPE + " FROM sign_envelope WHERE owner_user_id = ? AND attachment_id = ? ORDER BY created_at DESC",
                (rs, i) -> envelope(rs), s(ownerUserId), s(attachmentId));
    }

    /** The original .docx, if one was stored for the envelope. */
    public Optional<byte[]> docx(UUID id) {
        // The IS NOT NULL filter makes a missing envelope and an envelope without a docx look the
        // same: both give empty.
        return one("SELECT docx FROM sign_envelope WHERE id = ? AND docx IS NOT NULL", rs -> rs.getBytes(1), s(id));
    }

    public boolean hasDocx(UUID id) {
        // Counts instead of selecting the blob, so the check never transfers the document bytes.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM sign_envelope WHERE id = ? AND docx IS NOT NULL", Integer.class, s(id));
        return n != null && n > 0;
    }

    public void setDocx(UUID id, byte[] docx) {
        // No status guard: the docx can be replaced whatever state the envelope is in.
        jdbc.update("UPDATE sign_envelope SET docx = ? WHERE id = ?", docx, s(id));
    }

    /** The original, unsealed bytes of the document. */
    public Optional<byte[]> pdf(UUID id) {
        // A stored NULL pdf also yields empty, because one() wraps the value with
        // Optional.ofNullable.
        return one("SELECT pdf FROM sign_envelope WHERE id = ?", rs -> rs.getBytes(1), s(id));
    }

    /** Only a completed envelope has a sealed book. */
    public Optional<byte[]> finalPdf(UUID id) {
        // Empty both before completion and for an unknown id.
        return one("SELECT final_pdf FROM sign_envelope WHERE id = ? AND final_pdf IS NOT NULL", rs -> rs.getBytes(1), s(id));
    }

    public void updateDraft(UUID id, String orderMode, String message, String lang) {
        // Returns nothing, so a caller cannot tell whether the envelope was still a draft; once
        // the envelope has left draft the call silently changes nothing.
        jdbc.update("UPDATE sign_envelope SET order_mode = ?, message = ?, lang = ? WHERE id = ? AND status = 'draft'",
                orderMode, message, lang, s(id));
    }

    /** Draft → sent; true only on the call that actually made the transition. */
    public boolean markSent(UUID id, String senderName, String verifyHash, Instant at) {
        // The status = 'draft' guard means that of two racing calls only one sees an update count
        // of 1. verify_hash is set here, which is what later makes byVerifyHash find the envelope.
        return jdbc.update("UPDATE sign_envelope SET status = 'sent', sender_name = ?, verify_hash = ?, sent_at = ? WHERE id = ? AND status = 'draft'",
                senderName, verifyHash, ts(at), s(id)) == 1;
    }

    /** True only on the call that actually completes the envelope. */
    public boolean complete(UUID id, byte[] finalPdf, String finalSha256, boolean devSeal, Instant at) {
        // Only a sent envelope can complete, so a canceled, reset or already completed envelope
        // returns false and keeps its data.
        return jdbc.update("UPDATE sign_envelope SET status = 'completed', final_pdf = ?, final_sha256 = ?, dev_seal = ?, completed_at = ? WHERE id = ? AND status = 'sent'",
                finalPdf, finalSha256, devSeal, ts(at), s(id)) == 1;
    }

    /**
     * Sent → reset; on success every filled field of the envelope is emptied.
     */
    public boolean reset(UUID id, Instant at) {
        // Only sent envelopes can be reset; drafts, completed and canceled ones return false.
        int n = jdbc.update("UPDATE sign_envelope SET status = 'reset', reset_at = ? WHERE id = ? AND status = 'sent'",
                ts(at), s(id));
        // Fields are cleared only when this call performed the transition, so a failed reset
        // leaves filled values intact. Signer rows are untouched here; unsignAll handles them.
        if (n == 1) {
            jdbc.update("UPDATE sign_envelope_field SET field_value = NULL, filled_at = NULL WHERE envelope_id = ?", s(id));
        }
        return n == 1;
    }

    public boolean cancel(UUID id) {
        // Either open state may be canceled; completed and reset envelopes return false.
        return jdbc.update("UPDATE sign_envelope SET status = 'canceled' WHERE id = ? AND status IN ('draft','sent')", s(id)) == 1;
    }

    // ---- signers ----------------------------------------------------------

    public void insertSigner(Signer x) {
        // link_id, invited_at and the signature columns start as NULL. attachLink and markInvited
        // fill them, and markInvited only acts if the status given here is 'waiting'.
        jdbc.update("INSERT INTO sign_envelope_signer (id, envelope_id, ord, name, email, color, status) VALUES (?,?,?,?,?,?,?)",
                s(x.id()), s(x.envelopeId()), x.ord(), x.name(), x.email(), x.color(), x.status());
    }

    public List<Signer> signers(UUID envelopeId) {
        // Sorted by ord, so the list reflects the signing order the sender set.
        return jdbc.query("SELECT " + SIGNER + " FROM sign_envelope_signer WHERE envelope_id = ? ORDER BY ord",
                (rs, i) -> signer(rs), s(envelopeId));
    }

    public Optional<Signer> signerByLink(UUID linkId) {
        // If several signers shared a link, one() would return whichever row the query yields
        // first.
        return one("SELECT " + SIGNER + " FROM sign_envelope_signer WHERE link_id = ?", this::signer, s(linkId));
    }

    /** One reply a signer posted into their tracked link's comments thread. */
    public record Reply(UUID signerId, String answer, String question, Instant at) {}

    /**
     * Posts a reply as a 'reply' event on the signer's tracked link; the answer is
     * stored in {@code page}, the question in {@code data}.
     */
    public void insertReply(UUID linkId, String answer, String question, Instant at) {
        // The event gets a fresh random id and zero seconds. The answer is stored in the page
        // column and the question in data, which replies() reads back in the same order.
        jdbc.update("INSERT INTO send_link_event (id, link_id, type, at, seconds, page, data) VALUES (?, ?, 'reply', ?, 0, ?, ?)",
                java.util.UUID.randomUUID().toString(), s(linkId), ts(at), answer, question);
    }

    /** Every reply any signer has posted on this envelope, oldest first. */
    public List<Reply> replies(UUID envelopeId) {
        // Events join to signers through link_id, so a signer without an attached link contributes
        // nothing. Replies with equal timestamps are ordered by event id to keep the order stable
        // between calls.
        return jdbc.query(
                "SELECT s.id AS signer_id, e.page, e.data, e.at FROM send_link_event e "
                        + "JOIN sign_envelope_signer s ON s.link_id = e.link_id "
                        + "WHERE s.envelope_id = ? AND e.type = 'reply' ORDER BY e.at, e.id",
                (rs, i) -> new Reply(uuid(rs, "signer_id"), rs.getString("page"),
                        rs.getString("data"), inst(rs, "at")),
                s(envelopeId));
    }

    /** One signer = one TRACKED LINK. */
    public void attachLink(UUID signerId, UUID linkId) {
        // Overwrites any previous link, so re-attaching moves the signer to the new link and
        // signerByLink stops finding them by the old one.
        jdbc.update("UPDATE sign_envelope_signer SET link_id = ? WHERE id = ?", s(linkId), s(signerId));
    }

    /** waiting → ready, stamping when the signer was invited. */
    public void markInvited(UUID signerId, Instant at) {
        // A signer already ready or signed keeps their original invited_at, because of the status
        // guard.
        jdbc.update("UPDATE sign_envelope_signer SET status = 'ready', invited_at = ? WHERE id = ? AND status = 'waiting'",
                ts(at), s(signerId));
    }

    // ---- per-signer re-auth ----------------------------------------------

    /**
     * Bind the signer to their first session and return whichever hash is bound.
     * The {@code IS NULL} guard makes the binding first-wins, so any later session
     * reads back the earlier hash.
     */
    public String claimFirstSession(UUID signerId, String sessionHash) {
        // Writes only while the column is still NULL. For example, if session A binds first, a
        // later call with B changes no row.
        jdbc.update("UPDATE sign_envelope_signer SET first_session_hash = ? WHERE id = ? AND first_session_hash IS NULL",
                sessionHash, s(signerId));
        // Reads the stored value back, so that later call with B returns A's hash. queryForObject
        // throws if the signer row does not exist.
        return jdbc.queryForObject("SELECT first_session_hash FROM sign_envelope_signer WHERE id = ?",
                String.class, s(signerId));
    }

    /** Has THIS session already been verified for THIS signer? */
    public boolean isVerifiedSession(UUID signerId, String sessionHash) {
        // Looks at the session table, not the first_session_hash column, so a session other than
        // the bound one can also count as verified.
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sign_envelope_signer_session WHERE signer_id = ? AND session_hash = ?",
                Integer.class, s(signerId), sessionHash);
        return n != null && n > 0;
    }

    public void verifySession(UUID signerId, String sessionHash, Instant at) {
        // Tries an update first, so verifying an already known session just refreshes verified_at.
        int updated = jdbc.update("UPDATE sign_envelope_signer_session SET verified_at = ? WHERE signer_id = ? AND session_hash = ?",
                ts(at), s(signerId), sessionHash);
        // No existing row, so the pair is inserted.
        if (updated == 0) {
            jdbc.update("INSERT INTO sign_envelope_signer_session (signer_id, session_hash, verified_at) VALUES (?,?,?)",
                    s(signerId), sessionHash, ts(at));
        }
    }

    /** Records the first time the link was opened from a session other than the bound one. */
    public void markForeignSessionSeen(UUID signerId, Instant at) {
        // The NULL guard keeps the earliest sighting; later calls leave the timestamp unchanged.
        jdbc.update("UPDATE sign_envelope_signer SET foreign_session_seen_at = ? WHERE id = ? AND foreign_session_seen_at IS NULL",
                ts(at), s(signerId));
    }

    public boolean openedFromAnotherDevice(UUID signerId) {
        // True once markForeignSessionSeen has stamped the row; false for an unknown signer.
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sign_envelope_signer WHERE id = ? AND foreign_session_seen_at IS NOT NULL",
                Integer.class, s(signerId));
        return n != null && n > 0;
    }

    /** A signer's signature, frozen with the evidence of the act. */
    public boolean markSigned(UUID signerId, Instant at, String method, String signatureKind,
                              byte[] png, String typedName, String ip, String userAgent, String agreementText,
                              String agreementLang, String sha256Seen) {
        // The status <> 'signed' guard lets a signer sign from any other status exactly once. A
        // second call, or an unknown id, returns false and the first evidence stays.
        return jdbc.update("UPDATE sign_envelope_signer SET status = 'signed', signed_at = ?, method = ?, "
                        + "signature_kind = ?, signature_png = ?, typed_name = ?, ip = ?, user_agent = ?, "
                        + "agreement_text = ?, agreement_lang = ?, sha256_seen = ? WHERE id = ? AND status <> 'signed'",
                ts(at), method, signatureKind, png, typedName, ip, userAgent, agreementText, agreementLang, sha256Seen, s(signerId)) == 1;
    }

    /**
     * Marks a qualified (GOST) signature, recording the certificate's serial, owner,
     * validity window and whether it is legally significant. No PNG is stored.
     */
    public boolean markQualified(UUID signerId, Instant at, String typedName, String certSerial, String certOwner,
                                 Instant certNotBefore, Instant certNotAfter, boolean legallySignificant, String sha256Seen) {
        // Uses the same once-only guard as markSigned, but fixes method and signature_kind itself
        // and writes certificate columns instead of a PNG.
        return jdbc.update("UPDATE sign_envelope_signer SET status = 'signed', signed_at = ?, method = 'qualified', "
                        + "signature_kind = 'gost', typed_name = ?, cert_serial = ?, cert_owner = ?, "
                        + "cert_not_before = ?, cert_not_after = ?, legally_significant = ?, sha256_seen = ? "
                        + "WHERE id = ? AND status <> 'signed'",
                ts(at), typedName, certSerial, certOwner, ts(certNotBefore), ts(certNotAfter), legallySignificant,
                sha256Seen, s(signerId)) == 1;
    }

    /** Returns every signer of the envelope to 'waiting', dropping their signatures. */
    public void unsignAll(UUID envelopeId) {
        // Only status, signed_at, the PNG and signature_kind are cleared. method, typed_name, ip,
        // agreement and certificate columns keep their earlier values, and the envelope's own
        // status is not checked.
        jdbc.update("UPDATE sign_envelope_signer SET status = 'waiting', signed_at = NULL, "
                + "signature_png = NULL, signature_kind = NULL WHERE envelope_id = ?", s(envelopeId));
    }

    /** The signer's signature image, if one was stored. */
    public Optional<byte[]> signaturePng(UUID signerId) {
        // Empty when the signer used a qualified signature (no PNG) or has been unsigned.
        return one("SELECT signature_png FROM sign_envelope_signer WHERE id = ? AND signature_png IS NOT NULL", rs -> rs.getBytes(1), s(signerId));
    }

    // ---- signing fields ---------------------------------------------------

    public void replaceFields(UUID envelopeId, List<Field> fields) {
        // Delete-then-insert, so the list given becomes the complete field set; an empty list
        // leaves the envelope with no fields.
        jdbc.update("DELETE FROM sign_envelope_field WHERE envelope_id = ?", s(envelopeId));
        for (Field f : fields) {
            // Each field's own envelopeId is bound, not the envelopeId argument.
            jdbc.update("INSERT INTO sign_envelope_field (" + FIELD + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    s(f.id()), s(f.envelopeId()), s(f.signerId()), f.kind(), f.page(),
                    f.x(), f.y(), f.w(), f.h(), f.source(), f.value(), ts(f.filledAt()));
        }
    }

    public List<Field> fields(UUID envelopeId) {
        // Sorted by page, then top coordinate, then left.
        return jdbc.query("SELECT " + FIELD + " FROM sign_envelope_field WHERE envelope_id = ? ORDER BY page, y, x",
                (rs, i) -> field(rs), s(envelopeId));
    }

    public void fill(UUID fieldId, String value, Instant at) {
        // No status or envelope check: any field can be overwritten at any time by id.
        jdbc.update("UPDATE sign_envelope_field SET field_value = ?, filled_at = ? WHERE id = ?",
                value, ts(at), s(fieldId));
    }

    // ---- mapping ----------------------------------------------------------

    private Envelope envelope(ResultSet rs) throws SQLException {
        // Columns are read by name, so the mapper works whatever order ENVELOPE lists them in.
        return new Envelope(uuid(rs, "id"), uuid(rs, "owner_user_id"), uuid(rs, "workspace_id"),
                uuid(rs, "attachment_id"), rs.getString("file_name"), rs.getString("doc_sha256"),
                rs.getString("pdf_sha256"), rs.getString("pages"), rs.getString("order_mode"),
                rs.getString("status"), rs.getString("sender_name"), rs.getString("owner_email"),
                rs.getString("message"), rs.getString("lang"), inst(rs, "created_at"), inst(rs, "sent_at"),
                inst(rs, "completed_at"), inst(rs, "reset_at"), rs.getString("final_sha256"),
                rs.getString("verify_hash"), rs.getBoolean("dev_seal"));
    }

    private Signer signer(ResultSet rs) throws SQLException {
        // getBoolean returns false for a NULL legally_significant, so signers who never signed
        // qualified map to false.
        return new Signer(uuid(rs, "id"), uuid(rs, "envelope_id"), rs.getInt("ord"),
                rs.getString("name"), rs.getString("email"), rs.getString("color"),
                uuid(rs, "link_id"), rs.getString("status"), inst(rs, "invited_at"),
                inst(rs, "signed_at"), rs.getString("method"), rs.getString("signature_kind"),
                rs.getString("typed_name"), rs.getString("ip"), rs.getString("user_agent"),
                rs.getString("agreement_text"), rs.getString("agreement_lang"),
                rs.getString("sha256_seen"), rs.getString("cert_serial"), rs.getString("cert_owner"),
                inst(rs, "cert_not_before"), inst(rs, "cert_not_after"), rs.getBoolean("legally_significant"));
    }

    private Field field(ResultSet rs) throws SQLException {
        // getInt and getDouble return 0 for SQL NULL, so a missing coordinate maps to 0 rather
        // than failing.
        return new Field(uuid(rs, "id"), uuid(rs, "envelope_id"), uuid(rs, "signer_id"),
                rs.getString("kind"), rs.getInt("page"), rs.getDouble("x"), rs.getDouble("y"),
                rs.getDouble("w"), rs.getDouble("h"), rs.getString("source"),
                rs.getString("field_value"), inst(rs, "filled_at"));
    }

    /**
     * Takes the first row of whatever the query returns; extra rows are ignored.
     */
    private <T> Optional<T> one(String sql, Row<T> row, Object... args) {
        List<T> list = jdbc.query(sql, (rs, i) -> row.map(rs), args);
        // ofNullable turns a NULL blob column from getBytes into empty instead of throwing.
        return list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
    }

    /**
     * Exists because java.util.function.Function cannot throw the checked SQLException the mappers
     * declare.
     */
    private interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Ids are bound as their canonical string form; null binds as SQL NULL.
     */
    private static String s(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * null maps to SQL NULL, used for the many optional timestamps.
     */
    private static java.sql.Timestamp ts(Instant at) {
        return at == null ? null : java.sql.Timestamp.from(at);
    }

    private static Instant inst(ResultSet rs, String col) throws SQLException {
        // getTimestamp returns null for SQL NULL, which becomes a null Instant.
        Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    private static UUID uuid(ResultSet rs, String col) throws SQLException {
        String v = rs.getString(col);
        // The trim drops surrounding whitespace before parsing. A non-UUID value makes
        // UUID.fromString throw IllegalArgumentException.
        return v == null ? null : UUID.fromString(v.trim());
    }

    // ---- records ---------------------------------------------------------

    public record Envelope(java.util.UUID id, java.util.UUID ownerUserId, java.util.UUID workspaceId,
                           java.util.UUID attachmentId, String fileName, String docSha256, String pdfSha256,
                           String pages, String orderMode, String status, String senderName, String ownerEmail,
                           String message, String lang, Instant createdAt, Instant sentAt, Instant completedAt,
                           Instant resetAt, String finalSha256, String verifyHash, boolean devSeal) {}

    /**
     * Mirrors the SIGNER columns. The signature PNG and session data are not part of it.
     */
    public record Signer(java.util.UUID id, java.util.UUID envelopeId, int ord, String name, String email,
                         String color, java.util.UUID linkId, String status, Instant invitedAt, Instant signedAt,
                         String method, String signatureKind, String typedName, String ip, String userAgent,
                         String agreementText, String agreementLang, String sha256Seen,
                         String certSerial, String certOwner, Instant certNotBefore, Instant certNotAfter,
                         boolean legallySignificant) {}

    /**
     * Coordinates are doubles and page an int, in whatever units the callers use.
     */
    public record Field(java.util.UUID id, java.util.UUID envelopeId, java.util.UUID signerId, String kind,
                        int page, double x, double y, double w, double h, String source, String value,
                        Instant filledAt) {}
}
