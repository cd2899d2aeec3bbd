package com.eldanix.model;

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
 * A binding between a per-attachment provider speaker label (e.g. {@code spk_0}), optionally
 * narrowed to a transcript revision via {@link #transcriptRevisionId}, and a person.
 *
 * <p>{@link #origin} records how the identity was established; {@link #state} tracks its
 * confirmation ({@code CONFIRMED}, {@code SUGGESTED}, {@code REJECTED}). {@link #retiredAt}
 * marks a binding that is no longer current.
 */
@Entity
@Table(name = "meeting_speaker_bindings",
        indexes = {
                @Index(name = "idx_meeting_binding_speaker", columnList = "source_attachment_id,speaker_key"),
                @Index(name = "idx_meeting_binding_person", columnList = "person_id"),
                @Index(name = "idx_meeting_binding_workspace_state", columnList = "workspace_id,state")
        })
@Getter
@Setter
public class MeetingSpeakerBinding {

    // Values stored in origin, which is capped at 32 characters.
    public static final String ORIGIN_MANUAL = "MANUAL";
    /** Bound from a participant audio recording. */
    public static final String ORIGIN_PARTICIPANT = "PARTICIPANT";
    /** Bound or suggested by voice matching. */
    public static final String ORIGIN_VOICE = "VOICE";

    // Values stored in state. New bindings start as CONFIRMED, so a suggested binding must set its
    // state explicitly.
    public static final String STATE_CONFIRMED = "CONFIRMED";
    public static final String STATE_SUGGESTED = "SUGGESTED";
    public static final String STATE_REJECTED = "REJECTED";

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    // The speaker key is a per-attachment label. It only identifies a speaker together with this
    // attachment, which is why the two are indexed as a pair.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    /** Transcript revision the binding is restricted to, if any. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    // Required. A binding is always for one speaker label.
    @Column(name = "speaker_key", nullable = false)
    private String speakerKey;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "person_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID personId;

    // The three scores are nullable and may be left unset.
    @Column
    private Double confidence;

    @Column(name = "match_score")
    private Double matchScore;

    @Column(name = "runner_up_score")
    private Double runnerUpScore;

    @Column(nullable = false, length = 32)
    private String origin;

    // Defaults to CONFIRMED at construction; see the state constants.
    @Column(nullable = false, length = 32)
    private String state = STATE_CONFIRMED;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by_user_id", columnDefinition = "CHAR(36)")
    private UUID createdByUserId;

    /** Set once the binding is retired. */
    @Column(name = "retired_at")
    private Date retiredAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    // Initialized at construction. This class has no hook that refreshes it when the row changes.
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
