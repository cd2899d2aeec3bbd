/*
 * Persists one time range of a video as a JPA entity, keyed by its own UUID and tied to a video
 * through videoId; Lombok generates the accessors, builder and constructors.
 */
package com.eldanix.model.editlist;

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

/**
 * The index on video_id lets all ranges of one video be read without a full table scan.
 */
@Entity
@Table(name = "video_visible_range",
       indexes = {
           @Index(name = "idx_video_visible_range_video", columnList = "video_id")
       })
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VideoVisibleRange {

    // Hibernate stores each UUID here as 36-character text, the same form used for videoId and
    // createdBy.
    @Id
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    // Primitive long, so a range built without this value gets 0 rather than null.
    @Column(name = "start_ms", nullable = false)
    private long startMs;

    @Column(name = "end_ms", nullable = false)
    private long endMs;

    // Nullable, unlike every other column, so a range may carry no recorded creator.
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
