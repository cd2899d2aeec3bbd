/*
 * JPA entity, keyed by workspace id, that holds per-workspace overrides of the storage and member
 * limits. Each limit is a nullable Integer, so a row can override one limit and leave the other
 * null. The timestamps are stored as Long numbers rather than Dates, and updatedBy is free text of
 * up to 120 characters.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Setter
@Getter
@Entity
@Table(name = "workspace_quota_override")
public class WorkspaceQuotaOverride {

    @Id
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    @JdbcTypeCode(Types.CHAR)
    private UUID workspaceId;

    @Column(name = "storage_limit_gb_override")
    private Integer storageLimitGbOverride;

    @Column(name = "member_limit_override")
    private Integer memberLimitOverride;

    @Column(name = "created_at", nullable = false)
    private Long createdAt;

    @Column(name = "updated_at", nullable = false)
    private Long updatedAt;

    @Column(name = "updated_by", length = 120)
    private String updatedBy;
}
