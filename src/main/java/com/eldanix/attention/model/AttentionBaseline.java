/*
 * JPA entity storing a baseline for one user in one workspace: a required timestamp and an
 * optional sequence value. The unique constraint on user_id and workspace_id means the table holds
 * at most one row per pair, so a second insert for the same pair is rejected by the database.
 * Hibernate fills the id and both audit timestamps.
 */
package com.eldanix.attention.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.UpdateTimestamp;
import org.hibernate.type.SqlTypes;

/**
 * Per-user, per-workspace baseline.
 *
 * Notes:
 * - baseline_at is an Instant (timestamp) baseline.
 * - baseline_seq is an optional cursor-based baseline.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
        name = "attention_baselines",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_attention_baseline_user_ws",
                columnNames = {"user_id", "workspace_id"}
        ),
        indexes = {
                @Index(name = "idx_attention_baseline_user_ws", columnList = "user_id,workspace_id")
        }
)
public class AttentionBaseline {

    // Generated by Hibernate as a UUID and stored as 36-character text, not a native UUID or
    // binary column.
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)")
    private UUID id;

    // Same CHAR(36) text mapping as the id; required, and half of the unique user and workspace
    // key.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    /**
     * Timestamp baseline.
     */
    @Column(name = "baseline_at", nullable = false)
    private Instant baselineAt;

    /**
     * Optional cursor-based baseline.
     */
    @Column(name = "baseline_seq")
    private Long baselineSeq;

    // Filled by Hibernate on insert; updatable = false keeps the first value on later updates.
    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private Instant createdAt;

    // Refreshed by Hibernate each time the entity is updated.
    @UpdateTimestamp
    @Column(name = "updated_at")
    private Instant updatedAt;
}
