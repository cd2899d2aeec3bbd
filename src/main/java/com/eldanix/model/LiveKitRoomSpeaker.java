/*
 * Maps one row per room and user pair recording a speaking permission, with no flags, so the row
 * itself carries the permission. The unique room_id and user_id constraint allows at most one such
 * row per pair, and the room_id index serves listing the speakers of a room. Lombok supplies
 * accessors, a builder, and equality over every field.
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
 * Persisted speaking permission for a participant in a LiveKit room.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "livekit_room_speakers",
        uniqueConstraints = @UniqueConstraint(name = "uq_room_speakers_room_user", columnNames = {"room_id", "user_id"}),
        indexes = {
                @Index(name = "idx_room_speakers_room", columnList = "room_id")
        })
public class LiveKitRoomSpeaker {

    // Builder.Default keeps this random UUID when no id is given to the builder.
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

    // Nullable, so a permission may be stored without a granter.
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "granted_by", columnDefinition = "CHAR(36)")
    private UUID grantedBy;

    // NOT NULL with no default here, so it must be set before saving.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
