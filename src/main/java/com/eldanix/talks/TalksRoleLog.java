package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Talks role log: who changed whose group role, from what to what, and when. One row per change.
 */
@Entity
@Table(
    name = "talks_role_log",
    indexes = {@Index(name = "idx_talks_role_log_room", columnList = "room_id, created_at")})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TalksRoleLog {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /** Whose role changed. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /** Who changed it; null when the node changed it on its own. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_id", columnDefinition = "CHAR(36)")
    private UUID actorId;

    /** Null when the user had no role before. */
    @Column(name = "from_role", length = 32)
    private String fromRole;

    @Column(name = "to_role", length = 32, nullable = false)
    private String toRole;

    @Column(name = "reason", length = 64)
    private String reason;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /** A new entry stamped now. */
    public static TalksRoleLog of(UUID roomId, UUID userId, UUID actorId,
                                  String fromRole, String toRole, String reason) {
        return new TalksRoleLog(UUID.randomUUID(), roomId, userId, actorId, fromRole, toRole,
            reason, new Date());
    }
}
