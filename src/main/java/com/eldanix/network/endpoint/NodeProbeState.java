/*
 * JPA entity for one row of network_node_probe_state, holding latency, a consecutive-failure count
 * and success and failure timestamps per endpoint. Lombok generates the accessors, both
 * constructors and a builder. Separate indexes on endpoint_id and node_id back lookups by either
 * column.
 */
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

/**
 * Last-known health of one endpoint as observed by one node.
 */
@Entity
@Table(name = "network_node_probe_state",
        indexes = {
                @Index(name = "idx_network_probe_state_endpoint", columnList = "endpoint_id"),
                @Index(name = "idx_network_probe_state_node", columnList = "node_id")})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NodeProbeState {

    // No generator is declared, so the id must be assigned before persisting; it is stored as the
    // 36-character text form of the UUID.
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "endpoint_id", columnDefinition = "CHAR(36)")
    private UUID endpointId;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "latency_ms")
    private Long latencyMs;

    // Wrapper type, so this stays null on rows where no count was ever written.
    @Column(name = "consecutive_failures")
    private Integer consecutiveFailures;

    @Column(name = "last_successful_at")
    private Date lastSuccessfulAt;

    @Column(name = "last_failed_at")
    private Date lastFailedAt;

    @Column(name = "probed_by", length = 64)
    private String probedBy;

    @Column(name = "updated_at")
    private Date updatedAt;
}
