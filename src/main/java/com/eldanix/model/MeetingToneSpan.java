/*
 * Maps one row of meeting_tone_span, a scored tone over a millisecond range of a meeting video,
 * through JPA with Lombok-generated getters and setters. Tone and status are plain strings checked
 * only against their column lengths. No field has a default, so callers must fill every non-null
 * column, including the id and both timestamps, before persisting.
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

/**
 * Speaker tone evidence for a meeting video: a positive or negative tone with a strength,
 * covering a time span of the recording.
 */
@Entity
@Table(name = "meeting_tone_span")
@Getter
@Setter
public class MeetingToneSpan {

    /**
     * Expected values for tone; the column itself accepts any string up to 16 characters.
     */
    public static final String TONE_POSITIVE = "POSITIVE";
    public static final String TONE_NEGATIVE = "NEGATIVE";

    /**
     * Expected values for status; the entity never changes it itself, so callers set supersededAt
     * and rejectionReason alongside it.
     */
    public static final String STATUS_ACCEPTED = "ACCEPTED";
    public static final String STATUS_UNSUPPORTED = "UNSUPPORTED";
    public static final String STATUS_SUPERSEDED = "SUPERSEDED";

    /**
     * No generation strategy is declared, so the id must be assigned before persist; UUIDs are
     * stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    /**
     * The recording, analysis run and transcript revision links are nullable, unlike videoId.
     */
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @Column(nullable = false, length = 16)
    private String tone;

    /**
     * Primitive, so an unset strength is stored as 0.0 rather than null.
     */
    @Column(nullable = false)
    private double strength;

    /**
     * Offsets in milliseconds into the recording; both are required.
     */
    @Column(name = "start_ms", nullable = false)
    private long startMs;

    @Column(name = "end_ms", nullable = false)
    private long endMs;

    @Column(length = 500)
    private String summary;

    @Column(name = "speaker_key", length = 255)
    private String speakerKey;

    @Column(name = "evidence_json", columnDefinition = "TEXT")
    private String evidenceJson;

    @Column(nullable = false, length = 32)
    private String status;

    @Column(name = "rejection_reason", length = 64)
    private String rejectionReason;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    @Column(nullable = false, length = 64)
    private String fingerprint;

    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
