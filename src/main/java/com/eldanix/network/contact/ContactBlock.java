/*
 * Persists a block placed on a remote node, optionally tied to a contact id, together with who
 * placed it and why and when. A row whose releasedAt is null counts as an active block. The
 * release fields record who lifted it and why.
 */
package com.eldanix.network.contact;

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
 * The composite index matches the repository lookup of a node's unreleased block, which filters on
 * remote_node_id and on a null released_at.
 */
@Entity
@Table(name = "network_contact_block", indexes = {
    @Index(name = "idx_network_contact_block_remote", columnList = "remote_node_id, released_at")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ContactBlock {

    // No generator is declared, so the UUID must be assigned before saving; it is stored as
    // 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "contact_id", columnDefinition = "CHAR(36)")
    private UUID contactId;

    @Column(name = "reason", length = 1000)
    private String reason;

    @Column(name = "blocked_by", length = 255)
    private String blockedBy;

    @Column(name = "created_at")
    private Date createdAt;

    // Null means the block is still in force; findFirstByRemoteNodeIdAndReleasedAtIsNull relies on
    // this.
    @Column(name = "released_at")
    private Date releasedAt;

    @Column(name = "released_by", length = 255)
    private String releasedBy;

    @Column(name = "release_reason", length = 1000)
    private String releaseReason;
}
