/*
 * Records a user's membership in a workspace in user_workspace_membership, with a role string, a
 * soft-delete flag, timestamps, a version number and optional invite references. Lombok generates
 * accessors, toString, equals, hashCode and a no-arg constructor; there is no builder.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The generated equals and hashCode cover every field, including mutable ones, so changing a field
 * alters the hash of an instance already stored in a hash set.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@Entity
@Table(name = "user_workspace_membership")
public class UserWorkspaceMembership {

    // ===== ID =====
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    // ===== User reference =====
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false)
    private UUID userId;

    // ===== Workspace reference =====
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false)
    private UUID workspaceId;

    // ===== Role =====
    @Column(name = "role_type")
    private String roleType;

    // ===== Membership state =====
    @Column(name = "deleted")
    private boolean deleted;

    // ===== Timestamps =====
    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    @CreationTimestamp
    private Date createdAt;

    /**
     * Unlike createdAt, which Hibernate fills on insert, updatedAt has no automatic stamp and
     * stays null unless set.
     */
    @Column(name = "updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @Column(name = "version")
    private Long version;

    /**
     * Nullable, so memberships with no recorded inviter store null here.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "invited_by", nullable = true, columnDefinition = "CHAR(36)")
    private UUID invitedBy;

    /**
     * Optional UUID stored as 36-character text; null is allowed.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "invite_link_id", nullable = true, columnDefinition = "CHAR(36)")
    private UUID inviteLinkId;
}
