/*
 * Stores resumable multipart upload progress in the attachment_upload_session table with plain
 * JdbcTemplate SQL, one row per attachment id kept in its string form. A session is inserted once,
 * advanced with updateProgress or kept alive with touch, and removed with delete. findStale
 * returns the sessions with the oldest last-update timestamps so a cleaner can act on them. Every
 * read goes through the shared MAPPER, so the column lists in both SELECTs must match it.
 */
package com.eldanix.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AttachmentMultipartUploadSessionRepository {

  private final JdbcTemplate jdbcTemplate;

  /**
   * UUID.fromString throws IllegalArgumentException if a stored id is not a valid UUID, failing
   * the whole query.
   */
  private static final RowMapper<AttachmentMultipartUploadSession> MAPPER =
      new RowMapper<>() {
        @Override
        public AttachmentMultipartUploadSession mapRow(ResultSet rs, int rowNum) throws SQLException {
          return new AttachmentMultipartUploadSession(
              UUID.fromString(rs.getString("attachment_id")),
              rs.getString("upload_id"),
              rs.getString("object_key"),
              rs.getLong("uploaded_bytes"),
              rs.getInt("next_part_number"),
              rs.getLong("total_bytes"),
              rs.getString("content_type"),
              rs.getLong("created_at_ms"),
              rs.getLong("updated_at_ms"));
        }
      };

  public Optional<AttachmentMultipartUploadSession> find(UUID attachmentId) {
    List<AttachmentMultipartUploadSession> rows =
        jdbcTemplate.query(
            "SELECT attachment_id, upload_id, object_key, uploaded_bytes, next_part_number, total_bytes, "
                + "content_type, created_at_ms, updated_at_ms "
                + "FROM attachment_upload_session WHERE attachment_id = ?",
            MAPPER,
            attachmentId.toString());
    // Returns the first row when present; a query that matches nothing yields empty rather than
    // throwing as queryForObject would.
    return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
  }

  public void insert(AttachmentMultipartUploadSession session) {
    jdbcTemplate.update(
        "INSERT INTO attachment_upload_session "
            + "(attachment_id, upload_id, object_key, uploaded_bytes, next_part_number, total_bytes, content_type, created_at_ms, updated_at_ms) "
            + "VALUES (?,?,?,?,?,?,?,?,?)",
        session.attachmentId().toString(),
        session.uploadId(),
        session.objectKey(),
        session.uploadedBytes(),
        session.nextPartNumber(),
        session.totalBytes(),
        session.contentType(),
        session.createdAtMs(),
        session.updatedAtMs());
  }

  /**
   * The row count returned by update is ignored, so updating an id with no session silently does
   * nothing.
   */
  public void updateProgress(UUID attachmentId, long uploadedBytes, int nextPartNumber, long updatedAtMs) {
    jdbcTemplate.update(
        "UPDATE attachment_upload_session "
            + "SET uploaded_bytes = ?, next_part_number = ?, updated_at_ms = ? "
            + "WHERE attachment_id = ?",
        uploadedBytes,
        nextPartNumber,
        updatedAtMs,
        attachmentId.toString());
  }

  /**
   * Refreshes only updated_at_ms, which keeps the session out of findStale results without
   * changing its progress.
   */
  public void touch(UUID attachmentId, long updatedAtMs) {
    jdbcTemplate.update(
        "UPDATE attachment_upload_session SET updated_at_ms = ? WHERE attachment_id = ?",
        updatedAtMs,
        attachmentId.toString());
  }

  public void delete(UUID attachmentId) {
    jdbcTemplate.update(
        "DELETE FROM attachment_upload_session WHERE attachment_id = ?", attachmentId.toString());
  }

  /**
   * Returns sessions with updated_at_ms strictly before the cutoff, oldest first, at most limit
   * rows; with a cutoff of now minus 3600000 ms, any session untouched for over an hour qualifies.
   */
  public List<AttachmentMultipartUploadSession> findStale(long updatedBeforeMs, int limit) {
    return jdbcTemplate.query(
        "SELECT attachment_id, upload_id, object_key, uploaded_bytes, next_part_number, total_bytes, "
            + "content_type, created_at_ms, updated_at_ms "
            + "FROM attachment_upload_session "
            + "WHERE updated_at_ms < ? "
            + "ORDER BY updated_at_ms ASC "
            + "LIMIT ?",
        MAPPER,
        updatedBeforeMs,
        limit);
  }
}
