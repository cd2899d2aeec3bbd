/*
 * Maps a status offered by a parent named by parentId and parentType, ordered by orderIndex, with
 * the same soft-deletion scheme as project statuses: a flag plus a non-null timestamp. Builders
 * give a random UUID id, deleted false and deletedAt the epoch.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "sprint_statuses")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SprintStatus {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    private String name;

    private String color;

    private String pattern;

    /**
     * Primitive, so a status built without an index takes 0.
     */
    @Column(nullable = false)
    private int orderIndex;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID parentId;

    @Column(length = 32)
    private String parentType;

    /**
     * Left out of UPDATE statements, so it keeps the value written at insert.
     */
    @Column(updatable = false)
    private Date createdAt;

    private Date updatedAt;

    private Long version;

    /**
     * ColumnDefault only shapes generated DDL; the false that inserts send comes from the builder
     * default.
     */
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
