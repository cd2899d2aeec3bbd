/*
 * Maps rows of transcript_segments: timed pieces of text that each point to a revision by
 * revisionId, with optional source track, chunk and speaker data. Many segments may share one
 * revision id, and the id must be assigned by the caller.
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
@Table(name = "transcript_segments")
@Getter
@Setter
public class TranscriptSegment {

  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false)
  private UUID id;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "revision_id", columnDefinition = "CHAR(36)", nullable = false)
  private UUID revisionId;

  /**
   * The mapping does not make revisionId plus ordinal unique.
   */
  @Column(nullable = false)
  private int ordinal;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "source_track_id", columnDefinition = "CHAR(36)")
  private UUID sourceTrackId;

  /**
   * Boxed Integer so the column can be null, unlike the primitive ordinal, which defaults to 0.
   */
  @Column(name = "source_chunk_index")
  private Integer sourceChunkIndex;

  /**
   * No check here keeps endMs at or above startMs.
   */
  @Column(name = "start_ms", nullable = false)
  private long startMs;

  @Column(name = "end_ms", nullable = false)
  private long endMs;

  @Column(name = "speaker_key", length = 255)
  private String speakerKey;

  @Column(name = "speaker_name", length = 255)
  private String speakerName;

  @Column(name = "raw_text", columnDefinition = "TEXT", nullable = false)
  private String rawText;

  @Column(name = "normalized_text", columnDefinition = "TEXT", nullable = false)
  private String normalizedText;

  @Column(nullable = false, length = 32)
  private String language;

  private Double confidence;

  @Column(name = "segment_kind", nullable = false, length = 32)
  private String segmentKind;

  @Column(name = "quality_flags", length = 512)
  private String qualityFlags;

  @Column(name = "created_at", nullable = false)
  private Instant createdAt;
}
