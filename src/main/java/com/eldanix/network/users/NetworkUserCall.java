package com.eldanix.network.users;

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
 * One leg of a cross-org user-to-user call, as seen by this org.
 *
 * Both legs of one call share the same {@link #callId}; {@link #direction} tells whether this
 * leg is the caller's ({@link Direction#OUTBOUND}) or the callee's ({@link Direction#INBOUND}).
 */
@Entity
@Table(name = "network_user_call", indexes = {
    @Index(name = "idx_network_user_call_wire", columnList = "call_id", unique = true),
    @Index(name = "idx_network_user_call_owner", columnList = "owner_user_id, direction, created_at"),
    @Index(name = "idx_network_user_call_sweep", columnList = "direction, status, expires_at")
})
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class NetworkUserCall {

    /** Local row identity of this leg. */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** The identity both legs of one cross-org call share. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "call_id", columnDefinition = "CHAR(36)")
    private UUID callId;

    /** {@link Direction}, stored as a string. */
    @Column(name = "direction", length = 8)
    private String direction;

    // First column of the owner index (owner_user_id, direction, created_at), which serves listing
    // one user's legs of one direction ordered by creation time.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    // —— node identity ——
    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    // —— actors ——
    @Column(name = "caller_user_ref", length = 255)
    private String callerUserRef;

    @Column(name = "callee_user_ref", length = 255)
    private String calleeUserRef;

    @Column(name = "caller_display_name", length = 255)
    private String callerDisplayName;

    @Column(name = "remote_org_name", length = 255)
    private String remoteOrgName;

    @Column(name = "peer_display_name", length = 255)
    private String peerDisplayName;

    @Column(name = "call_url", length = 512)
    private String callUrl;

    /** {@link Status}, stored as a string. */
    @Column(name = "status", length = 16)
    private String status;

    // —— signed material ——
    @Column(name = "sender_card_json", columnDefinition = "TEXT")
    private String senderCardJson;

    @Column(name = "sender_card_signature", length = 1024)
    private String senderCardSignature;

    @Column(name = "call_signature", length = 1024)
    private String callSignature;

    // —— delivery trail ——
    @Column(name = "delivery_status", length = 16)
    private String deliveryStatus;

    @Column(name = "last_delivery_error", length = 500)
    private String lastDeliveryError;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "issued_at")
    private Date issuedAt;

    // Last column of the sweep index (direction, status, expires_at), so a lookup with a fixed
    // direction and status can range-scan by expiry.
    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "answered_at")
    private Date answeredAt;

    @Column(name = "closed_at")
    private Date closedAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Stored by name in the 8-character direction column; OUTBOUND uses all 8, so a longer
    // constant name would not fit.
    public enum Direction { OUTBOUND, INBOUND }

    /** Valid values for {@link #status}. */
    public enum Status {
        /**
         * Stored by name in the 16-character status column, so every constant name must stay
         * within 16 characters; CANCELLED, the longest, uses 9.
         */
        NEW,
        DELIVERED,
        RINGING,
        ACCEPTED,
        DECLINED,
        CANCELLED,
        MISSED,
        EXPIRED,
        FAILED
    }
}
