/*
 * Maps livekit_group_invitations: a room, an invitee by email or user id, the inviter, a unique
 * token, a status, and creation, expiry and decision times.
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
 * An invitation into a group room, by email or to a known user, redeemed with its token until
 * expiresAt.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "livekit_group_invitations")
public class GroupInvitation {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    /**
     * The room id is required; email and invitedUserId are both nullable columns.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    private String email;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID invitedUserId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID invitedBy;

    /**
     * Unique, so a token identifies a single invitation row.
     */
    @Column(unique = true)
    private String token;

    /**
     * Stored by constant name in at most 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private GroupInvitationStatus status;

    private Date createdAt;

    private Date expiresAt;

    /**
     * Null until set; the builder leaves all the dates unset.
     */
    private Date decidedAt;
}
