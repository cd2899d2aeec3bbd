/*
 * Persists one user's bookmark on a meeting video: a required start offset in milliseconds, an
 * optional end offset and an optional note, plus a soft-delete flag and timestamps.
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
 * A user's bookmark on a span of a meeting video, with an optional note.
 */
@Entity
@Table(name = "meeting_bookmarks")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MeetingBookmark {

    /**
     * The builder gives each bookmark a random UUID before it is saved.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    /**
     * startMs is a required primitive, while endMs is a nullable Long, so a bookmark may mark a
     * single point. Nothing here checks that the end is not before the start. Example: startMs
     * 90000 with endMs null marks the point at 1:30.
     */
    @Column(name = "start_ms", nullable = false)
    private long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

    /**
     * Soft delete: the flag is set and the row stays in the table.
     */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
