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

/**
 * One row per (user, room, item) that the user dismissed.
 *
 * <p>The item is a typed reference: {@code refKind} names the kind of item and
 * {@code refId} is its id within that kind. Together with the user and the room
 * they form the composite primary key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "talks_user_dismissed")
@IdClass(TalksUserDismissed.Key.class)
public class TalksUserDismissed {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private UUID userId;
        private UUID roomId;
        private String refKind;
        private String refId;
    }

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    @Id
    @Column(name = "ref_kind", nullable = false, length = 16)
    private String refKind;

    @Id
    @Column(name = "ref_id", nullable = false, length = 64)
    private String refId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "at", nullable = false)
    private Date at;
}
