/*
 * Maps a row of project_continuity_run, which ties a required video UUID and a required
 * meeting-analysis-run UUID to a pipeline version, a status and a mode string, optional input and
 * output hashes, four counters, and TEXT fields for warnings and diagnostics. Every reference,
 * including the optional recording, transcript revision, workspace and starter ids, is a plain
 * CHAR(36) column without an entity association.
 */
package com.eldanix.model.projectcontinuity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Getter
@Setter
@Entity
@Table(name = "project_continuity_run")
public class ProjectContinuityRun {

    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "meeting_analysis_run_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID meetingAnalysisRunId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "pipeline_version", length = 64, nullable = false)
    private String pipelineVersion;

    @Column(name = "status", length = 32, nullable = false)
    private String status;

    @Column(name = "run_mode", length = 32, nullable = false)
    private String runMode;

    @Column(name = "input_hash", length = 64)
    private String inputHash;

    @Column(name = "output_hash", length = 64)
    private String outputHash;

    /**
     * The four counters are boxed Integers, so an unset count is stored as null rather than 0.
     */
    @Column(name = "proposed_project_count")
    private Integer proposedProjectCount;

    @Column(name = "confirmed_project_count")
    private Integer confirmedProjectCount;

    @Column(name = "proposed_delta_count")
    private Integer proposedDeltaCount;

    @Column(name = "applied_delta_count")
    private Integer appliedDeltaCount;

    /**
     * Warnings and diagnostics are raw TEXT that this class neither parses nor validates.
     */
    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "warning_json", columnDefinition = "TEXT")
    private String warningJson;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "diagnostics_json", columnDefinition = "TEXT")
    private String diagnosticsJson;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "started_by", columnDefinition = "CHAR(36)")
    private UUID startedBy;

    /**
     * startedAt and createdAt are required, but nothing here fills them, so the caller must set
     * both before saving; completedAt may stay null.
     */
    @Column(name = "started_at", nullable = false)
    private Date startedAt;

    @Column(name = "completed_at")
    private Date completedAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
