/*
 * Maps one row of camera_on_segment through JPA: a span within a recording tied to one track,
 * placed both as millisecond offsets and as wall-clock dates, and optionally linked to a video,
 * room and participant.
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
@Table(name = "camera_on_segment")
@Getter
@Setter
public class CameraOnSegment {

    /**
     * No value is generated, so the caller must assign the id before persisting.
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
     * The start offset is a required primitive, while the end offset and end date are nullable, so
     * a segment can be stored without an end.
     */
    @Column(name = "start_ms", nullable = false)
    private long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    @Column(name = "started_at", nullable = false)
    private Date startedAt;

    @Column(name = "ended_at")
    private Date endedAt;

    /**
     * Neither timestamp has a default here, so both must be set before saving.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
