/*
 * Maps one row of screen_share_segment as a JPA entity with Lombok getters and setters. Each row
 * ties a screen-share track, named by trackSid, to a recordingId, with optional video, room and
 * participant references and a start offset in milliseconds. endMs, endedAt and the optional
 * references use object types that can stay null. startMs is a primitive long that defaults to 0.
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

@Getter
@Setter
@Entity
@Table(name = "screen_share_segment")
public class ScreenShareSegment {

    /**
     * There is no default value or generator here, so callers must set id before the entity is
     * persisted.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "participant_id", columnDefinition = "CHAR(36)")
    private UUID participantId;

    @Column(name = "speaker_key", length = 255)
    private String speakerKey;

    @Column(name = "participant_name", length = 255)
    private String participantName;

    @Column(name = "track_sid", nullable = false, length = 128)
    private String trackSid;

    /**
     * Being a primitive long, an unset start is saved as 0 rather than null, so 0 cannot be told
     * apart from a missing value.
     */
    @Column(name = "start_ms", nullable = false)
    private long startMs;

    /**
     * The boxed Long can stay null, which matches the nullable end_ms column; unboxing it while
     * null throws NullPointerException.
     */
    @Column(name = "end_ms")
    private Long endMs;

    @Column(name = "started_at", nullable = false)
    private Date startedAt;

    @Column(name = "ended_at")
    private Date endedAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
