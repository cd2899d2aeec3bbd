/*
 * JPA entity storing one contact request between network nodes, in either direction, with its
 * content, signatures, decision state and delivery-retry bookkeeping. Direction, status and
 * delivery status are plain string columns, not enum columns, and state() turns the stored status
 * back into a Status through its lenient parse. The indexes support lookup by wire id (unique), a
 * recipient's inbox by status and creation time, redelivery scans by direction, delivery status
 * and next attempt time, and a sender's requests by status.
 */
package com.eldanix.network.confirmation;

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

@Entity
@Table(name = "network_contact_request", indexes = {
        @Index(name = "idx_network_contact_request_wire", columnList = "request_id", unique = true),
        @Index(name = "idx_network_contact_request_inbox", columnList = "recipient_node_id, status, created_at"),
        @Index(name = "idx_network_contact_request_redelivery", columnList = "direction, delivery_status, next_delivery_at"),
        @Index(name = "idx_network_contact_request_sender", columnList = "sender_node_id, status")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContactRequest {

    public enum Direction {
        OUTBOUND, INBOUND
    }

    public enum Status {
        NEW, DELIVERED, ACCEPTED, DECLINED, BLOCKED, EXPIRED;

        /**
         * True only for NEW and DELIVERED; ACCEPTED, DECLINED, BLOCKED and EXPIRED all return
         * false.
         */
        public boolean open() {
            return this == NEW || this == DELIVERED;
        }

        /** Unknown or blank values fall back to NEW. */
        public static Status parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return NEW;
            }
            // The input is trimmed and upper-cased before matching, so " accepted " parses to
            // ACCEPTED. An unmatched name such as "PENDING" makes valueOf throw, and the catch
            // turns that into NEW.
            try {
                return Status.valueOf(raw.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                return NEW;
            }
        }
    }

    // Kept apart from Status: it tracks whether the request itself reached the other node, not the
    // recipient's decision.
    public enum DeliveryStatus {
        NEW, DELIVERED, FAILED
    }

    // The key is stored as 36-character text rather than a binary UUID, as are request_id and
    // contact_id.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** Wire id of the request. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "request_id", columnDefinition = "CHAR(36)")
    private UUID requestId;

    /** OUTBOUND or INBOUND. */
    @Column(name = "direction", length = 8)
    private String direction;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "contact_id", columnDefinition = "CHAR(36)")
    private UUID contactId;

    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    /** Human note, max 1000 characters. */
    @Column(name = "message", length = 1000)
    private String message;

    /** Full sender card JSON. */
    @Column(name = "sender_card_json", columnDefinition = "TEXT")
    private String senderCardJson;

    @Column(name = "sender_card_signature", length = 1024)
    private String senderCardSignature;

    /** Sender presence JSON. */
    @Column(name = "sender_presence_json", columnDefinition = "TEXT")
    private String senderPresenceJson;

    @Column(name = "request_signature", length = 1024)
    private String requestSignature;

    // Holds a Status name as free text; reading it through state() applies the NEW fallback.
    @Column(name = "status", length = 16)
    private String status;

    @Column(name = "delivery_status", length = 16)
    private String deliveryStatus;

    // Boxed Integer, so it can be null on a row where it was never set.
    @Column(name = "delivery_attempts")
    private Integer deliveryAttempts;

    @Column(name = "last_delivery_at")
    private Date lastDeliveryAt;

    @Column(name = "last_delivery_error", length = 500)
    private String lastDeliveryError;

    @Column(name = "next_delivery_at")
    private Date nextDeliveryAt;

    @Column(name = "decided_at")
    private Date decidedAt;

    @Column(name = "decided_by", length = 255)
    private String decidedBy;

    @Column(name = "decision_delivered_at")
    private Date decisionDeliveredAt;

    @Column(name = "issued_at")
    private Date issuedAt;

    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Parses on every call, so a null, blank or unknown stored value reads as NEW while the field
    // keeps its raw text.
    public Status state() {
        return Status.parse(status);
    }
}
