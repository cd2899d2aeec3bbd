/*
 * Maps one overlay over a live story item: its kind and JSON payload, position, scale, rotation
 * and stacking order, an optional target, and expiry and deletion times. Position is boxed and may
 * be null, while scale, rotation and zIndex are primitives in non-null columns. Builders default
 * only the id, and createdAt is non-null, so the caller must set it.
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
 * An overlay (text, sticker, poll, ...) placed over a live story item.
 */
@Entity
@Table(name = "story_live_overlays")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryLiveOverlay {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_id", columnDefinition = "CHAR(36)")
    private UUID storyId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @Column(name = "livekit_room_name", length = 255)
    private String livekitRoomName;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "author_id", columnDefinition = "CHAR(36)")
    private UUID authorId;

    /**
     * Free text up to 128 characters, with no unique constraint in this mapping.
     */
    @Column(name = "client_overlay_id", length = 128)
    private String clientOverlayId;

    @Column(name = "kind", length = 32)
    private String kind;

    /**
     * Kept as a raw string; this entity neither parses nor checks the JSON.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "payload_json", columnDefinition = "TEXT")
    private String payloadJson;

    /**
     * Boxed, so an overlay can be saved without a position, stored as NULL.
     */
    @Column(name = "x")
    private Double x;

    @Column(name = "y")
    private Double y;

    /**
     * Primitive, so an overlay built without a scale is saved with 0.0, not 1.0.
     */
    @Column(name = "scale", nullable = false)
    private double scale;

    @Column(name = "rotation", nullable = false)
    private double rotation;

    /**
     * Lombok names the accessors getZIndex and setZIndex; unset it is 0.
     */
    @Column(name = "z_index", nullable = false)
    private int zIndex;

    @Column(name = "target", length = 32)
    private String target;

    /**
     * May be null, as may target, which is free text of up to 32 characters.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "target_user_id", columnDefinition = "CHAR(36)")
    private UUID targetUserId;

    @Column(name = "duration_ms")
    private Integer durationMs;

    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * Nullable with no deleted flag beside it, unlike the epoch default of the status tables.
     */
    @Column(name = "deleted_at")
    private Date deletedAt;
}
