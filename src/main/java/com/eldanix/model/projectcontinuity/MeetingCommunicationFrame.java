/*
 * Maps one row of meeting_communication_frame, a summary of why a meeting's communication
 * happened. It records the occasion, the practical need, the current and desired states, the
 * deeper gap, and lists of functions and purposes. Unlike the other two continuity tables,
 * analysisRunId is required here. The row also carries its own lifecycle through status and
 * supersededAt, plus inputHash and promptVersion, which describe what produced it. All references
 * are bare UUID columns, and all list-valued data is raw JSON text.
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

@Entity
@Table(name = "meeting_communication_frame")
@Getter
@Setter
public class MeetingCommunicationFrame {

    /**
     * The caller must set the UUID key because no generator is declared; it is written as
     * 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID analysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
    private UUID continuityRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "one_sentence", columnDefinition = "TEXT")
    private String oneSentence;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "immediate_occasion", columnDefinition = "TEXT")
    private String immediateOccasion;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "practical_need", columnDefinition = "TEXT")
    private String practicalNeed;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "current_state", columnDefinition = "TEXT")
    private String currentState;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "desired_state", columnDefinition = "TEXT")
    private String desiredState;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "deeper_gap", columnDefinition = "TEXT")
    private String deeperGap;

    /**
     * The four *_json columns hold serialized lists as plain strings; callers serialize and parse
     * them, and nothing in the entity catches an empty or malformed value.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "communication_functions_json", columnDefinition = "TEXT")
    private String communicationFunctionsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "declared_purposes_json", columnDefinition = "TEXT")
    private String declaredPurposesJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "inferred_purposes_json", columnDefinition = "TEXT")
    private String inferredPurposesJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
    private String supportFindingIdsJson;

    @Column(name = "confidence")
    private Double confidence;

    @Column(name = "source_label", length = 32, nullable = false)
    private String sourceLabel;

    @Column(name = "review_status", length = 32, nullable = false)
    private String reviewStatus;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    /**
     * inputHash is limited to 64 characters and is nullable, so a frame may be saved without one.
     */
    @Column(name = "input_hash", length = 64)
    private String inputHash;

    @Column(name = "status", length = 32, nullable = false)
    private String status;

    /**
     * Nothing here sets supersededAt or changes status, so marking a frame as replaced is left to
     * the code that saves it; null means no supersession time was recorded.
     */
    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
