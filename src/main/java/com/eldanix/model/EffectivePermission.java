/*
 * Maps one row of effective_permissions: an item id, a nullable user id, a public flag, two int
 * rights masks, and plain version and timestamp columns.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Precomputed rights of one user (or, with isPublic, of everyone) on one item, as bit masks.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "effective_permissions")
public class EffectivePermission {

    /**
     * The random UUID is assigned when the object is constructed, so the id is known before the
     * row is saved; it is stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID itemId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "is_public", nullable = false)
    private boolean isPublic;

    @Column(name = "rights_mask", nullable = false)
    private int rightsMask;

    @Column(name = "rights_mask_npp", nullable = false)
    private int rightsMaskNpp;

    private Long version;

    private Date createdAt;

    private Date updatedAt;
}
