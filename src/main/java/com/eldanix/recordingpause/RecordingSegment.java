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
 * Maps a resumed recording segment to its ROOT recording.
 *
 * The root recording stays the stable handle a caller keeps; every pause→resume creates
 * a new egress/asset that lands here as a segment of that root. {@code ordinal} is the
 * capture order of the segments (1 = the first resume, 2 = the second, …), so the merged
 * timeline can sort by it.
 */
@Entity
@Data @AllArgsConstructor @NoArgsConstructor
@Table(name = "livekit_recording_segment")
public class RecordingSegment {

    /**
     * The segment id is the key, so a recording maps to at most one root. Roots themselves have no
     * row here.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "segment_recording_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID segmentRecordingId;

    /**
     * UUIDs are stored as their 36-character hyphenated text form.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "root_recording_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID rootRecordingId;

    /**
     * Starts at 1 and is assigned by resume as the existing segment count plus one.
     */
    @Column(name = "ordinal", nullable = false)
    private int ordinal;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
