/*
 * Maps one row of activity_project_thread_relation, a directed edge from one thread id to another.
 * The edge is labelled with a relation kind and carries reason, source, review and status strings
 * plus creation stamps.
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
@Table(name = "activity_project_thread_relation")
public class ActivityProjectThreadRelation {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * From and to are separate columns, so the edge has a direction. The table declares no unique
     * constraint, so the mapping allows repeated or self-pointing pairs.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "from_thread_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID fromThreadId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "to_thread_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID toThreadId;

    @Column(name = "relation", nullable = false, length = 32)
    private String relation;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @Column(name = "source_label", nullable = false, length = 32)
    private String sourceLabel;

    @Column(name = "review_status", nullable = false, length = 32)
    private String reviewStatus;

    @Column(name = "status", nullable = false, length = 32)
    private String status;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    /**
     * createdAt and updatedAt are NOT NULL in the mapping and nothing in this class fills them, so
     * callers must set both.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
