/*
 * JPA entity for a named status attached to a parent identified by a type string plus a UUID, so
 * one table can hold statuses for several kinds of parent. Each status may carry an icon, pattern
 * and group, and has an order index for sorting. Deletion is logical, through the flag and
 * deletedAt, which stays at the epoch until deletion. Hibernate fills createdAt on insert;
 * updatedAt and version are plain columns with no automatic handling here.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "item_statuses")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ItemStatus {

    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(nullable = false)
    private String parentType;

    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID parentId;

    @Column(nullable = false)
    private String name;

    @Column(name = "st_icon")
    private String icon;

    private String pattern;

    /**
     * Mapped to group_name; GROUP is an SQL keyword, so a column named after the field would need
     * quoting.
     */
    @Column(name = "group_name")
    private String group;

    /**
     * A primitive int, so it is never null and is 0 when not set.
     */
    @Column(name = "order_index")
    private int orderIndex;

    /** Suppression logique. */
    @Column(name = "is_deleted", nullable = false)
    @Builder.Default
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    /** Date de suppression logique (`deleted_at`) ; l'époque tant que l'élément n'est pas supprimé. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private java.util.Date deletedAt = new java.util.Date(0L);

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    private java.util.Date createdAt;

    private java.util.Date updatedAt;

    private Long version;
}
