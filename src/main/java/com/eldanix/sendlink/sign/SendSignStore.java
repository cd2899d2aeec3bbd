/*
 * Reads and writes send_link_signature rows through JdbcTemplate: insert stores the metadata
 * together with the signed PDF bytes, byLink and byId read the COLUMNS list through row(), and
 * pdf() fetches the bytes alone. countSince feeds the monthly quota, deleteExpired removes
 * signatures whose expiry has passed, and markLinkSigned updates the send_link table instead.
 * UUIDs are bound and read as strings, Instants as Timestamps, and nulls pass through in both
 * directions.
 */
package com.eldanix.sendlink.sign;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC store for signatures. The signed PDF is stored with the row but read
 * only on demand: the lookups select a named column list without it.
 */
public class SendSignStore {

  /**
   * Leaves out pdf so lookups do not load the document; row() reads by column name, so this order
   * need not match the record.
   */
  private static final String COLUMNS =
      "id, link_id, guest_draft_id, source_slug, document_name, "
          + "signer_name, signer_email, email_verified_at, signed_at, ip, "
          + "user_agent, method, sha256_before, sha256_after, "
          + "agreement_text, agreement_lang, agreement_version, dev_seal, "
          + "made_with_layers, quota_key, expires_at";

  private final JdbcTemplate jdbc;

  public SendSignStore(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /** One row per signature. */
  public record Signature(UUID id, UUID linkId, String guestDraftId, String sourceSlug,
                          String documentName,
                          String signerName, String signerEmail, Instant emailVerifiedAt,
                          Instant signedAt, String ip, String userAgent, String method,
                          String sha256Before, String sha256After,
                          String agreementText, String agreementLang, String agreementVersion,
                          boolean devSeal, boolean madeWithLayers, String quotaKey,
                          Instant expiresAt) { }

  /**
   * The 22 values follow the column list one for one; link_id is null for draft signatures and
   * expires_at is null for link signatures.
   */
  public void insert(Signature s, byte[] signedPdf) {
    jdbc.update(
        "INSERT INTO send_link_signature (id, link_id, guest_draft_id, source_slug, "
            + "document_name, signer_name, signer_email, email_verified_at, signed_at, "
            + "ip, user_agent, method, sha256_before, sha256_after, agreement_text, "
            + "agreement_lang, agreement_version, dev_seal, made_with_layers, quota_key, "
            + "expires_at, pdf) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        s.id().toString(),
        s.linkId() == null ? null : s.linkId().toString(),
        s.guestDraftId(), s.sourceSlug(), s.documentName(), s.signerName(), s.signerEmail(),
        ts(s.emailVerifiedAt()), ts(s.signedAt()), s.ip(), s.userAgent(), s.method(),
        s.sha256Before(), s.sha256After(), s.agreementText(), s.agreementLang(),
        s.agreementVersion(), s.devSeal(), s.madeWithLayers(), s.quotaKey(),
        ts(s.expiresAt()), signedPdf);
  }

  /**
   * Binds the UUID as its string form and returns the first matching row, or empty.
   */
  public Optional<Signature> byLink(UUID linkId) {
    return jdbc.query(
        "SELECT " + COLUMNS + " FROM send_link_signature WHERE link_id = ?",
        (RowMapper<Signature>) SendSignStore::row, linkId.toString()).stream().findFirst();
  }

  public Optional<Signature> byId(UUID id) {
    return jdbc.query(
        "SELECT " + COLUMNS + " FROM send_link_signature WHERE id = ?",
        (RowMapper<Signature>) SendSignStore::row, id.toString()).stream().findFirst();
  }

  public Optional<byte[]> pdf(UUID id) {
    // A row whose pdf column is null yields empty, the same as a missing row.
    return jdbc.query(
        "SELECT pdf FROM send_link_signature WHERE id = ?",
        (RowMapper<byte[]>) (rs, n) -> rs.getBytes(1), id.toString()).stream()
        .filter(Objects::nonNull)
        .findFirst();
  }

  /** Signatures this quota stream has made since [since]. */
  public int countSince(String quotaKey, Instant since) {
    // The lower bound is inclusive, so a signature stamped exactly at the month start counts.
    Integer n = jdbc.queryForObject(
        "SELECT COUNT(*) FROM send_link_signature "
            + "WHERE quota_key = ? AND signed_at >= ?",
        Integer.class, quotaKey, ts(since));
    // Treats a null count as 0.
    return n == null ? 0 : n;
  }

  /** Marks the link itself as signed. */
  public void markLinkSigned(UUID linkId) {
    // Writes to send_link, not to the signature table.
    jdbc.update("UPDATE send_link SET status = 'signed' WHERE id = ?", linkId.toString());
  }

  public int deleteExpired(Instant now) {
    // Rows with a null expiry are never deleted, and an expiry equal to now survives until the
    // next call; returns the number of rows removed.
    return jdbc.update(
        "DELETE FROM send_link_signature WHERE expires_at IS NOT NULL AND expires_at < ?",
        ts(now));
  }

  private static Signature row(ResultSet rs, int n) throws SQLException {
    // Each field is read by column name, with UUID and time columns going through the
    // null-tolerant helpers below.
    return new Signature(
        uuid(rs, "id"), uuid(rs, "link_id"), rs.getString("guest_draft_id"),
        rs.getString("source_slug"), rs.getString("document_name"),
        rs.getString("signer_name"), rs.getString("signer_email"),
        instant(rs, "email_verified_at"), instant(rs, "signed_at"),
        rs.getString("ip"), rs.getString("user_agent"), rs.getString("method"),
        trim(rs.getString("sha256_before")), trim(rs.getString("sha256_after")),
        rs.getString("agreement_text"), rs.getString("agreement_lang"),
        rs.getString("agreement_version"), rs.getBoolean("dev_seal"),
        rs.getBoolean("made_with_layers"), rs.getString("quota_key"),
        instant(rs, "expires_at"));
  }

  /** Strips padding from the sha columns. */
  private static String trim(String v) {
    return v == null ? null : v.trim();
  }

  private static UUID uuid(ResultSet rs, String col) throws SQLException {
    String v = rs.getString(col);
    // Blank strings map to null like SQL NULL; other values are trimmed before parsing, and
    // non-UUID text throws.
    return v == null || v.isBlank() ? null : UUID.fromString(v.trim());
  }

  private static Instant instant(ResultSet rs, String col) throws SQLException {
    Timestamp t = rs.getTimestamp(col);
    // SQL NULL stays null.
    return t == null ? null : t.toInstant();
  }

  private static Timestamp ts(Instant v) {
    // Null instants are bound as SQL NULL.
    return v == null ? null : Timestamp.from(v);
  }
}
