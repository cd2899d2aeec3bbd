/*
 * Maps one row of meeting_finding_relation, which links a source finding to a target finding
 * within one video. Each row carries a relation label, an optional confidence and an optional
 * transcript evidence span: bounding segment ids, millisecond offsets and a quote. Its lifecycle
 * is a plain string status plus supersededAt, and its indexes serve lookups by video and status,
 * by analysis run, and by video and fingerprint.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Persisted, evidence-backed graph edge between two extracted meeting findings.
 */
@Entity
@Table(name = "meeting_finding_relation", indexes = {
  @Index(name = "idx_meeting_finding_relation_video", columnList = "video_id, status"),
  @Index(name = "idx_meeting_finding_relation_run", columnList = "analysis_run_id"),
  @Index(name = "idx_meeting_finding_relation_fingerprint", columnList = "video_id, fingerprint")
})
@Getter
@Setter
public class MeetingFindingRelation {

  // Allowed status values; the column is free text of up to 32 characters, and nothing in the
  // entity limits it to these three.
  public static final String STATUS_ACTIVE = "ACTIVE";
  public static final String STATUS_SUPERSEDED = "SUPERSEDED";
  public static final String STATUS_REJECTED = "REJECTED";

  // Unlike the other meeting entities, id has no generator and no initializer, so the caller must
  // assign it before persisting.
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id;

  // Every UUID column is stored as 36-character text through JdbcTypeCode CHAR rather than a
  // binary type.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID videoId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "recording_id", columnDefinition = "CHAR(36)")
  private UUID recordingId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
  private UUID analysisRunId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
  private UUID transcriptRevisionId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "source_finding_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID sourceFindingId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "target_finding_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID targetFindingId;

  @Column(nullable = false, length = 32)
  private String relation;

  // Boxed Double, so null means no confidence was recorded; the entity enforces no range.
  private Double confidence;

  @Column(name = "verification_status", length = 32)
  private String verificationStatus;

  // The evidence segment ids and startMs/endMs are each nullable and independent; the entity does
  // not check that start precedes end.
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "evidence_start_segment_id", columnDefinition = "CHAR(36)")
  private UUID evidenceStartSegmentId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "evidence_end_segment_id", columnDefinition = "CHAR(36)")
  private UUID evidenceEndSegmentId;

  @Column(name = "start_ms")
  private Long startMs;

  @Column(name = "end_ms")
  private Long endMs;

  @Column(length = 4000)
  private String quote;

  @Column(nullable = false, length = 32)
  private String status;

  @Column(name = "rejection_reason", length = 128)
  private String rejectionReason;

  @Column(name = "prompt_version", length = 64)
  private String promptVersion;

  // Required and indexed together with video_id, but not declared unique, so a lookup by video and
  // fingerprint can return more than one row.
  @Column(nullable = false, length = 64)
  private String fingerprint;

  // Kept separately from status; the entity does not tie this timestamp to STATUS_SUPERSEDED.
  @Column(name = "superseded_at")
  private Date supersededAt;

  // Both timestamps are non-null with no default, so they must be set before insert and on later
  // updates.
  @Column(name = "created_at", nullable = false)
  private Date createdAt;

  @Column(name = "updated_at", nullable = false)
  private Date updatedAt;
}
