/*
 * Maps one item of a story bundle, linked through storyId and ordered by sortOrder, with an
 * attachment only for items that have one. Each edit layer (adjustments, drawing, media areas,
 * stickers, trim, live) is its own TEXT column held as a raw string, so this entity neither parses
 * nor checks the JSON. Builders default only the id, and createdAt is non-null, so the caller must
 * set it.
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
 * One item (media or live broadcast) of a story, with its edit layers as JSON.
 */
@Entity
@Table(name = "story_items")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryItem {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID storyId;

    // Nullable: live items have no attachment.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    /**
     * Free text up to 32 characters rather than an enum.
     */
    @Column(name = "kind", length = 32)
    private String kind;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "caption", columnDefinition = "TEXT")
    private String caption;

    @Column(name = "layout", length = 32)
    private String layout;

    /**
     * Boxed, so an item can have no duration at all, kept as NULL.
     */
    @Column(name = "duration_ms")
    private Integer durationMs;

    /**
     * Primitive, so items saved without an order all take 0 and tie.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "adjustments_json", columnDefinition = "TEXT")
    private String adjustmentsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "drawing_json", columnDefinition = "TEXT")
    private String drawingJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "media_areas_json", columnDefinition = "TEXT")
    private String mediaAreasJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "stickers_json", columnDefinition = "TEXT")
    private String stickersJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "trim_json", columnDefinition = "TEXT")
    private String trimJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "live_json", columnDefinition = "TEXT")
    private String liveJson;

    /**
     * An expiry per item, kept apart from the bundle's own expiresAt.
     */
    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
