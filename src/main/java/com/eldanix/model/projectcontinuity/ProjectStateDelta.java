/*
 * Maps one row of project_state_delta, a record tied by id columns to a project and to the
 * recording, analysis, transcript and continuity runs it came from. It carries text summaries and
 * several JSON payloads kept as raw strings. Items of a delta live in project_state_delta_item and
 * point back through their deltaId, and this entity holds no collection of them. Lombok generates
 * the getters and setters, and no defaults or callbacks run, so callers assign the key, status and
 * both timestamps before saving.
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

@Getter
@Setter
@Entity
@Table(name = "project_state_delta")
public class ProjectStateDelta {

    /**
     * The key is assigned by the application and stored as 36-character text, because no generator
     * is declared; persisting with a null id fails.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /**
     * projectId and projectNetworkId are both nullable, so a row may carry either identifier, both
     * or neither; no association is mapped for either.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    @Column(name = "project_network_id", length = 255)
    private String projectNetworkId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * Source references are bare nullable UUIDs, so loading a delta loads none of the rows they
     * name.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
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
    @Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
    private UUID continuityRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "meeting_project_link_id", columnDefinition = "CHAR(36)")
    private UUID meetingProjectLinkId;

    /**
     * Nullable wrapper, so an absent version reads back as null, not 0.
     */
    @Column(name = "before_snapshot_version")
    private Long beforeSnapshotVersion;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "before_summary", columnDefinition = "TEXT")
    private String beforeSummary;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "contribution_summary", columnDefinition = "TEXT")
    private String contributionSummary;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "after_summary_proposal", columnDefinition = "TEXT")
    private String afterSummaryProposal;

    /**
     * The JSON columns are plain TEXT with no converter, so writers must serialize and readers
     * must parse them, and the mapping accepts any string, well-formed or not.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "causal_chains_json", columnDefinition = "TEXT")
    private String causalChainsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "unknowns_json", columnDefinition = "TEXT")
    private String unknownsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "recommendations_json", columnDefinition = "TEXT")
    private String recommendationsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "next_meeting_briefing_json", columnDefinition = "TEXT")
    private String nextMeetingBriefingJson;

    /**
     * Required, with no default value; a delta cannot be saved until a status is set.
     */
    @Column(name = "status", length = 32, nullable = false)
    private String status;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    @Column(name = "input_hash", length = 64)
    private String inputHash;

    @Column(name = "output_hash", length = 64)
    private String outputHash;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "applied_by", columnDefinition = "CHAR(36)")
    private UUID appliedBy;

    /**
     * appliedAt and supersededAt stay null until code sets them; nothing in this class derives
     * them from status.
     */
    @Column(name = "applied_at")
    private Date appliedAt;

    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * Nullable and stored as CHAR(36) text like the other id columns, but declared after the
     * timestamps.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "activity_thread_id", columnDefinition = "CHAR(36)")
    private UUID activityThreadId;
}
