/*
 * JPA entity for table network_node_notice_audit, holding one row per lifecycle event: the action,
 * the actor, the node and notice involved, any successor, a key fingerprint and a reason. The
 * created_at index serves newest-first journal reads, and the (node_id, created_at) index serves
 * per-node history. Lombok generates the accessors, builder and constructors.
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
 * An entry in the lifecycle audit journal, kept apart from the notice ledger.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_node_notice_audit", indexes = {
        @Index(name = "idx_network_notice_audit_created", columnList = "created_at"),
        @Index(name = "idx_network_notice_audit_node", columnList = "node_id, created_at")
})
public class NoticeAuditEvent {

    // There is no generator annotation, so the caller must assign the id before saving; it is
    // stored as 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** {@link Action} name. */
    @Column(name = "action", length = 40)
    private String action;

    @Column(name = "actor", length = 255)
    private String actor;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    // Stored in the same CHAR(36) text form as id; it may be null.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "notice_id", columnDefinition = "CHAR(36)")
    private UUID noticeId;

    @Column(name = "replacement_node_id", length = 64)
    private String replacementNodeId;

    /** Key fingerprint rather than the full key. */
    @Column(name = "key_fingerprint", length = 128)
    private String keyFingerprint;

    @Column(name = "reason", length = 1000)
    private String reason;

    /** Additional details as JSON. */
    @Column(name = "details_json", columnDefinition = "TEXT")
    private String detailsJson;

    // The repository sorts on this column descending to read the journal newest first.
    @Column(name = "created_at")
    private Date createdAt;

    /** What happened. */
    public enum Action {
        /**
         * Each constant's name is what gets written to the action column, whose length is 40.
         */
        RELOCATION_APPLIED,
        TOMBSTONE_APPLIED,
        REPLACEMENT_ACCEPTED,
        NOTICE_REFUSED
    }
}
