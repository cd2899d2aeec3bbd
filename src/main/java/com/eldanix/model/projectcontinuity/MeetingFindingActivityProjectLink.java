/*
 * Maps one link between a finding and a thread to meeting_finding_activity_project_link. The link
 * records an optional previous thread, a contribution role, a relevance score and reason, a status
 * and source label, and reviewer bookkeeping. Only getters and setters are generated, so instances
 * come from the default constructor and are filled field by field.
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
 * Persists one link between a meeting finding and an activity project thread.
 */
@Entity
@Table(name = "meeting_finding_activity_project_link")
@Getter
@Setter
public class MeetingFindingActivityProjectLink {

    // No generator is declared; the caller assigns the id before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * The finding and thread ids are required. The moved-from thread id is optional.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "finding_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID findingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "thread_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID threadId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "moved_from_thread_id", columnDefinition = "CHAR(36)")
    private UUID movedFromThreadId;

    /**
     * Role, status and source label are free strings up to 32 characters rather than enums. No set
     * of allowed values is enforced here.
     */
    @Column(name = "contribution_role", length = 32)
    private String contributionRole;

    @Column(name = "relevance_score")
    private Double relevanceScore;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @Column(name = "link_status", length = 32)
    private String linkStatus;

    @Column(name = "source_label", length = 32)
    private String sourceLabel;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "reviewed_by", columnDefinition = "CHAR(36)")
    private UUID reviewedBy;

    @Column(name = "reviewed_at")
    private Date reviewedAt;

    /**
     * The column requires createdAt, so it must be set before saving. updatedAt may stay null.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
