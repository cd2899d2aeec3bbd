package com.eldanix.network.primarycontact;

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
 * Mensaje de contacto principal (Network Card) en handoff federado.
 *
 * <p>Guarda el mensaje original firmado por el remitente y acumula su estado
 * local de recepcion. El payload del mensaje tambien vive en salida: si la
 * entrega falla, se reintenta.</p>
 */
@Entity
@Table(name = "network_primary_contact_message", indexes = {
    @Index(name = "idx_network_pcm_wire", columnList = "message_id", unique = true),
    @Index(name = "idx_network_pcm_inbox", columnList = "direction, status, created_at"),
    @Index(name = "idx_network_pcm_redelivery", columnList = "direction, delivery_status, next_delivery_at"),
    @Index(name = "idx_network_pcm_sender", columnList = "sender_node_id, created_at")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimaryContactMessage {

    public enum Direction { OUTBOUND, INBOUND }

    public enum Kind {
        MESSAGE,
        CALL;

        /**
         * Returns fallback for null, blank or unknown text. Input is trimmed and uppercased first,
         * so " call " parses as CALL.
         */
        public static Kind parse(String raw, Kind fallback) {
            if (raw == null || raw.isBlank()) return fallback;
            try {
                return Kind.valueOf(raw.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    // Stored by name in the status column, so renaming a constant leaves existing rows unreadable
    // by valueOf.
    public enum Status {
        NEW,
        SEEN,
        CLOSED,
        MISSED,
        DELIVERED,
        FAILED,
        EXPIRED
    }

    // Tracks transport separately from status. The redelivery index selects rows by direction,
    // delivery status and next delivery time.
    public enum DeliveryStatus {
        NEW,
        DELIVERED,
        FAILED
    }

    // Local key. The signed message's global id lives in messageId, whose unique index rejects
    // storing the same message twice.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** ID global del mensaje firmado por la instancia emisora. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)")
    private UUID messageId;

    // Holds a Direction name. Length 8 exactly fits "OUTBOUND", so a longer constant would not
    // fit.
    @Column(name = "direction", length = 8)
    private String direction;

    // Holds a Kind name. The longest, "MESSAGE", uses 7 of the 8 characters.
    @Column(name = "kind", length = 8)
    private String kind;

    @Column(name = "contact_label", length = 64)
    private String contactLabel;

    /** ID de la PrimaryContact local que originó el outbound. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "primary_contact_id", columnDefinition = "CHAR(36)")
    private UUID primaryContactId;

    /**
     * node_id del remitente (para outbound, la propia instancia).
     */
    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    /**
     * node_id del destinatario.
     */
    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    @Column(name = "body", columnDefinition = "TEXT")
    private String body;

    @Column(name = "call_url", length = 512)
    private String callUrl;

    /** Card real del remitente capturada al firmar el mensaje. */
    @Column(name = "sender_card_json", columnDefinition = "TEXT")
    private String senderCardJson;

    @Column(name = "sender_card_signature", length = 1024)
    private String senderCardSignature;

    /** Snapshot de presencia del remitente al momento de enviar. */
    @Column(name = "sender_presence_json", columnDefinition = "TEXT")
    private String senderPresenceJson;

    @Column(name = "message_signature", length = 1024)
    private String messageSignature;

    // Holds a Status name. 16 characters covers the longest, "DELIVERED".
    @Column(name = "status", length = 16)
    private String status;

    /** Resultado del transporte para outbound. NEW significa entrega aun no probada. */
    @Column(name = "delivery_status", length = 16)
    private String deliveryStatus;

    // Boxed, so a row made by the builder keeps null here unless it is set. Code that increments
    // it must allow for null.
    @Column(name = "delivery_attempts")
    private Integer deliveryAttempts;

    @Column(name = "last_delivery_at")
    private Date lastDeliveryAt;

    @Column(name = "last_delivery_error", length = 500)
    private String lastDeliveryError;

    @Column(name = "next_delivery_at")
    private Date nextDeliveryAt;

    @Column(name = "seen_at")
    private Date seenAt;

    @Column(name = "seen_by", length = 255)
    private String seenBy;

    @Column(name = "closed_at")
    private Date closedAt;

    @Column(name = "closed_by", length = 255)
    private String closedBy;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "issued_at")
    private Date issuedAt;

    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
