/*
 * Stores one history entry per row, linked to its room by roomId and indexed on room and creation
 * time so that a room's events can be read in order. New entries get a random id and the current
 * time.
 */
package com.eldanix.externalroom;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** One entry of an external room's history: which side did what, and when. */
@Entity
@Table(name = "external_room_audit_events", indexes = {
        @Index(name = "idx_external_room_audit_room", columnList = "room_id, created_at")
})
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalRoomAuditEvent {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    // The acting side, stored by its name.
    @Enumerated(EnumType.STRING)
    @Column(name = "actor_side", length = 16, nullable = false)
    private ExternalRoom.Side actorSide;

    // Action name of up to 64 characters; detail is optional and up to 1024 characters.
    @Column(name = "action", length = 64, nullable = false)
    private String action;

    @Column(name = "detail", length = 1024)
    private String detail;

    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();
}
