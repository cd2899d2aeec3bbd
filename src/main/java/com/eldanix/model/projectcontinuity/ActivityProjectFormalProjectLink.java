/*
 * Maps one row of activity_project_formal_project_link, which pairs a thread id with a project id.
 * Each row also records the link's type, status, source label, reason and shared-meeting count,
 * along with review and creation stamps. Lombok generates a getter and setter for every field, and
 * all UUIDs are stored as 36-character text.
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
@Table(name = "activity_project_formal_project_link")
public class ActivityProjectFormalProjectLink {

    /**
     * No generator is declared, so the id must be assigned before the entity is persisted.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * Held as a bare UUID rather than a JPA association, so loading a link never fetches the
     * thread and the mapping checks no reference.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "thread_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID threadId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID projectId;

    @Column(name = "link_type", nullable = false, length = 32)
    private String linkType;

    @Column(name = "link_status", nullable = false, length = 32)
    private String linkStatus;

    @Column(name = "source_label", length = 32)
    private String sourceLabel;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @Column(name = "shared_meeting_count")
    private Integer sharedMeetingCount;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "reviewed_by", columnDefinition = "CHAR(36)")
    private UUID reviewedBy;

    @Column(name = "reviewed_at")
    private Date reviewedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
