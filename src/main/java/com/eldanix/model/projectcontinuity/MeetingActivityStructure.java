/*
 * Maps one row of meeting_activity_structure, which breaks a single finding from a video into who
 * acted, what was done and to which object. It also records why, by what means and under what
 * conditions the action happened, with confidence and review state. Like the other continuity
 * tables, it keys on a caller-assigned UUID and refers to videos, runs, findings, users and
 * objects only through UUID columns, with no JPA associations. Besides id, only videoId,
 * findingId, sourceLabel, reviewStatus and both timestamps are mapped non-nullable, so any other
 * part of the structure may be absent.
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
@Table(name = "meeting_activity_structure")
@Getter
@Setter
public class MeetingActivityStructure {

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
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
    private UUID continuityRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "finding_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID findingId;

    @Column(name = "speech_act", length = 32)
    private String speechAct;

    @Column(name = "actor_display_name", length = 255)
    private String actorDisplayName;

    /**
     * The actor is kept both as free-text fields and as an optional user UUID, so a name can be
     * stored when no user id is known; nothing here checks the two against each other.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_user_id", columnDefinition = "CHAR(36)")
    private UUID actorUserId;

    @Column(name = "actor_role", length = 255)
    private String actorRole;

    @Column(name = "actor_organization", length = 255)
    private String actorOrganization;

    /**
     * actionText and objectDisplayName are capped at 1000 characters by their columns, while the
     * purpose-to-outcome fields below are unbounded TEXT.
     */
    @Column(name = "action_text", length = 1000)
    private String actionText;

    @Column(name = "object_display_name", length = 1000)
    private String objectDisplayName;

    @Column(name = "object_kind", length = 64)
    private String objectKind;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "object_id", columnDefinition = "CHAR(36)")
    private UUID objectId;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "purpose", columnDefinition = "TEXT")
    private String purpose;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "means", columnDefinition = "TEXT")
    private String means;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "condition_text", columnDefinition = "TEXT")
    private String conditionText;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "expected_outcome", columnDefinition = "TEXT")
    private String expectedOutcome;

    /**
     * Qualifiers and scope are stored as raw JSON text, and the entity does not parse them.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "qualifiers_json", columnDefinition = "TEXT")
    private String qualifiersJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "scope_json", columnDefinition = "TEXT")
    private String scopeJson;

    /**
     * This is a boxed Double, so a missing confidence stays null instead of reading as 0.0.
     */
    @Column(name = "confidence")
    private Double confidence;

    @Column(name = "source_label", length = 32, nullable = false)
    private String sourceLabel;

    @Column(name = "review_status", length = 32, nullable = false)
    private String reviewStatus;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
