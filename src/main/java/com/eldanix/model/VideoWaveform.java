/*
 * Stores waveform peak data for a video as a base64 string, with the peak count, the duration in
 * milliseconds, an optional source attachment id and a video-track flag.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "video_waveform",
        indexes = {
                @Index(name = "idx_video_waveform_video", columnList = "video_id"),
                @Index(name = "idx_video_waveform_attachment", columnList = "source_attachment_id")
        }
)
public class VideoWaveform {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    // Unlike videoId this column is nullable, and both columns are indexed for lookups.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    @Column(name = "duration_ms", nullable = false)
    private long durationMs;

    @Column(name = "peak_count", nullable = false)
    private int peakCount;

    @Column(name = "peaks_base64", nullable = false, columnDefinition = "TEXT")
    private String peaksBase64;

    // This is a nullable Boolean, so a row can hold true, false or no value.
    @Column(name = "has_video_track")
    private Boolean hasVideoTrack;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
