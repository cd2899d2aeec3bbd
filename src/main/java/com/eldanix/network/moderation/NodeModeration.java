package com.eldanix.network.moderation;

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
 * The owner's verdict on a single remote node — a row per
 * {@code node_id}. Status and verification are independent:
 * a node can be verified and suspended at the same time.
 */
@Entity
@Table(name = "network_node_moderation",
        indexes = {
                @Index(name = "idx_network_moderation_node", columnList = "node_id", unique = true),
                @Index(name = "idx_network_moderation_status", columnList = "status")
        })
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodeModeration {

    // The UUID is stored as its 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    // The unique index allows one row per node. The service trims ids before lookup, so padded ids
    // reach the same row.
    @Column(name = "node_id", length = 64)
    private String nodeId;

    /** Display name supplied with the first action or a later verify. */
    @Column(name = "node_name", length = 255)
    private String nodeName;

    /**
     * {@code ACTIVE}, {@code SUSPENDED}, or {@code BLOCKED}; the
     * service layer carries the enum.
     */
    @Column(name = "status", length = 16)
    private String status;

    /** Whether the owner has vouched for this node — independent of status. */
    @Column(name = "verified")
    private Boolean verified;

    // Set on verify and cleared to null on withdrawal.
    @Column(name = "verified_at")
    private Date verifiedAt;

    /** Actor who last set or withdrew {@link #verified}. */
    @Column(name = "verified_by", length = 255)
    private String verifiedBy;

    /** Free-form reason given with the last status change. */
    @Column(name = "reason", length = 1000)
    private String reason;

    // Set on every status change, including restore.
    @Column(name = "moderated_at")
    private Date moderatedAt;

    /** Actor who last changed status. */
    @Column(name = "moderated_by", length = 255)
    private String moderatedBy;

    // Written only when the row is first built in the service.
    @Column(name = "created_at")
    private Date createdAt;

    // Touched by every verify, unverify and status change. Both listings sort on it, newest first.
    @Column(name = "updated_at")
    private Date updatedAt;
}
