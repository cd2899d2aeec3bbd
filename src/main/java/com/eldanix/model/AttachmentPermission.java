/*
 * Maps a grant of an access right on one attachment to a user or a group in
 * attachment_permissions. attachmentId is required; userId and groupId are both nullable, and
 * nothing here enforces that exactly one of them is set. Rights and types are stored by enum name,
 * and rows are soft-deleted with a deleted flag plus an epoch-defaulted deletedAt.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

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

@Entity
@Table(name = "attachment_permissions")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AttachmentPermission {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * The only required reference. It is a raw UUID, not a JPA association, so loading the
     * attachment is the caller's job.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID groupId;

    /**
     * accessRight and accessType are stored as constant names, so renaming a constant breaks rows
     * already stored.
     */
    @Enumerated(EnumType.STRING)
    private AccessRight accessRight;

    @Enumerated(EnumType.STRING)
    private AccessType accessType;

    /**
     * Hibernate never writes this column after the insert.
     */
    @Column(updatable = false)
    private Date createdAt;

    private Date updatedAt;

    private Long version;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column is non-null, so the epoch stands in while the row is not deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);
}
