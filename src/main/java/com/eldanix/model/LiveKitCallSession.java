/*
 * Maps livekit_call_sessions: the room, who started the call, and the start, last-leave and end
 * times along with an end reason.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One call held in a room, from the first join to its end.
 */
@Entity
@Table(name = "livekit_call_sessions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitCallSession {

    /**
     * A random UUID by default, kept by the builder as well.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * Nullable, so a session need not record a starting user.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "started_by_user_id", columnDefinition = "CHAR(36)")
    private UUID startedByUserId;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "last_left_at")
    private Date lastLeftAt;

    /**
     * Nullable, like the other times; the builder sets none of them.
     */
    @Column(name = "ended_at")
    private Date endedAt;

    /**
     * Free text of up to 64 characters.
     */
    @Column(name = "ended_reason", length = 64)
    private String endedReason;
}
