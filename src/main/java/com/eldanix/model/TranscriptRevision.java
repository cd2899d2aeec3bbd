/*
 * Maps rows of transcript_revisions: one numbered revision of a transcript made from a source
 * attachment, with the provider, model, languages and format used and an active flag. The id has
 * no generator or default, so it must be set before persisting.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "transcript_revisions")
@Getter
@Setter
public class TranscriptRevision {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID sourceAttachmentId;

  /**
   * Nullable, unlike sourceAttachmentId, so a revision may have no recording.
   */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "recording_id", columnDefinition = "CHAR(36)")
  private UUID recordingId;

  @Column(nullable = false)
  private int revision;

  @Column(nullable = false, length = 32)
  private String status;

  /**
   * Nothing in this mapping limits how many revisions of one attachment are active at once.
   */
  @Column(name = "is_active", nullable = false)
  private boolean active;

  @Column(nullable = false, length = 64)
  private String provider;

  @Column(nullable = false, length = 128)
  private String model;

  @Column(nullable = false, length = 32)
  private String language;

  /**
   * language is required, while the requested and detected languages may each be null.
   */
  @Column(name = "requested_language", length = 32)
  private String requestedLanguage;

  @Column(name = "detected_language", length = 32)
  private String detectedLanguage;

  @Column(name = "source_format", nullable = false, length = 32)
  private String sourceFormat;

  @Column(name = "completed_at")
  private Instant completedAt;

  @Column(name = "created_at", nullable = false)
  private Instant createdAt;

  @Column(name = "updated_at", nullable = false)
  private Instant updatedAt;
}
