/*
 * Maps one row of project_state_delta_item, a single change entry tied to a delta through the
 * required deltaId column. It holds before and after text, classification strings, optional owner
 * and due details, and JSON text fields. The link to the delta is a bare UUID, so loading an item
 * never loads its delta and no JPA cascade is declared. Lombok supplies the accessors and no
 * callbacks run, so callers set the key, timestamps and required fields.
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
@Table(name = "project_state_delta_item")
public class ProjectStateDeltaItem {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /**
     * Required, but as a plain column it must be matched explicitly in queries to gather a delta's
     * items.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "delta_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID deltaId;

    @Column(name = "operation", length = 32, nullable = false)
    private String operation;

    @Column(name = "item_kind", length = 32, nullable = false)
    private String itemKind;

    /**
     * Nullable, so an item can exist without pointing at an existing state item.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "target_state_item_id", columnDefinition = "CHAR(36)")
    private UUID targetStateItemId;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "before_text", columnDefinition = "TEXT")
    private String beforeText;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "after_text", columnDefinition = "TEXT")
    private String afterText;

    @Column(name = "assertion_status", length = 32)
    private String assertionStatus;

    @Column(name = "lifecycle_status", length = 32)
    private String lifecycleStatus;

    @Column(name = "source_label", length = 32, nullable = false)
    private String sourceLabel;

    @Column(name = "verification_status", length = 32)
    private String verificationStatus;

    /**
     * ownerText and ownerUserId, like dueText and dueAt, are independent nullable columns; the
     * mapping ties no text value to its typed counterpart.
     */
    @Column(name = "owner_text", length = 255)
    private String ownerText;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    @Column(name = "due_text", length = 255)
    private String dueText;

    @Column(name = "due_at")
    private Date dueAt;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "semantic_frame_json", columnDefinition = "TEXT")
    private String semanticFrameJson;

    /**
     * Raw JSON text with no converter; callers serialize and parse it.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
    private String supportFindingIdsJson;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    /**
     * Nullable Double, so a missing confidence reads as null; no range is enforced here.
     */
    @Column(name = "confidence")
    private Double confidence;

    @Column(name = "review_status", length = 32, nullable = false)
    private String reviewStatus;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "applied_event_id", columnDefinition = "CHAR(36)")
    private UUID appliedEventId;

    /**
     * Required Integer that nothing here fills in or keeps unique within a delta, so the creating
     * code must number its items.
     */
    @Column(name = "sequence_no", nullable = false)
    private Integer sequenceNo;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
