/*
 * Maps a join request to channel_join_requests. The requester is identified by a session id, a
 * user id, or both; both are nullable. The request carries a status, an optional call session, a
 * token once issued, an expiry, and who decided it and when. Only id, roomId, status and createdAt
 * are non-null columns, and only id has a builder default.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * A request to join a room that requires approval, decided by a host.
 */
@Entity
@Table(name = "channel_join_requests")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChannelJoinRequest {

    /**
     * Unlike most entities here, the column is named explicitly and has no unique flag; being the
     * primary key already makes it unique.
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
     * requesterSessionId and requesterUserId are both optional, so a request can come from an
     * anonymous session or from a signed-in user.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "requester_session_id", columnDefinition = "CHAR(36)")
    private UUID requesterSessionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "requester_user_id", columnDefinition = "CHAR(36)")
    private UUID requesterUserId;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "call_session_id", columnDefinition = "CHAR(36)")
    private UUID callSessionId;

    /**
     * Stored as the constant name in at most 16 characters, so every JoinRequestStatus name must
     * fit that length.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    private JoinRequestStatus status;

    /**
     * Mapped as LONGVARCHAR over a TEXT column, so token length is not capped by a varchar size.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "issued_token", columnDefinition = "TEXT")
    private String issuedToken;

    @Column(name = "expires_at")
    private Date expiresAt;

    /**
     * decidedAt and decidedBy stay null until a decision is recorded.
     */
    @Column(name = "decided_at")
    private Date decidedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "decided_by", columnDefinition = "CHAR(36)")
    private UUID decidedBy;

    /**
     * Required, with no builder default; it must be set before persisting.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
