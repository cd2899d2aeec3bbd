/*
 * Stores one user's watch position in one video, in seconds, with an optional duration and
 * creation and update times.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Only one row may exist per video and user, so later saves must update that row, and inserting
 * the same pair again breaks the constraint.
 */
@Getter
@Setter
@Entity
@Table(
        name = "video_view_progress",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_video_view_progress_video_user",
                columnNames = {"video_id", "user_id"}
        )
)
public class VideoViewProgress {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    // This is a primitive, so it is 0.0 until set, while durationSec can be null.
    private double positionSec;

    private Double durationSec;

    // updatable = false leaves createdAt out of UPDATE statements, so later changes to it are not
    // saved.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false, updatable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date updatedAt;
}
