/*
 * Maps the workspaces table as a subclass of WorkspaceItem, adding appearance fields, the plan,
 * storage counters and marketing attribution. The inherited createdAt is remapped to the createdat
 * column, which is non-null and excluded from updates.
 */
package com.eldanix.model;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

/**
 * The root item of a workspace tree. A null plan is read as FREE by the services.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "workspaces")
@AttributeOverride(name = "createdAt", column = @Column(name = "createdat", updatable = false, nullable = false))
public class Workspace extends WorkspaceItem {

    private String icon;

    @Column(columnDefinition = "TEXT")
    private String avatarUrl;

    @Column(columnDefinition = "TEXT")
    private String metadata;

    @Column(columnDefinition = "TEXT")
    private String customizationAsString;

    @Enumerated(EnumType.STRING)
    @Column(name = "plan", length = 20)
    private PlanType plan;

    /**
     * Both storage columns are non-null and get a database default of 0 when Hibernate generates
     * the schema. The Java initializers give 0 to new instances.
     */
    @Column(name = "storage_used_bytes", nullable = false)
    @ColumnDefault("0")
    private long storageUsedBytes = 0L;

    @Column(name = "storage_limit_gb", nullable = false)
    @ColumnDefault("0")
    private int storageLimitGb = 0;

    /**
     * A TEXT column holding JSON text, which the entity does not parse.
     */
    @Column(columnDefinition = "TEXT")
    private String storageByCategoryJson;

    /** First marketing touch, written only by native SQL (FirstTouch). */
    @Column(name = "first_touch")
    private String firstTouch;

    @Column(name = "gclid")
    private String gclid;
}
