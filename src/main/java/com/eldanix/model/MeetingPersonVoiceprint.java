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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A workspace-level person voiceprint. One row per embedding; a person may have several
 * (manual enrollment, participant tracks, promoted matches). The embedding is stored as raw
 * bytes together with its dimension, norm, model and version.
 */
@Entity
@Table(name = "meeting_person_voiceprints",
        indexes = {
                @Index(name = "idx_meeting_voiceprint_workspace_version", columnList = "workspace_id,embedding_version"),
                @Index(name = "idx_meeting_voiceprint_person", columnList = "person_id"),
                @Index(name = "idx_meeting_voiceprint_expires", columnList = "expires_at")
        })
@Getter
@Setter
public class MeetingPersonVoiceprint {

    // Values stored in origin, which is capped at 32 characters, so any new constant must fit that
    // length.
    public static final String ORIGIN_MANUAL = "MANUAL";
    public static final String ORIGIN_PARTICIPANT = "PARTICIPANT";
    public static final String ORIGIN_MATCH = "MATCH";

    // The id is generated when the object is constructed, not by the database, so a new row
    // already has its id before it is persisted. It is stored in its 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "person_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID personId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /** Recording this voiceprint was derived from, if any. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    /** Provider speaker label this voiceprint was derived from, if any. */
    @Column(name = "speaker_key")
    private String speakerKey;

    /** Raw embedding vector bytes. */
    @JdbcTypeCode(SqlTypes.LONGVARBINARY)
    @Column(nullable = false)
    private byte[] embedding;

    // Dimension, norm, model and version describe the bytes in embedding and must be set from the
    // same vector. None of them can be null.
    @Column(name = "embedding_dim", nullable = false)
    private int embeddingDim;

    @Column(name = "embedding_norm", nullable = false)
    private double embeddingNorm;

    @Column(name = "embedding_model", length = 64, nullable = false)
    private String embeddingModel;

    @Column(name = "embedding_version", nullable = false)
    private int embeddingVersion;

    @Column(name = "speech_ms", nullable = false)
    private long speechMs;

    @Column
    private Double quality;

    @Column(nullable = false, length = 32)
    private String origin;

    // The column default only affects generated schema. A Java instance starts as false through
    // the primitive default.
    @Column(name = "is_reference", nullable = false)
    @ColumnDefault("false")
    private boolean reference;

    // Set to construction time, not insert time.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    // Null means no expiry. The column is indexed for lookups by expiry time.
    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "erased_at")
    private Date erasedAt;
}
