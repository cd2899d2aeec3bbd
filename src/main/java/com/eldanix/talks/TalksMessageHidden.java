/*
 * Maps talks_message_hidden rows keyed by user and message through the nested Key class, so there
 * is at most one row per user and message. roomId sits outside the key and exists so rows can be
 * filtered by room.
 */
package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The index columns run user, room, hidden_at, matching queries that filter on user and room and
 * sort by hidden time.
 */
@Entity
@Table(name = "talks_message_hidden",
       indexes = {
           @Index(name = "idx_talks_message_hidden_user_room",
                  columnList = "user_id, room_id, hidden_at")
       })
@IdClass(TalksMessageHidden.Key.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TalksMessageHidden {

    /**
     * Per-user hide ledger.
     *
     * "Delete for me" semantics: a row here marks (user, message) as
     * hidden in this user's view of the room, without affecting other
     * members.
     */

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID messageId;

    // This column is not null, so roomId must be set before saving; nothing here derives it from
    // messageId.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "hidden_at", nullable = false)
    private Date hiddenAt;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private UUID userId;
        private UUID messageId;
    }
}
