/*
 * Maps what one participant wanted from a meeting to meeting_participant_intent. The row names the
 * video and an optional frame, and identifies the participant by id, speaker key and display name.
 * It holds free-text desired change and expected outcome, four JSON text columns, a confidence, a
 * source label and a review status. The JSON columns are plain strings to JPA, so callers encode
 * and decode them. Instances come from the default constructor and setters, and the caller
 * supplies id and createdAt.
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
 * Persists what one participant wanted from a meeting, read from its communication frame.
 */
@Entity
@Table(name = "meeting_participant_intent")
@Getter
@Setter
public class MeetingParticipantIntent {

    // No generator is declared; the caller assigns the id before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "frame_id", columnDefinition = "CHAR(36)")
    private UUID frameId;

    /**
     * Neither participantId nor speakerKey is required, so a row may identify the participant by
     * either one, by both, or by neither.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "participant_id", columnDefinition = "CHAR(36)")
    private UUID participantId;

    @Column(name = "speaker_key", length = 128)
    private String speakerKey;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "desired_change", columnDefinition = "TEXT")
    private String desiredChange;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "expected_outcome", columnDefinition = "TEXT")
    private String expectedOutcome;

    /**
     * Raw JSON text goes in each of these TEXT columns. The database sees only strings, so
     * whatever text is set is stored without validation.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "avoided_outcomes_json", columnDefinition = "TEXT")
    private String avoidedOutcomesJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "constraints_json", columnDefinition = "TEXT")
    private String constraintsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "offered_resources_json", columnDefinition = "TEXT")
    private String offeredResourcesJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
    private String supportFindingIdsJson;

    /**
     * Confidence is a boxed Double, so null means no value was recorded, which is distinct from
     * 0.0.
     */
    @Column(name = "confidence")
    private Double confidence;

    @Column(name = "source_label", length = 32)
    private String sourceLabel;

    @Column(name = "review_status", length = 32)
    private String reviewStatus;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
