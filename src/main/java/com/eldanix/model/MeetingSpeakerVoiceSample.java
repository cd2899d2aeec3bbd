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
 * One embedded voice sample of a provider speaker ({@code spk_N}) on one attachment. A speaker
 * may have several samples. The embedding is stored as raw bytes together with its dimension,
 * norm, model and version.
 */
@Entity
@Table(name = "meeting_speaker_voice_samples",
        indexes = {
                @Index(name = "idx_voice_sample_speaker", columnList = "source_attachment_id,speaker_key"),
                @Index(name = "idx_voice_sample_recording", columnList = "recording_id"),
                @Index(name = "idx_voice_sample_expires", columnList = "expires_at"),
                @Index(name = "idx_voice_sample_workspace_version", columnList = "workspace_id,embedding_version")
        })
@Getter
@Setter
public class MeetingSpeakerVoiceSample {

    /** Sample taken from a per-user participant audio track. */
    public static final String SOURCE_PARTICIPANT_TRACK = "PARTICIPANT_TRACK";
    /** Sample taken from diarization. */
    public static final String SOURCE_DIARIZATION = "DIARIZATION";

    // Generated at construction, so the id exists before the row is persisted.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    // Workspace and embedding version are indexed together for lookups by both.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    // Attachment plus speaker key identify the speaker. Several samples may share that pair, so
    // neither is unique.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    /** Participant recording the sample came from, if any. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "participant_recording_id", columnDefinition = "CHAR(36)")
    private UUID participantRecordingId;

    /** Transcript revision the sample was cut from, if any. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @Column(name = "speaker_key", nullable = false)
    private String speakerKey;

    /** User the sample is known to belong to, if any. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "known_user_id", columnDefinition = "CHAR(36)")
    private UUID knownUserId;

    // The raw vector bytes. Dimension, norm, model and version below describe these bytes and must
    // be written from the same vector.
    @JdbcTypeCode(SqlTypes.LONGVARBINARY)
    @Column(nullable = false)
    private byte[] embedding;

    @Column(name = "embedding_dim", nullable = false)
    private int embeddingDim;

    @Column(name = "embedding_norm", nullable = false)
    private double embeddingNorm;

    @Column(name = "embedding_model", length = 64, nullable = false)
    private String embeddingModel;

    // Stored with each sample and indexed with workspace_id, so samples can be selected per
    // workspace and version.
    @Column(name = "embedding_version", nullable = false)
    private int embeddingVersion;

    /** Speech duration the embedding was computed over. */
    @Column(name = "speech_ms", nullable = false)
    private long speechMs;

    /** Quality score of the sample, if any. */
    @Column
    private Double quality;

    /** Share of the dominant voice in the sample's span. */
    @Column(name = "dominant_share")
    private Double dominantShare;

    // Holds one of the SOURCE_ constants. The column is capped at 32 characters.
    @Column(nullable = false, length = 32)
    private String source;

    // Set to construction time, not insert time.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    // Null means no expiry. The column is indexed for lookups by expiry time.
    @Column(name = "expires_at")
    private Date expiresAt;

    // Null until the sample is erased.
    @Column(name = "erased_at")
    private Date erasedAt;
}
