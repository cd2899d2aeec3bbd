/*
 * Maps one row per room and user pair that records whether that user is barred from publishing
 * microphone or camera tracks. The unique constraint on room_id and user_id means a pair can hold
 * only one row, and the room_id index serves lookups of every ban in a room. All identifiers are
 * stored as 36-character text columns.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Persisted publish ban for a participant in a LiveKit room.
 *
 * <p>Sanctions: {@link #micBanned} for microphone publication,
 * {@link #cameraBanned} for camera publication.</p>
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "livekit_room_publish_bans",
        uniqueConstraints = @UniqueConstraint(name = "uq_room_publish_bans_room_user", columnNames = {"room_id", "user_id"}),
        indexes = {
                @Index(name = "idx_room_publish_bans_room", columnList = "room_id")
        })
public class LiveKitRoomPublishBan {

    // Builder.Default keeps this random UUID when a builder call sets no id, so each built ban has
    // its key before it is persisted.
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    // Both flags default to false, so a built row bans nothing until one is set.
    @Column(name = "mic_banned", nullable = false)
    @Builder.Default
    private boolean micBanned = false;

    @Column(name = "camera_banned", nullable = false)
    @Builder.Default
    private boolean cameraBanned = false;

    // Nullable, unlike the other identifiers, so a ban can be stored without recording who issued
    // it.
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "banned_by", columnDefinition = "CHAR(36)")
    private UUID bannedBy;

    // Both timestamps are NOT NULL, and this class never sets them, so callers must fill createdAt
    // and updatedAt before saving.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /** True when both microphone and camera are banned. */
    public boolean silencesCompletely() {
        // For example, micBanned true and cameraBanned false gives false.
        return micBanned && cameraBanned;
    }
}
