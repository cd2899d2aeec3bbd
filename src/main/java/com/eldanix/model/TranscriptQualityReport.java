/*
 * Maps rows of transcript_quality_reports: a score, status and counts recorded against one
 * transcript revision. No builder or id default is declared, so callers set each field through
 * setters, including the id.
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
@Table(name = "transcript_quality_reports")
@Getter
@Setter
public class TranscriptQualityReport {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id;

  /**
   * unique = true allows at most one report per revision id; the id is a plain column, not a
   * mapped relation.
   */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "revision_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
  private UUID revisionId;

  @Column(nullable = false, length = 32)
  private String status;

  @Column(nullable = false)
  private double score;

  @Column(name = "segment_count", nullable = false)
  private int segmentCount;

  @Column(name = "duration_ms", nullable = false)
  private long durationMs;

  @Column(name = "non_blank_characters", nullable = false)
  private int nonBlankCharacters;

  @Column(name = "quality_flags", length = 512)
  private String qualityFlags;

  /**
   * Held as an opaque TEXT string; the mapping does no JSON parsing or checking.
   */
  @Column(name = "details_json", columnDefinition = "TEXT")
  private String detailsJson;

  @Column(name = "created_at", nullable = false)
  private Instant createdAt;
}
