package com.eldanix.network.endpoint;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Audit of node lifecycle status changes. Each row records one applied status
 * transition with its evidence.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "network_node_lifecycle_event",
        indexes = {
                @Index(name = "idx_network_lifecycle_node", columnList = "node_id, occurred_at"),
                @Index(name = "idx_network_lifecycle_at", columnList = "occurred_at")
        })
public class NodeLifecycleEvent {

    // The UUID is stored as 36-character text rather than a native or binary type.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    /** The observing node that recorded this event. */
    @Column(name = "at_node_id", length = 64)
    private String atNodeId;

    /** Status before the transition. */
    @Column(name = "from_status", length = 32)
    private String fromStatus;

    // Status after the transition, as a name of at most 32 characters.
    @Column(name = "to_status", length = 32)
    private String toStatus;

    /** {@link EvidenceKind} that drove the transition. */
    @Column(name = "evidence_kind", length = 32)
    private String evidenceKind;

    /** The notice that caused it, when {@code evidenceKind} = NOTICE. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "notice_id", columnDefinition = "CHAR(36)")
    private UUID noticeId;

    @Column(name = "reason", length = 500)
    private String reason;

    // Indexed both alone and together with node_id, so one node's history can be read in time
    // order.
    @Column(name = "occurred_at")
    private Date occurredAt;

    // Stored by name in evidenceKind, so renaming a constant breaks existing rows.
    public enum EvidenceKind {
        PROBE, NOTICE, ADMIN;
    }
}
