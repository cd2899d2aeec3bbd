/*
 * Maps one finding's share in a meeting-to-project link to meeting_finding_project_link. It
 * records the finding, an optional project and link id, a contribution role, a relevance score and
 * reason, and a status. Instances come from the default constructor and setters, and the caller
 * supplies id and createdAt.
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
 * Persists the share of one meeting finding in a meeting-to-project link.
 */
@Entity
@Table(name = "meeting_finding_project_link")
@Getter
@Setter
public class MeetingFindingProjectLink {

    // No generator is declared; the caller assigns the id before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "finding_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID findingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    /**
     * The meeting-to-project link is referenced by id only, with no JPA association, so loading
     * this row never loads that link.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "meeting_project_link_id", columnDefinition = "CHAR(36)")
    private UUID meetingProjectLinkId;

    @Column(name = "contribution_role", length = 32)
    private String contributionRole;

    @Column(name = "relevance_score")
    private Double relevanceScore;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @Column(name = "link_status", length = 32)
    private String linkStatus;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
