/*
 * Persists one live broadcast: its owner, an optional workspace and context, title, visibility,
 * LiveKit room name, status, recording settings and viewer counts. visibility and status are
 * stored as the names of LiveSessionVisibility and LiveSessionStatus constants, so renaming a
 * constant leaves older rows unreadable.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * A live broadcast hosted in its own LiveKit room.
 */
@Entity
@Table(name = "live_sessions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveSession {

    /**
     * The builder assigns a random UUID, so the id is known before saving.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * ownerId is the only required column besides id, and the builder gives it no default.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID ownerId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * contextType and contextId are set as a pair, and each may be null.
     */
    @Column(name = "context_type", length = 32)
    private String contextType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "context_id", columnDefinition = "CHAR(36)")
    private UUID contextId;

    @Column(name = "title", length = 255)
    private String title;

    @Enumerated(EnumType.STRING)
    @Column(name = "visibility", length = 16)
    private LiveSessionVisibility visibility;

    @Column(name = "livekit_room_name", length = 255)
    private String livekitRoomName;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 16)
    private LiveSessionStatus status;

    /**
     * A primitive in a required column, so recording starts off unless set.
     */
    @Column(name = "recording_enabled", nullable = false)
    private boolean recordingEnabled;

    @Column(name = "recording_url", length = 1024)
    private String recordingUrl;

    @Column(name = "thumbnail_url", length = 1024)
    private String thumbnailUrl;

    /**
     * Primitive ints in required columns start at 0. Nothing here keeps maxViewerCount at or above
     * viewerCount.
     */
    @Column(name = "viewer_count", nullable = false)
    private int viewerCount;

    @Column(name = "max_viewer_count", nullable = false)
    private int maxViewerCount;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "ended_at")
    private Date endedAt;

    /**
     * endReason is free text of at most 64 characters, stored alongside endedAt.
     */
    @Column(name = "end_reason", length = 64)
    private String endReason;
}
