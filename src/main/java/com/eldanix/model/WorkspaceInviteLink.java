/*
 * Persists each invite link in workspace_invite_links with its workspace, token, role, status,
 * usage counters, expiry, creator and revocation details. Lombok supplies accessors, constructors
 * and a builder that keeps the defaults on id and usedCount.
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
 * A shareable link that lets people join a workspace with a given role, limited by maxUses and
 * expiresAt; usedCount counts the joins.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "workspace_invite_links")
public class WorkspaceInviteLink {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    /**
     * Required and unique, so each token maps to at most one link.
     */
    @Column(nullable = false, unique = true)
    private String token;

    /**
     * roleType and status are stored by enum name in up to 16 characters and may be null.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private RoleType roleType;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private InviteLinkStatus status;

    private Integer maxUses;

    /**
     * Starts at 0 for both builder and no-argument construction, while maxUses has no default and
     * stays null unless set.
     */
    @Builder.Default
    private Integer usedCount = 0;

    private Date expiresAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID createdBy;

    private Date createdAt;

    private Date updatedAt;

    private Date revokedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID revokedBy;

    private Long version;
}
