/*
 * Holds one binary attachment per report id, with its filename, content type, size, SHA-256
 * checksum and raw payload bytes. Both timestamps are epoch milliseconds set by the lifecycle
 * callbacks.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "support_report_bundle")
public class SupportReportBundle {

  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes, used as the payload column length.
   */
  public static final int MAX_PAYLOAD_BYTES = 10 * 1024 * 1024;

  /**
   * Unlike SupportReport, nothing here assigns the key, so reportId must be set before persisting.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "report_id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
  private UUID reportId;

  @Column(name = "filename", nullable = false, length = 255)
  private String filename;

  @Column(name = "content_type", nullable = false, length = 128)
  private String contentType;

  @Column(name = "size_bytes", nullable = false)
  private Long sizeBytes;

  /**
   * Sixty-four characters fits a SHA-256 digest written as hex: 32 bytes at two characters each.
   */
  @Column(name = "sha256", nullable = false, length = 64)
  private String sha256;

  @JdbcTypeCode(SqlTypes.LONGVARBINARY)
  @Column(name = "payload", nullable = false, length = MAX_PAYLOAD_BYTES)
  private byte[] payload;

  @Column(name = "uploaded_at_ms", nullable = false)
  private Long uploadedAtMs;

  @Column(name = "updated_at_ms", nullable = false)
  private Long updatedAtMs;

  @PrePersist
  void onCreate() {
    long now = System.currentTimeMillis();
    if (uploadedAtMs == null) {
      uploadedAtMs = now;
    }
    updatedAtMs = now;
  }

  @PreUpdate
  void onUpdate() {
    updatedAtMs = System.currentTimeMillis();
  }
}
