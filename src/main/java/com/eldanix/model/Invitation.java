/*
 * Maps invitations: an invitee email and optional user id, a unique token, the item and its
 * ParentType, the role to grant, the inviter, the times, and a soft-delete flag.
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An invitation by email to a workspace item (workspace, project, ...). A null expiresAt never
 * expires.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "invitations")
public class Invitation {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    private String email;

    /**
     * Unique, so one token finds at most one invitation.
     */
    @Column(unique = true)
    private String token;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID itemId;

    /**
     * ParentType and RoleType are stored by constant name in up to 20 and 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private ParentType parentType;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private RoleType roleType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID inviterId;

    /**
     * Nullable, so an invitation can exist without an invitee id.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID inviteeId;

    private Date expiresAt;

    private Date createdAt;

    /**
     * A soft-delete flag, false for new and built invitations; ColumnDefault gives the schema a
     * FALSE default.
     */
    @Builder.Default
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;
}
