/*
 * JPA entity that stores one row per tombstone notice received for a network node. Each row holds
 * the notice's own id, the node it concerns, a final presence card snapshot, the reason and
 * signature text, its issue and effective times, optional replacement node details, and local
 * receive, apply and replacement-acceptance timestamps. Lombok generates the accessors, builder
 * and both constructors.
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

/**
 * The unique index on notice_id keeps the same notice from being stored twice, and the (node_id,
 * applied_at) index serves lookups of a node's most recently applied notice.
 */
@Entity
@Table(name = "network_node_tombstone_notice", indexes = {
        @Index(name = "idx_network_tombstone_notice_wire", columnList = "notice_id", unique = true),
        @Index(name = "idx_network_tombstone_notice_node", columnList = "node_id, applied_at")})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TombstoneNotice {

    // The status field is a plain String column, so queries compare against this constant's name
    // text.
    public enum Status {APPLIED}

    // The UUID is written as its 36-character text form into a CHAR column rather than as binary.
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // This is separate from the primary key, and it is unique but nullable.
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "notice_id", columnDefinition = "CHAR(36)", unique = true)
    private UUID noticeId;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "final_presence_card_snapshot", columnDefinition = "TEXT")
    private String finalPresenceCardSnapshot;

    @Column(name = "reason", length = 500)
    private String reason;

    @Column(name = "issued_at")
    private Date issuedAt;

    @Column(name = "effective_at")
    private Date effectiveAt;

    @Column(name = "replacement_node_id", length = 64)
    private String replacementNodeId;

    @Column(name = "replacement_hints", columnDefinition = "TEXT")
    private String replacementHints;

    @Column(name = "signature", length = 1024)
    private String signature;

    @Column(name = "received_at")
    private Date receivedAt;

    @Column(name = "applied_at")
    private Date appliedAt;

    @Column(name = "replacement_accepted_at")
    private Date replacementAcceptedAt;

    @Column(name = "replacement_accepted_by", length = 255)
    private String replacementAcceptedBy;

    @Column(name = "status", length = 32)
    private String status;
}
