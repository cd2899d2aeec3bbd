/*
 * JPA entity recording one row per anti-entropy round with a peer. Direction and outcome are
 * stored as plain strings, not enum-mapped columns, so the nested enums constrain values only when
 * callers store their name(). The composite (peer_node_id, created_at) index serves newest-first
 * listing per peer. The created_at index serves the global listing.
 */
package com.eldanix.network.gossip;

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

/**
 * One anti-entropy round outcome with one peer — a pull exchange or a push notification.
 */
@Entity
@Table(name = "network_anti_entropy_event",
        indexes = {
                @Index(name = "idx_network_anti_entropy_event_peer", columnList = "peer_node_id, created_at"),
                @Index(name = "idx_network_anti_entropy_event_at", columnList = "created_at")})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AntiEntropyEvent {

    public enum Direction { PULL, PUSH }

    /** What an anti-entropy round achieved with one peer. */
    public enum Outcome {
        ACCEPTED,
        STALE,
        REFUSED,
        UP_TO_DATE,
        ANNOUNCED,
        UNREACHABLE,
        SKIPPED,
        ERROR
    }

    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "peer_node_id", length = 64)
    private String peerNodeId;

    // Free text of up to 16 characters, which fits the longest Direction name.
    @Column(name = "direction", length = 16)
    private String direction;

    @Column(name = "scope", length = 128)
    private String scope;

    @Column(name = "epoch")
    private Long epoch;

    @Column(name = "snapshot_id", length = 128)
    private String snapshotId;

    // Not validated against Outcome on save, so any string up to 32 characters is accepted.
    @Column(name = "outcome", length = 32)
    private String outcome;

    // TEXT column, so unlike the other strings its length is not capped by the mapping.
    @Column(name = "detail", columnDefinition = "TEXT")
    private String detail;

    @Column(name = "created_at")
    private Date createdAt;
}
