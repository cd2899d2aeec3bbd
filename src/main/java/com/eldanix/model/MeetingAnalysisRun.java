/*
 * Records one analysis pass over a transcript revision, tied to a video, recording or source
 * attachment. It stores the pipeline and prompt versions, provider, model, an input hash, a
 * status, counts of segments, windows and findings, warnings and errors. Each call made for a
 * stage is a MeetingAnalysisStageRun row that points back here through analysisRunId. There is no
 * builder or all-args constructor, so rows are filled through the setters.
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

/**
 * One analysis run over a meeting transcript revision, with its counters and outcome.
 */
@Entity
@Table(name = "meeting_analysis_run")
@Getter
@Setter
public class MeetingAnalysisRun {

    /**
     * There is no builder, so this initializer alone supplies the random id, and it runs for every
     * new instance.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @Column(name = "pipeline_version", length = 64)
    private String pipelineVersion;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    @Column(name = "provider", length = 64)
    private String provider;

    @Column(name = "model_name", length = 128)
    private String modelName;

    /**
     * The hash has at most 128 characters, and no constraint makes it unique.
     */
    @Column(name = "input_hash", length = 128)
    private String inputHash;

    @Column(name = "status", length = 32)
    private String status;

    /**
     * The counters are Integer, so null is kept apart from 0. Nothing here checks covered against
     * total segments, completed against extraction windows, or that verified plus unverified
     * equals findingCount.
     */
    @Column(name = "transcript_segment_count")
    private Integer transcriptSegmentCount;

    @Column(name = "covered_segment_count")
    private Integer coveredSegmentCount;

    @Column(name = "extraction_window_count")
    private Integer extractionWindowCount;

    @Column(name = "completed_window_count")
    private Integer completedWindowCount;

    @Column(name = "finding_count")
    private Integer findingCount;

    @Column(name = "verified_finding_count")
    private Integer verifiedFindingCount;

    @Column(name = "unverified_finding_count")
    private Integer unverifiedFindingCount;

    /**
     * warningJson and errorMessage are unbounded TEXT; the JSON is not parsed here.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "warning_json", columnDefinition = "TEXT")
    private String warningJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    /**
     * startedAt, completedAt and createdAt are nullable and are not set automatically.
     */
    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "completed_at")
    private Date completedAt;

    @Column(name = "created_at")
    private Date createdAt;
}
