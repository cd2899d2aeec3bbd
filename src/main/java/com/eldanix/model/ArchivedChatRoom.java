/*
 * Marks one chat room as archived for one user. The unique key on user_id and room_id allows one
 * row per pair. The index on user_id then archived_at supports listing a user's archived rooms by
 * archive time.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "chat_room_archives",
        uniqueConstraints = @UniqueConstraint(name = "ux_chat_room_archives_unique",
                columnNames = {"user_id", "room_id"}),
        indexes = {
                @Index(name = "idx_chat_room_archives_user", columnList = "user_id, archived_at")
        })
public class ArchivedChatRoom {
    // Builder.Default makes the builder generate a random id when none is given. The initializer
    // also runs in the no-argument constructor, while the all-arguments constructor uses whatever
    // the caller passes.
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

    // This is required, so every archive row carries the time it was archived.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "archived_at", nullable = false)
    private Date archivedAt;
}
