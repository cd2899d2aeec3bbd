/*
 * Persists one speaker-rejoin decision per row, mapping a speakerKey found in a source attachment
 * onto a canonical speaker key, together with who decided it and the match scores behind it. Every
 * UUID column is stored as 36-character text. Both indexes lead with source_attachment_id, so they
 * serve lookups by attachment alone and by attachment plus speaker key.
 */
package com.eldanix.model.speakeridentity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Decisao de rejoin de um speaker numa gravacao: liga a {@code speakerKey} de um
 * anexo de origem a uma {@code canonicalSpeakerKey}.
 *
 * <p>origin: {@value #ORIGIN_VOICE} ou {@value #ORIGIN_MANUAL}.
 *
 * <p>state: {@value #STATE_CONFIRMED}, {@value #STATE_SUGGESTED} ou
 * {@value #STATE_REJECTED}.
 */
@Entity
@Table(name = "meeting_speaker_rejoins", indexes = {
        @Index(name = "idx_speaker_rejoin_source", columnList = "source_attachment_id"),
        @Index(name = "idx_speaker_rejoin_key", columnList = "source_attachment_id,speaker_key")
})
@Getter
@Setter
public class MeetingSpeakerRejoin {

    // Origin and state are plain strings, so only these constants keep the stored values
    // consistent, and the 32-character columns bound whatever is written.
    public static final String ORIGIN_VOICE = "VOICE";
    public static final String ORIGIN_MANUAL = "MANUAL";
    public static final String STATE_CONFIRMED = "CONFIRMED";
    public static final String STATE_SUGGESTED = "SUGGESTED";
    public static final String STATE_REJECTED = "REJECTED";

    // The key is generated at construction, so a new row has its id before it is persisted;
    // loading a stored row replaces it.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID sourceAttachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @Column(name = "speaker_key", length = 255, nullable = false)
    private String speakerKey;

    @Column(name = "canonical_speaker_key", length = 255, nullable = false)
    private String canonicalSpeakerKey;

    @Column(name = "origin", length = 32, nullable = false)
    private String origin;

    @Column(name = "state", length = 32, nullable = false)
    private String state;

    // Both scores are boxed and nullable, so a decision without a match can store null instead of
    // zero.
    @Column(name = "match_score")
    private Double matchScore;

    @Column(name = "runner_up_score")
    private Double runnerUpScore;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "decided_by_user_id", columnDefinition = "CHAR(36)")
    private UUID decidedByUserId;

    // createdAt defaults to the construction time, while updatedAt stays null until a caller sets
    // it.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    @Column(name = "updated_at")
    private Date updatedAt;
}
