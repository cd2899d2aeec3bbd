/*
 * Maps the custom_field_hidden table, where each row records that one custom field is hidden for
 * one owner, whose kind is kept in ownerType. UUIDs are stored as 36-character text, and the
 * builder assigns a random id.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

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
 * The unique pair (field_id, owner_id) allows at most one hiding row per field and owner, so
 * inserting a duplicate fails at the database; the owner_id index serves lookups of everything
 * hidden for one owner.
 */
@Entity
@Table(
        name = "custom_field_hidden",
        uniqueConstraints = @UniqueConstraint(name = "ux_custom_field_hidden_field_owner", columnNames = {"field_id", "owner_id"}),
        indexes = {
                @Index(name = "idx_custom_field_hidden_owner", columnList = "owner_id")
        }
)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CustomFieldHidden {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "field_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID fieldId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID ownerId;

    // Stored by constant name in at most 16 characters, so renaming a ParentType constant leaves
    // existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "owner_type", nullable = false, length = 16)
    private ParentType ownerType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
