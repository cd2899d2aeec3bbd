/*
 * Maps one row of the project_state_event table as a JPA entity with Lombok-generated getters and
 * setters and no behaviour of its own. Every UUID field is stored as a 36-character CHAR string
 * through the Hibernate JDBC type code. Other rows are referenced only by those UUID values, so
 * nothing is joined or loaded along with an event.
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
 * Ledger row recording a change to project state.
 *
 * <p>Each row carries a sequence_no and an idempotency key, and may point at
 * the {@link ProjectStateItem} it targets.
 */
@Entity
@Table(name = "project_state_event")
@Getter
@Setter
public class ProjectStateEvent {

    /**
     * No generation strategy is declared, so the caller must set the id before persisting.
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

    @Column(name = "sequence_no", nullable = false)
    private Long sequenceNo;

    @Column(name = "effective_at", nullable = false)
    private Date effectiveAt;

    @Column(name = "event_type", nullable = false, length = 32)
    private String eventType;

    /**
     * Held as a bare UUID rather than a JPA association, so the matching ProjectStateItem must be
     * fetched by id separately, and this may be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "target_state_item_id", columnDefinition = "CHAR(36)")
    private UUID targetStateItemId;

    /**
     * Kept as raw text that the mapping declares NOT NULL; serialising and parsing the JSON is
     * left to callers.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "payload_json", nullable = false, columnDefinition = "TEXT")
    private String payloadJson;

    @Column(name = "source_type", nullable = false, length = 32)
    private String sourceType;

    @Column(name = "source_id", length = 255)
    private String sourceId;

    @Column(name = "source_node_id", length = 255)
    private String sourceNodeId;

    @Column(name = "idempotency_key", nullable = false, length = 255)
    private String idempotencyKey;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_id", columnDefinition = "CHAR(36)")
    private UUID actorId;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "activity_thread_id", columnDefinition = "CHAR(36)")
    private UUID activityThreadId;
}
