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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The transfer audit ledger entry — the network side of envelope life: sent / received / accepted / rejected /
 * delivery-failed / blob-stored / sender-blocked.
 */
@Entity
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "network_transfer_event",
        indexes = {
                @Index(name = "idx_network_tre_at", columnList = "created_at"),
                @Index(name = "idx_network_tre_remote", columnList = "remote_node_id, created_at")})
public class TransferEvent {

    // The UUID is stored as its 36-character text form, not as binary.
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** Which transfer milestone — {@code ENVELOPE_SENT}, {@code ACCEPTED}, {@code DELIVERY_FAILED}, … */
    @Column(name = "event", length = 64)
    private String event;

    /** Who caused it. */
    @Column(name = "actor", length = 255)
    private String actor;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "envelope_id", columnDefinition = "CHAR(36)")
    private UUID envelopeId;

    // Values longer than 16 characters do not fit this column.
    @Column(name = "content_type", length = 16)
    private String contentType;

    /** The other node's id. */
    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    @Column(name = "remote_node_name", length = 255)
    private String remoteNodeName;

    @Column(name = "details", columnDefinition = "TEXT")
    private String details;

    // This column is indexed alone and after remote_node_id, for newest-first listings overall and
    // per peer.
    @Column(name = "created_at")
    private Date createdAt;

    /** Recorded transfer milestones. */
    public enum Event {
        ENVELOPE_SENT,
        ENVELOPE_RECEIVED,      // an envelope arrived at the inbound endpoint
        ENVELOPE_REFUSED,       // an inbound envelope was refused
        ACCEPTED,               // the receiver accepted it
        REJECTED,               // the receiver rejected it
        RECEIPT_RECEIVED,       // a signed decision receipt came back to the sender
        DELIVERY_FAILED,        // could not deliver to the peer
        BLOB_STORED,            // a large payload was stored
        /**
         * TTL is the time left before expiresAt, the time limit in the signed envelope.
         */
        EXPIRED,                // TTL ran out before resolution
        SENDER_BLOCKED          // rejected because the sender was blocked
    }
}
