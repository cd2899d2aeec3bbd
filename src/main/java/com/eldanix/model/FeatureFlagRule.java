/*
 * Maps one row of feature_flag_rule, keyed by the flag's name, holding its on/off state and two
 * free-text target lists.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Per-flag rule row backing {@code feature_flag_rule}.
 *
 * <p>Targeting columns are stored as {@code TEXT}.</p>
 */
@Entity
@Table(name = "feature_flag_rule")
@Getter
@Setter
public class FeatureFlagRule {

    /**
     * Primary key, and marked not updatable, so renaming a flag means a new row.
     */
    @Id
    @Column(name = "flag_key", length = 120, nullable = false, updatable = false)
    private String flagKey;

    @Column(name = "enabled", nullable = false)
    private Boolean enabled = Boolean.FALSE;

    @Column(name = "user_targets", columnDefinition = "TEXT")
    private String userTargets;

    @Column(name = "workspace_targets", columnDefinition = "TEXT")
    private String workspaceTargets;

    /**
     * Required but never set here, so callers must supply it before saving.
     */
    @Column(name = "updated_at", nullable = false)
    private Long updatedAt;

    @Column(name = "updated_by", length = 120)
    private String updatedBy;
}
