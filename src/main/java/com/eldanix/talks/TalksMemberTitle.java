/*
 * Maps a row of talks_member_title to a JPA entity whose identity is the room and user pair,
 * declared through the nested Key class; UUIDs are stored as 36-character text.
 */
package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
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

// Per-room free-text role title shown next to the username
// (e.g. "CTO", "Mentor", "Founder").
//
// One row per (room, user). The title holds up to 24 chars.
// `granted_by` / `granted_at` record who assigned the title and when.

@Entity
@Table(name = "talks_member_title")
@IdClass(TalksMemberTitle.Key.class)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TalksMemberTitle {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Column(name = "role_title", length = 24)
    private String roleTitle;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "granted_by", columnDefinition = "CHAR(36)")
    private UUID grantedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "granted_at")
    private Date grantedAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * Builds an unassigned row: title, granter and grant time start null, and updatedAt, the one
     * non-key column declared not null, gets the current time.
     */
    static TalksMemberTitle fresh(UUID roomId, UUID userId) {
        return new TalksMemberTitle(roomId, userId, null, null, null, new Date());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private UUID roomId;
        private UUID userId;
    }
}
