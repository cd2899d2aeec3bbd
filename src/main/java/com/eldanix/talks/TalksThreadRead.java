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

/*
 * Personal read position of one thread: the newest reply the user has seen.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@IdClass(TalksThreadRead.Key.class)
@Table(name = "talks_thread_read",
        indexes = {
                @Index(name = "idx_talks_thread_read_user", columnList = "user_id")
        })
public class TalksThreadRead {

    // The key is root plus user, so there is at most one read position per user per thread.
    @Id
    @JdbcTypeCode(1)
    @Column(name = "root_message_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID rootMessageId;

    // Second key column; the separate user_id index serves lookups by user alone.
    @Id
    @JdbcTypeCode(1)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    /** Room of the thread's root. */
    @JdbcTypeCode(1)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    /** Creation time of the newest reply read; nullable. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "read_up_to_at")
    private Date readUpToAt;

    // Required on every save.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    // Field names and types must match the @Id fields for @IdClass; equality comes from @Data.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private UUID rootMessageId;
        private UUID userId;
    }
}
