/*
 * Maps one row of project_state_item_evidence, linking a ProjectStateItem, identified by the UUID
 * in stateItemId, to the source that supports it. The possible source references sit in five
 * separate nullable UUID columns plus sourceType and sourceId. The class neither requires nor
 * limits how many of them are set. Lombok supplies the accessors.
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
 * One evidence link for a {@link ProjectStateItem}.
 *
 * <p>The source is referenced through {@code video_id / recording_id /
 * finding_id / task_id / milestone_id}.
 */
@Entity
@Table(name = "project_state_item_evidence")
@Getter
@Setter
public class ProjectStateItemEvidence {

    /**
     * Set by the caller before persisting, since no generator is declared.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * The only required link, held as a plain UUID rather than a JPA association, so the item is
     * loaded separately.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "state_item_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID stateItemId;

    @Column(name = "source_type", nullable = false, length = 32)
    private String sourceType;

    @Column(name = "source_id", length = 255)
    private String sourceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "finding_id", columnDefinition = "CHAR(36)")
    private UUID findingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "task_id", columnDefinition = "CHAR(36)")
    private UUID taskId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "milestone_id", columnDefinition = "CHAR(36)")
    private UUID milestoneId;

    @Column(name = "support_role", nullable = false, length = 32)
    private String supportRole;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "quote", columnDefinition = "TEXT")
    private String quote;

    @Column(name = "evidence_digest", length = 128)
    private String evidenceDigest;

    /**
     * Nullable wrapper types let an evidence row omit a time span; the class neither checks nor
     * orders the two values.
     */
    @Column(name = "start_ms")
    private Long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    @Column(name = "verification_status", length = 32)
    private String verificationStatus;

    @Column(name = "origin_node_id", length = 255)
    private String originNodeId;

    /**
     * Required by the mapping and never filled in here, so it must be set before saving.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
