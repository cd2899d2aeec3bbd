/*
 * JPA entity for one row of meeting_shorts: a short video made from a meeting. It ties the short
 * to its required source video, an optional recording and page, the required rendered attachment,
 * and a contract JSON, and has publication fields that stay empty until the short is published.
 * UUIDs are stored as 36-character text columns. The video_id and attachment_id columns are
 * indexed for lookup.
 */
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
 * A produced short video. Links the source meeting (video/recording/page), the produced
 * attachment, the short's contract JSON and, once published, the published story.
 */
@Entity
@Table(name = "meeting_shorts",
        indexes = {
                @Index(name = "idx_meeting_short_video", columnList = "video_id"),
                @Index(name = "idx_meeting_short_attachment", columnList = "attachment_id")
        })
@Getter
@Setter
public class MeetingShort {

    // The key is generated in Java when the object is constructed, so it is known before the row
    // is persisted.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    // Required and indexed; the other indexed column is attachment_id.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "page_id", columnDefinition = "CHAR(36)")
    private UUID pageId;

    /** The produced rendition's attachment. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    // Boxed type, so an unknown duration stays null rather than reading as zero.
    @Column(name = "duration_ms")
    private Integer durationMs;

    /** Contract JSON describing the short. */
    @Column(name = "contract_json", columnDefinition = "TEXT")
    private String contractJson;

    // Null until the short is published.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "published_story_id", columnDefinition = "CHAR(36)")
    private UUID publishedStoryId;

    @Column(name = "published_at")
    private Date publishedAt;

    // Defaults to when the object was constructed, not when the row was inserted.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
