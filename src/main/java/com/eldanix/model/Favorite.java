/*
 * JPA entity for one row of the favorites table, which ties a user to a workspace item inside a
 * workspace. Lombok supplies getters, setters, a builder and both constructors. Every UUID is
 * stored as 36-character text. Rows are soft-deleted by pairing the deleted flag with deletedAt,
 * whose epoch default stands in while the row is live.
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
@Table(name = "favorites")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Favorite {

    /**
     * Generated when the object is built, so an id exists before the row is first saved.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceItemId;

    /**
     * Builder.Default makes the builder use this initializer; without it the builder would leave
     * the field unset.
     */
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column is NOT NULL, so a live row carries the epoch, new Date(0), instead of null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);

    /**
     * Nothing here fills the two timestamps, so the caller must set both before saving to satisfy
     * their NOT NULL columns.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date createdAt;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date updatedAt;

    /**
     * Stored as the constant's name, so every ParentType name must fit in 20 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "parent_type", length = 20, nullable = false)
    @Builder.Default
    private ParentType parentType = ParentType.NONE;

    private Long version;
}
