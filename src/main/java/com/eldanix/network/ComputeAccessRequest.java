/*
 * Persists one compute access request: the requester's identity, key, endpoint and version, a node
 * card JSON with its signature, what was wanted, and the decision outcome. The status is stored as
 * free text in a string column, and statusOrPending turns that text into the Status enum. The two
 * indexes match the queries in ComputeAccessRequestRepository. The status and created_at index
 * serves lists filtered by status and ordered by time. The requester_node_id and status index
 * serves lookups of one node's requests in a given status.
 */
package com.eldanix.network;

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

@Entity
@Table(name = "compute_access_request",
        indexes = {
                @Index(name = "idx_compute_request_status", columnList = "status, created_at"),
                @Index(name = "idx_compute_request_node", columnList = "requester_node_id, status")
        })
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComputeAccessRequest {

    // The column holds the constant's name as text, so a value written with name() reads back
    // through statusOrPending.
    public static enum Status { PENDING, APPROVED, DECLINED }

    // No generator is declared, so the caller must assign the UUID before saving; it is stored as
    // 36 characters of text.
    @Id
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "requester_node_id", length = 64)
    private String requesterNodeId;

    @Column(name = "requester_name", length = 255)
    private String requesterName;

    @Column(name = "requester_key_id", length = 64)
    private String requesterKeyId;

    @Column(name = "requester_public_key", length = 512)
    private String requesterPublicKey;

    @Column(name = "requester_endpoint", length = 512)
    private String requesterEndpoint;

    @Column(name = "requester_version", length = 64)
    private String requesterVersion;

    @Column(name = "node_card_json", columnDefinition = "TEXT")
    private String nodeCardJson;

    @Column(name = "signature", length = 1024)
    private String signature;

    @Column(name = "wanted", length = 255)
    private String wanted;

    /** PENDING | APPROVED | DECLINED */
    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "decided_at")
    private Date decidedAt;

    @Column(name = "decided_by", length = 255)
    private String decidedBy;

    @Column(name = "decision_reason", length = 1000)
    private String decisionReason;

    // Uses the same 36-character text mapping as id, and stays null until something sets it.
    @Column(name = "grant_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    private UUID grantId;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Enum.valueOf is case-sensitive, so a stored "approved" throws and falls back to PENDING,
    // just as null does.
    public Status statusOrPending() {
        if (status == null) return Status.PENDING;
        try {
            return Status.valueOf(status);
        } catch (IllegalArgumentException ex) {
            return Status.PENDING;
        }
    }
}
