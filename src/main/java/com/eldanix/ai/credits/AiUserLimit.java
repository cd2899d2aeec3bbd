/*
 * One row of ai_user_limit per workspace and user, holding an optional own limit and a spend
 * counter, both in micro-USD, with each UUID stored as 36-character text.
 */
package com.eldanix.ai.credits;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "ai_user_limit")
public class AiUserLimit {
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /**
     * Null means no own limit, so the workspace or node default applies instead; 0 blocks all
     * spending.
     */
    @Column(name = "limit_micro_usd")
    private Long limitMicroUsd;

    @Column(name = "spent_micro_usd", nullable = false)
    private long spentMicroUsd;

    /**
     * Cycle the counter belongs to; when it differs from the workspace's current cycle, the stored
     * spend counts as zero.
     */
    @Column(name = "cycle_started_at")
    private LocalDate cycleStartedAt;

    @Column(name = "notified_80_cycle")
    private LocalDate notified80Cycle;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "updated_by", columnDefinition = "CHAR(36)")
    private UUID updatedBy;

    @Column(name = "updated_at")
    private Date updatedAt;
}
