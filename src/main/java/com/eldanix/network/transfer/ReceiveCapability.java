package com.eldanix.network.transfer;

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

// State of one receive code. The raw layers_rc_ code is never stored, only its
// sha-256 and a short display fingerprint. A code may be claimed up to maxUses
// times while ACTIVE, until expiresAt.
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_receive_capability",
        indexes = {@Index(name = "idx_network_receive_code", columnList = "code_hash", unique = true)})
public class ReceiveCapability {

    // Status is persisted as its name in a plain string column. The claim query compares against
    // 'ACTIVE' and writes 'USED' literally, so renaming a constant breaks that query.
    public enum Status { ACTIVE, USED, EXPIRED, REVOKED }

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** sha-256 of the layers_rc_ code — the raw code is never persisted. */
    @Column(name = "code_hash", length = 128)
    private String codeHash;

    /** First 12 hex chars of the code hash. */
    @Column(name = "code_fingerprint", length = 32)
    private String codeFingerprint;

    /** The remote recipient this code was minted for. */
    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    /** The content types this code allows, as one string. */
    @Column(name = "allowed_content_types", length = 255)
    private String allowedContentTypes;

    // This is the claim budget. A claim succeeds only while usedCount is below this value.
    @Column(name = "max_uses")
    private Integer maxUses;

    // If this or maxUses is null, the SQL comparison in the claim query is not true, so no use can
    // ever be claimed.
    @Column(name = "used_count")
    private Integer usedCount;

    @Column(name = "status", length = 16)
    private String status;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "expires_at")
    private Date expiresAt;
}
