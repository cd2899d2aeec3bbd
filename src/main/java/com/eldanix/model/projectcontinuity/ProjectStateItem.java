/*
 * Maps one row of project_state_item as a JPA entity whose Lombok accessors are its only methods.
 * Status-like fields such as kind, lifecycleStatus, reviewStatus and origin are free strings
 * limited only by column length, and the JSON fields are opaque text. Identifiers of related rows,
 * including supersededBy, are plain CHAR(36) UUID columns, so callers resolve them with separate
 * lookups.
 */
package com.eldanix.model.projectcontinuity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A single item of project state, targeted by {@link ProjectStateEvent} rows.
 */
@Entity
@Table(name = "project_state_item")
@Getter
@Setter
public class ProjectStateItem {

    /**
     * Assigned by the caller, since the mapping declares no generator.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    @Column(name = "project_network_id", length = 255)
    private String projectNetworkId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * Any string up to 32 characters maps here; this class enforces no enum or set of allowed
     * values.
     */
    @Column(name = "kind", nullable = false, length = 32)
    private String kind;

    @Column(name = "domain", length = 32)
    private String domain;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "canonical_text", nullable = false, columnDefinition = "TEXT")
    private String canonicalText;

    /**
     * canonicalText is required while originalText may be null, so code reading originalText must
     * handle its absence.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "original_text", columnDefinition = "TEXT")
    private String originalText;

    @Column(name = "assertion_status", length = 32)
    private String assertionStatus;

    @Column(name = "lifecycle_status", nullable = false, length = 32)
    private String lifecycleStatus;

    @Column(name = "source_label", nullable = false, length = 32)
    private String sourceLabel;

    @Column(name = "verification_status", length = 32)
    private String verificationStatus;

    @Column(name = "importance", length = 16)
    private String importance;

    @Column(name = "owner_text", length = 255)
    private String ownerText;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    /**
     * dueText and dueAt are independent nullable columns; this class does not derive one from the
     * other.
     */
    @Column(name = "due_text", length = 255)
    private String dueText;

    @Column(name = "due_at")
    private Date dueAt;

    /**
     * Scope, semantic frame and attributes JSON are stored verbatim as TEXT and never parsed here.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "scope_json", columnDefinition = "TEXT")
    private String scopeJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "semantic_frame_json", columnDefinition = "TEXT")
    private String semanticFrameJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "attributes_json", columnDefinition = "TEXT")
    private String attributesJson;

    @Column(name = "review_status", nullable = false, length = 32)
    private String reviewStatus;

    @Column(name = "origin", nullable = false, length = 32)
    private String origin;

    /**
     * Required and capped at 64 characters; the entity does not compute it, so whoever creates the
     * row must supply it.
     */
    @Column(name = "fingerprint", nullable = false, length = 64)
    private String fingerprint;

    @Column(name = "first_seen_at")
    private Date firstSeenAt;

    @Column(name = "last_seen_at")
    private Date lastSeenAt;

    /**
     * supersededBy and supersededAt are separate nullable columns, and nothing here keeps them set
     * together.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "superseded_by", columnDefinition = "CHAR(36)")
    private UUID supersededBy;

    @Column(name = "superseded_at")
    private Date supersededAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    /**
     * Both timestamps are NOT NULL in the mapping, yet there is no default or lifecycle callback
     * here, so the caller sets them.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "activity_thread_id", columnDefinition = "CHAR(36)")
    private UUID activityThreadId;
}
