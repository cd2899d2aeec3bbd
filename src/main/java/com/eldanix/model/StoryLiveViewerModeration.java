/*
 * Maps one row of story_live_viewer_moderation to a JPA entity for a viewer of a live story item.
 * It holds independent mute, ban and kick timestamps, plus the id and time of the last change and
 * its reason. Lombok generates accessors, a no-argument constructor for Hibernate and a builder
 * for callers.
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
 * Moderation state (mute, ban, kick) of one viewer of a live story item.
 */
@Entity
@Table(name = "story_live_viewer_moderation")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoryLiveViewerModeration {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "story_id", columnDefinition = "CHAR(36)")
    private UUID storyId;

    /**
     * Only itemId and userId are required columns; storyId and roomId may be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "muted_until")
    private Date mutedUntil;

    @Column(name = "banned_at")
    private Date bannedAt;

    @Column(name = "kicked_at")
    private Date kickedAt;

    @Column(name = "reason", length = 512)
    private String reason;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "updated_by", columnDefinition = "CHAR(36)")
    private UUID updatedBy;

    @Column(name = "updated_at")
    private Date updatedAt;
}
