/*
 * Maps one address-book contact to the contacts table. Each row records who proposed the link and
 * when the other side answered, the contact's own details, a favorite flag, and soft-delete state.
 * Only ownerId is a required reference.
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
 * One entry in a user's (ownerId) address book, linked to another account (linkedUserId) or
 * standing alone. Rows are soft-deleted; deletedAt holds the epoch while the row is live.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "contacts")
public class Contact {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID ownerId;

    /**
     * Null when the contact stands alone and has no account.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "linked_user_id", columnDefinition = "CHAR(36)")
    private UUID linkedUserId;

    /**
     * Stored by name in at most 32 characters; nullable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 32)
    private ContactStatus status;

    /**
     * requestedBy and respondedAt stay null until a link is requested or answered.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "requested_by", columnDefinition = "CHAR(36)")
    private UUID requestedBy;

    @Column(name = "responded_at")
    private Date respondedAt;

    @Column(name = "display_name")
    private String displayName;

    private String email;

    private String phone;

    private String position;

    private String organization;

    private String department;

    @Column(columnDefinition = "TEXT")
    private String comment;

    /**
     * Defaults to false through the builder.
     */
    @Builder.Default
    @Column(name = "is_favorite", nullable = false)
    @ColumnDefault("FALSE")
    private boolean favorite = false;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * Defaults to false through the builder.
     */
    @Builder.Default
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    // Epoch marks "not deleted" since the column is non-nullable
    @Builder.Default
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);
}
