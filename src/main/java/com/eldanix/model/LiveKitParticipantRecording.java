/*
 * Persists one participant's track-egress recording. It points to its room recording through
 * recordingId and to the room through roomId, both plain UUID columns. The transcription columns
 * hold the result as WebVTT text, an attempt counter, the time of the next attempt and the last
 * error message.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Per-participant track recording (track egress) belonging to a room recording, with its transcription state.
 */
@Entity
@Table(name = "livekit_participant_recordings")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitParticipantRecording {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * This is a plain UUID column, not a JPA relation, so loading this row never loads the parent
     * recording; whoever writes the row keeps the reference correct.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @Column(name = "egress_id", length = 255)
    private String egressId;

    @Column(name = "track_sid", length = 255)
    private String trackSid;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "participant_user_id", columnDefinition = "CHAR(36)")
    private UUID participantUserId;

    @Column(name = "participant_identity", length = 255)
    private String participantIdentity;

    @Column(name = "participant_name", length = 255)
    private String participantName;

    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "file_url", length = 1024)
    private String fileUrl;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "transcript_vtt", columnDefinition = "TEXT")
    private String transcriptVtt;

    /**
     * A primitive int in a required column, so an entity built without this value starts at 0,
     * never null.
     */
    @Column(name = "transcription_attempts", nullable = false)
    private int transcriptionAttempts;

    @Column(name = "transcription_next_attempt_at")
    private Date transcriptionNextAttemptAt;

    /**
     * Capped at 1024 characters, while transcriptVtt is unbounded TEXT.
     */
    @Column(name = "transcription_last_error", length = 1024)
    private String transcriptionLastError;

    /**
     * startedAt and endedAt are both nullable, and nothing here checks their order.
     */
    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "ended_at")
    private Date endedAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
