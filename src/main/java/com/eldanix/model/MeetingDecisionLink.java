/*
 * Maps one row of meeting_decision_link, which is a directed, typed edge from a source node to a
 * target node. Each node is given as a kind string plus a UUID. The edge can also carry a quote, a
 * transcript segment and a time span as evidence. Node kind, relation and status are plain strings
 * that nothing in this class checks; the public constants name the values it declares. Each UUID
 * is stored as 36-character text. Lombok supplies the only accessors, so the caller must set every
 * field, including id and the timestamps.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "meeting_decision_link")
@Getter
@Setter
public class MeetingDecisionLink {
    /**
     * Values declared for sourceType and targetType; each fits the 16-character type columns.
     */
    public static final String NODE_FINDING = "FINDING";
    public static final String NODE_ACTION = "ACTION";

    /**
     * Values declared for relation; nothing in this class ties a relation to particular node
     * kinds.
     */
    public static final String RELATION_GROUNDS = "GROUNDS";
    public static final String RELATION_CHALLENGES = "CHALLENGES";
    public static final String RELATION_RESOLVES = "RESOLVES";
    public static final String RELATION_ASSIGNS = "ASSIGNS";

    public static final String STATUS_ACCEPTED = "ACCEPTED";
    public static final String STATUS_UNSUPPORTED = "UNSUPPORTED";
    public static final String STATUS_SUPERSEDED = "SUPERSEDED";

    @Id
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID id;

    // Recording and run may be absent.
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID videoId;

    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID recordingId;

    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID analysisRunId;

    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID transcriptRevisionId;

    @Column(name = "source_type", nullable = false, length = 16)
    private String sourceType;

    /**
     * This is a plain UUID column, not a JPA association, so the mapping neither loads nor checks
     * the referenced row; read it together with sourceType.
     */
    @Column(name = "source_id", nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID sourceId;

    @Column(name = "target_type", nullable = false, length = 16)
    private String targetType;

    @Column(name = "target_id", nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID targetId;

    @Column(nullable = false, length = 32)
    private String relation;

    @Column(length = 2000)
    private String quote;

    @Column(name = "evidence_segment_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID evidenceSegmentId;

    /**
     * Boxed, so null means no time span; nothing here requires startMs to be at most endMs.
     */
    @Column(name = "start_ms")
    private Long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    @Column(nullable = false, length = 32)
    private String status;

    /**
     * Nullable, up to 64 characters, and not tied to any status value by this class.
     */
    @Column(name = "rejection_reason", length = 64)
    private String rejectionReason;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    @Column(nullable = false, length = 64)
    private String fingerprint;

    /**
     * Nullable and independent of status; setting STATUS_SUPERSEDED does not fill it.
     */
    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
