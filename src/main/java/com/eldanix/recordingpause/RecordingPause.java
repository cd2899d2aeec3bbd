/*
 * JPA entity for the livekit_recording_pause table, keyed by room id so that a room holds at most
 * one row. Each row names the meeting's root recording, the segment just stopped, who paused it
 * and when. The UUID columns are stored as 36-character text.
 */
package com.eldanix.recordingpause;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A meeting paused between segments, at most one per room.
 */
@Entity
@Table(name = "livekit_recording_pause")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RecordingPause {

    /**
     * The room id is the primary key, so findById on the room's id gives that room's pause.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "root_recording_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID rootRecordingId;

    /** The segment that was just stopped. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "last_segment_recording_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID lastSegmentRecordingId;

    /**
     * RecordingPauseController.end compares this with the caller so that whoever paused the
     * meeting may finish it.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "paused_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID pausedBy;

    @Column(name = "paused_at", nullable = false)
    private Date pausedAt;
}
