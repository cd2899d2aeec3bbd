/*
 * Maps one row of meeting_finding, which is a single item of a meeting such as a decision, risk or
 * open question. It holds the item's text, speaker, time span, review state and several
 * classification strings. Unlike the link entity, it requires analysisRunId, so a finding cannot
 * be stored without a run. kind, reviewStatus and origin are free strings whose expected values
 * the constants name. Nothing in the class enforces those values or moves a finding between review
 * states. text is required, while originalText, also up to 2000 characters, may be null.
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
@Table(name = "meeting_finding")
@Getter
@Setter
public class MeetingFinding {
    /**
     * Values declared for kind; subtype is a separate free string of up to 64 characters.
     */
    public static final String KIND_KEY_STATEMENT = "KEY_STATEMENT";
    public static final String KIND_DECISION = "DECISION";
    public static final String KIND_OPEN_QUESTION = "OPEN_QUESTION";
    public static final String KIND_RISK = "RISK";

    /**
     * Values declared for reviewStatus; REVIEW_SUPERSEDED shares only its spelling with the link's
     * STATUS_SUPERSEDED, not a constant.
     */
    public static final String REVIEW_UNREVIEWED = "UNREVIEWED";
    public static final String REVIEW_CONFIRMED = "CONFIRMED";
    public static final String REVIEW_EDITED = "EDITED";
    public static final String REVIEW_REJECTED = "REJECTED";
    public static final String REVIEW_SUPERSEDED = "SUPERSEDED";

    /**
     * Values declared for origin, which fits the 16-character column.
     */
    public static final String ORIGIN_MODEL = "MODEL";
    public static final String ORIGIN_USER = "USER";

    @Id
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID id;

    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID videoId;

    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID recordingId;

    /**
     * Mapped non-nullable, so an insert without a run id is refused.
     */
    @Column(name = "analysis_run_id", nullable = false, columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID analysisRunId;

    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID transcriptRevisionId;

    @Column(nullable = false, length = 32)
    private String kind;

    @Column(length = 64)
    private String subtype;

    @Column(nullable = false, length = 2000)
    private String text;

    @Column(name = "original_text", length = 2000)
    private String originalText;

    @Column(name = "speaker_key", length = 255)
    private String speakerKey;

    /**
     * Kept beside speakerKey; both are nullable, and nothing here keeps the two consistent.
     */
    @Column(name = "participant_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID participantId;

    @Column(name = "start_ms")
    private Long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    private Double confidence;

    @Column(name = "review_status", nullable = false, length = 32)
    private String reviewStatus;

    @Column(nullable = false, length = 16)
    private String origin;

    /**
     * Raw JSON text in a TEXT column; this class neither parses nor validates it.
     */
    @Column(name = "attributes_json", columnDefinition = "TEXT")
    private String attributesJson;

    @Column(length = 32)
    private String domain;

    @Column(name = "assertion_status", length = 32)
    private String assertionStatus;

    @Column(name = "verification_status", length = 32)
    private String verificationStatus;

    @Column(length = 16)
    private String importance;

    @Column(name = "source_stage", length = 64)
    private String sourceStage;

    /**
     * Boxed, so null marks an unknown window or sequence number.
     */
    @Column(name = "source_window")
    private Integer sourceWindow;

    @Column(name = "sequence_no")
    private Integer sequenceNo;

    /**
     * Boolean object, so it holds true, false or null.
     */
    private Boolean actionable;

    /**
     * Required, yet nothing in this class computes it.
     */
    @Column(nullable = false, length = 64)
    private String fingerprint;

    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
