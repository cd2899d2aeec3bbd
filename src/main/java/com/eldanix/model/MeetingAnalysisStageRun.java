/*
 * Records one call made within a meeting analysis run. A call is identified by stage name, window
 * index and attempt number. The row holds the protocol, provider and model, the provider's request
 * and response ids, token and latency figures, item counts, an output hash, and refusal,
 * incompleteness and error details. analysisRunId links it to its MeetingAnalysisRun, and videoId
 * and transcriptRevisionId are stored on the row as well. Rows are filled through the setters, as
 * there is no builder.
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
 * One stage call (window and attempt) within a meeting analysis run.
 */
@Entity
@Table(name = "meeting_analysis_stage_run")
@Getter
@Setter
public class MeetingAnalysisStageRun {

    /**
     * With no builder, this initializer is the only source of the random id.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @Column(name = "stage", length = 64)
    private String stage;

    /**
     * stage, windowIndex and attempt together tell calls within a run apart, but no unique
     * constraint enforces this.
     */
    @Column(name = "window_index")
    private Integer windowIndex;

    @Column(name = "attempt")
    private Integer attempt;

    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "protocol", length = 64)
    private String protocol;

    @Column(name = "provider", length = 64)
    private String provider;

    @Column(name = "model_name", length = 128)
    private String modelName;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    /**
     * The provider ids are kept as opaque strings of at most 255 characters.
     */
    @Column(name = "provider_request_id", length = 255)
    private String providerRequestId;

    @Column(name = "provider_response_id", length = 255)
    private String providerResponseId;

    /**
     * Token counts are nullable Longs, so a count the provider did not report stays null. Nothing
     * here checks that totalTokens equals the sum of the other counts.
     */
    @Column(name = "input_tokens")
    private Long inputTokens;

    @Column(name = "output_tokens")
    private Long outputTokens;

    @Column(name = "reasoning_tokens")
    private Long reasoningTokens;

    @Column(name = "total_tokens")
    private Long totalTokens;

    @Column(name = "latency_ms")
    private Long latencyMs;

    /**
     * The three item counts are nullable and are not checked against each other.
     */
    @Column(name = "accepted_item_count")
    private Integer acceptedItemCount;

    @Column(name = "rejected_item_count")
    private Integer rejectedItemCount;

    @Column(name = "unverified_item_count")
    private Integer unverifiedItemCount;

    @Column(name = "output_hash", length = 128)
    private String outputHash;

    /**
     * The refusal reason is unbounded TEXT, while the incomplete-response reason is capped at 255
     * characters.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "refusal_reason", columnDefinition = "TEXT")
    private String refusalReason;

    @Column(name = "response_incomplete_reason", length = 255)
    private String responseIncompleteReason;

    /**
     * A short error code of at most 64 characters, kept next to the full TEXT message.
     */
    @Column(name = "error_code", length = 64)
    private String errorCode;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    /**
     * Free-form JSON text that is not parsed here.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "diagnostics_json", columnDefinition = "TEXT")
    private String diagnosticsJson;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "completed_at")
    private Date completedAt;

    @Column(name = "created_at")
    private Date createdAt;
}
