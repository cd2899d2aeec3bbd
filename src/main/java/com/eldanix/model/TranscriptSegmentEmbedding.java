/*
 * Holds one stored row per transcript segment with its text snippet, millisecond time span,
 * optional speaker and an embedding vector kept as text, along with the model name and dimension
 * count that produced it. The unique segment_id column allows at most one embedding row per
 * segment. Each row points back to its revision and source attachment, and optionally to a video
 * and workspace.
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

/**
 * Persisted semantic embedding for one transcript segment. The vector is stored as serialized text.
 */
@Entity
@Table(name = "transcript_segment_embeddings")
@Getter
@Setter
public class TranscriptSegmentEmbedding {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /**
     * The unique constraint means a second embedding for the same segment must replace or update
     * the existing row rather than insert a new one.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "segment_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID segmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "revision_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID revisionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID sourceAttachmentId;

    /**
     * Video and workspace ids are nullable, unlike the other references, so a row can exist
     * without them.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "ordinal", nullable = false)
    private int ordinal;

    @Column(name = "start_ms", nullable = false)
    private long startMs;

    @Column(name = "end_ms", nullable = false)
    private long endMs;

    @Column(name = "speaker_name", length = 255)
    private String speakerName;

    @Column(name = "snippet", columnDefinition = "TEXT", nullable = false)
    private String snippet;

    @Column(name = "model", nullable = false, length = 128)
    private String model;

    @Column(name = "dims", nullable = false)
    private int dims;

    /**
     * An unbounded TEXT column, since the serialized vector's length grows with dims.
     */
    @Column(name = "embedding", columnDefinition = "TEXT", nullable = false)
    private String embedding;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
