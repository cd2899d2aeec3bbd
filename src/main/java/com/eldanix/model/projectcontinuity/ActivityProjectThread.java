/*
 * Maps one row of activity_project_thread, and other entities in this package hold its id in
 * columns such as thread_id, from_thread_id and to_thread_id. It carries descriptive text: a
 * working title, problem statement, desired change, expected outcome and current-state summary. It
 * also holds four status-like strings, an optional confidence, and who-and-when pairs for
 * confirming, superseding and editing. Every field is a plain column with Lombok accessors, and
 * references to other rows are bare UUIDs rather than associations.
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

@Getter
@Setter
@Entity
@Table(name = "activity_project_thread")
public class ActivityProjectThread {

    /**
     * Assigned by the caller, since no generator is declared, and stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @Column(name = "network_id", length = 255)
    private String networkId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * A self-reference by id only, so the parent is not loaded with the child and nothing in the
     * mapping stops a thread naming itself or forming a cycle.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "parent_thread_id", columnDefinition = "CHAR(36)")
    private UUID parentThreadId;

    @Column(name = "working_title", nullable = false, length = 1000)
    private String workingTitle;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "problem_statement", columnDefinition = "TEXT")
    private String problemStatement;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "desired_change", columnDefinition = "TEXT")
    private String desiredChange;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "expected_outcome", columnDefinition = "TEXT")
    private String expectedOutcome;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "current_state_summary", columnDefinition = "TEXT")
    private String currentStateSummary;

    /**
     * Status, origin and the two review fields are free strings of up to 32 characters, not enums,
     * so this mapping accepts any text that fits.
     */
    @Column(name = "status", nullable = false, length = 32)
    private String status;

    @Column(name = "origin", nullable = false, length = 32)
    private String origin;

    @Column(name = "human_confirmation_status", nullable = false, length = 32)
    private String humanConfirmationStatus;

    @Column(name = "review_status", nullable = false, length = 32)
    private String reviewStatus;

    /**
     * A wrapper type, so it can be null, which is distinct from 0.0.
     */
    @Column(name = "confidence")
    private Double confidence;

    @Column(name = "home_node_id", length = 255)
    private String homeNodeId;

    @Column(name = "fingerprint", length = 64)
    private String fingerprint;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "confirmed_by", columnDefinition = "CHAR(36)")
    private UUID confirmedBy;

    @Column(name = "confirmed_at")
    private Date confirmedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "superseded_by", columnDefinition = "CHAR(36)")
    private UUID supersededBy;

    @Column(name = "superseded_at")
    private Date supersededAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "edited_by", columnDefinition = "CHAR(36)")
    private UUID editedBy;

    @Column(name = "edited_at")
    private Date editedAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
