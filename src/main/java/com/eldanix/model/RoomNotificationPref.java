/*
 * Maps one row of room_notification_prefs, a user's notification setting for a single room, as a
 * JPA entity with Lombok-generated accessors, equals/hashCode, builder and constructors. The
 * unique constraint on user_id and room_id allows at most one row per user and room pair. The
 * indexes on user_id and muted_until support lookups by user and by mute time.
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
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(
    name = "room_notification_prefs",
    indexes = {
        @Index(name = "idx_room_notification_prefs_user", columnList = "user_id"),
        @Index(name = "idx_room_notification_prefs_muted_until", columnList = "muted_until")
    },
    uniqueConstraints = {
        @UniqueConstraint(name = "ux_room_notification_prefs_user_room", columnNames = {"user_id", "room_id"})
    }
)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoomNotificationPref {

    // The enum offers ALL, MENTIONS and NONE, but the level column below is a plain string, so the
    // mapping does not apply this enum.
    public enum NotificationLevel {
        ALL,
        MENTIONS,
        NONE
    }

    // Builder.Default keeps a random UUID when a builder call leaves id unset; without it the
    // builder would produce null. The no-args constructor uses the same initializer.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @Column(name = "level", length = 16, nullable = false)
    private String level;

    // Unlike updatedAt, this column accepts null, so a row can carry no mute time at all.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "muted_until", nullable = true)
    private Date mutedUntil;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
