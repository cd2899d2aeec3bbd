package com.eldanix.network.helper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A node's consent to use a helper host (mailbox, rendezvous, relay): one row per node and host.
 * Only an APPROVED binding lets a route go through the host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_node_helper_binding", indexes = {
        @Index(name = "idx_network_helper_binding_node", columnList = "node_id, status"),
        @Index(name = "idx_network_helper_binding_pair", columnList = "node_id, helper_host_id", unique = true)})
public class NodeHelperBinding {

    public enum Status {
        APPROVED, PENDING, REVOKED;

        /** Trimmed, case-insensitive; null or unknown text yields the fallback. */
        public static Status parse(String raw, Status fallback) {
            if (raw == null) return fallback;
            try {
                return Status.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "helper_host_id", columnDefinition = "CHAR(36)")
    private UUID helperHostId;

    /** {@link Status} name. */
    @Column(name = "status", length = 16)
    private String status;

    @Column(name = "approved_by", length = 255)
    private String approvedBy;

    @Column(name = "note", length = 1000)
    private String note;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
