/*
 * Maps a ringing phase of a direct-message call between a caller and a callee in a room, with a
 * start time, an expiry time and an optional close time and reason. The table's indexes are built
 * around open rows, filtered by closed_at and expires_at.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Three indexes lead with the room, callee or caller id and then closed_at and expires_at, so
 * lookups for one party can filter on close and expiry state. The last index covers the same two
 * columns for scans that filter on no party.
 */
@Getter
@Setter
@Entity
@Table(name = "dm_call_ringing_sessions", indexes = {
    @Index(name = "idx_dm_ring_room_open", columnList = "room_id, closed_at, expires_at"),
    @Index(name = "idx_dm_ring_callee_open", columnList = "callee_id, closed_at, expires_at"),
    @Index(name = "idx_dm_ring_caller_open", columnList = "caller_id, closed_at, expires_at"),
    @Index(name = "idx_dm_ring_expiry", columnList = "closed_at, expires_at")
})
public class DmCallRingingSession {

    // Every new instance gets a random UUID at construction, so a session can be saved without
    // assigning one; setId can still replace it.
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "caller_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID callerId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "callee_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID calleeId;

    // The three Date fields are mapped as full timestamps; startedAt and expiresAt are required,
    // while closedAt may stay null.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "started_at", nullable = false)
    private Date startedAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expires_at", nullable = false)
    private Date expiresAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "closed_at")
    private Date closedAt;

    // closeReason allows up to 32 characters and, like closedAt, may be null.
    @Column(name = "close_reason", length = 32)
    private String closeReason;

    @Column(name = "video", nullable = false)
    private boolean video;
}
