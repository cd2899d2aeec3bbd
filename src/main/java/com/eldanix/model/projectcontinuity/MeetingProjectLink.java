/*
 * Maps one link between a meeting video and a project to meeting_project_link. The row records the
 * recording, analysis run and continuity run it came from, and the target project. It also holds a
 * primary role plus a JSON list of roles, a strength, a relevance score and reason, and supporting
 * finding ids as JSON. A source type, a review status with reviewer and time, and a fingerprint
 * complete the row. The columns require only the video id, link status and createdAt, so projectId
 * may be null.
 */
package com.eldanix.model.projectcontinuity;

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

/**
 * Persists one link between a meeting video and a project, proposed by matching and confirmed or rejected in review.
 */
@Entity
@Table(name = "meeting_project_link")
@Getter
@Setter
public class MeetingProjectLink {

    // No generator is declared; the caller assigns the id before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
    private UUID continuityRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    /**
     * primaryRole is a single string, while rolesJson holds roles as JSON text. Nothing in the
     * entity keeps the two consistent.
     */
    @Column(name = "primary_role", length = 64)
    private String primaryRole;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "roles_json", columnDefinition = "TEXT")
    private String rolesJson;

    @Column(name = "strength", length = 16)
    private String strength;

    @Column(name = "relevance_score")
    private Double relevanceScore;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
    private String supportFindingIdsJson;

    @Column(name = "source_type", length = 32)
    private String sourceType;

    /**
     * Unlike the finding-level link entities, this status column is non-null, so every row needs a
     * status before saving.
     */
    @Column(name = "link_status", nullable = false, length = 32)
    private String linkStatus;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "reviewed_by", columnDefinition = "CHAR(36)")
    private UUID reviewedBy;

    @Column(name = "reviewed_at")
    private Date reviewedAt;

    /**
     * The fingerprint is a 64-character string with no unique constraint declared on this entity.
     */
    @Column(name = "fingerprint", length = 64)
    private String fingerprint;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
