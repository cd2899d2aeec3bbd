/*
 * JPA entity storing one row per applied relocation notice: the signed fields plus signature,
 * receipt and application times, and a text status. The unique index on notice_id keeps one notice
 * id from being stored twice, and the node_id, applied_at index serves the per-node newest-first
 * lookup in RelocationNoticeRepository.
 */
package com.eldanix.network.notice;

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
 * 已应用的迁移通告。{@code oldKeyId}/{@code newKeyId} 记录本次通告里旧钥/新钥 id。
 */
@Entity
@Table(name = "network_node_relocation_notice",
        indexes = {
                @Index(name = "idx_network_relocation_notice_wire", columnList = "notice_id", unique = true),
                @Index(name = "idx_network_relocation_notice_node", columnList = "node_id, applied_at")
        })
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelocationNotice {

    // The status column is a plain String, so repository queries must pass the constant's exact
    // text, "APPLIED".
    public enum Status { APPLIED }

    // Row key, separate from the wire noticeId; both UUIDs are kept as 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    // Uniqueness is declared both on the column and by idx_network_relocation_notice_wire.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "notice_id", columnDefinition = "CHAR(36)", unique = true)
    private UUID noticeId;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "old_endpoint_snapshot", columnDefinition = "TEXT")
    private String oldEndpointSnapshot;

    @Column(name = "new_endpoint_hints", columnDefinition = "TEXT")
    private String newEndpointHints;

    @Column(name = "old_key_id", length = 64)
    private String oldKeyId;

    @Column(name = "new_key_id", length = 64)
    private String newKeyId;

    @Column(name = "issued_at")
    private Date issuedAt;

    @Column(name = "valid_until")
    private Date validUntil;

    @Column(length = 500)
    private String reason;

    @Column(name = "signature", length = 1024)
    private String signature;

    @Column(name = "received_at")
    private Date receivedAt;

    @Column(name = "applied_at")
    private Date appliedAt;

    @Column(length = 32)
    private String status;
}
