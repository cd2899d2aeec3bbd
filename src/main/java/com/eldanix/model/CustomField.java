/*
 * Maps one row of the custom_fields table as a JPA entity, storing every UUID as 36-character text
 * through the CHAR JDBC type. Lombok generates accessors, both constructors and a builder. The
 * builder fills in a fresh random id, allProjects true, deleted false and an epoch deletedAt,
 * while the other non-null columns (parentType, name, fieldType, createdAt, updatedAt) must be set
 * by the caller.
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
@Table(name = "custom_fields")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CustomField {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(nullable = false)
    private String parentType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(length = 512)
    private String icon;

    @Column(columnDefinition = "TEXT")
    private String config;

    /**
     * ColumnDefault only shapes the DDL that Hibernate generates; rows built through the builder
     * already carry true.
     */
    @Column(name = "all_projects", nullable = false)
    @ColumnDefault("TRUE")
    @Builder.Default
    private boolean allProjects = true;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID parentId;

    @Column(nullable = false)
    private String name;

    @Column(nullable=false)
    private String fieldType;

    /**
     * A primitive int, so a field that is never given an order is stored as 0 rather than NULL.
     */
    @Column(name = "order_index")
    private int orderIndex;

    @Column(nullable = false)
    private Date createdAt;

    @Column(nullable = false)
    private Date updatedAt;

    private Long version;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column is non-null, so a field that is not deleted still needs a value; the builder
     * supplies new Date(0L), the 1970 epoch instant.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0L);
}
