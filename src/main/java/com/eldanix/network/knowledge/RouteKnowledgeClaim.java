/*
 * JPA entity for one route-knowledge claim row, with Lombok supplying accessors, equals/hashCode,
 * a builder and both constructors. The table indexes claim_id as unique, and publisher_node_id
 * together with created_at as a composite index.
 */
package com.eldanix.network.knowledge;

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
 * Signed route-knowledge claim stored under the publisher's node id.
 */
@Entity
@Table(name = "network_route_knowledge_claim",
        indexes = {
                @Index(name = "idx_network_route_claim_wire", columnList = "claim_id", unique = true),
                @Index(name = "idx_network_route_claim_publisher", columnList = "publisher_node_id, created_at")
        })
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RouteKnowledgeClaim {

    // The surrogate UUID key is stored as 36-character text rather than as binary.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // Because of the unique index on this column, the database rejects a second row with an equal
    // non-null claimId.
    @Column(name = "claim_id", length = 128)
    private String claimId;

    // Together with created_at, this column forms the composite index used to list a publisher's
    // claims in time order.
    @Column(name = "publisher_node_id", length = 64)
    private String publisherNodeId;

    @Column(name = "network_scope", length = 128)
    private String networkScope;

    @Column(name = "epoch")
    private Long epoch;

    @Column(name = "observed_until")
    private Date observedUntil;

    @Column(name = "snapshot_id", length = 128)
    private String snapshotId;

    @Column(name = "summary_hash", length = 64)
    private String summaryHash;

    // This differs from receivedAt, and createdAt is the field the repository sorts on.
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "signature", length = 1024)
    private String signature;

    @Column(name = "received_at")
    private Date receivedAt;
}
