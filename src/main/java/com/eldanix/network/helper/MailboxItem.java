/*
 * Stores each deposited envelope as a row keyed by a UUID, with a unique index on the envelope id
 * and composite indexes on recipient plus status and on status plus expiry time. Status is kept as
 * plain text, so code that reads it back turns it into an enum through Status.parse, which never
 * throws.
 */
package com.eldanix.network.helper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One stored envelope inside the helper node mailbox, as a JPA entity row.
 * The sealed envelope blob is kept as opaque text; the row's status is the
 * name of a {@link Status} value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "network_mailbox_item",
        indexes = {
                @Index(name = "idx_network_mbx_item_env", columnList = "envelope_id", unique = true),
                @Index(name = "idx_network_mbx_item_recipient", columnList = "recipient_node_id, status"),
                @Index(name = "idx_network_mbx_item_expiry", columnList = "status, expires_at")
        })
public class MailboxItem {

    public enum Status {
        PARKED, PULLED, EXPIRED;

        /**
         * Trims and upper-cases in the root locale, so " pulled " becomes PULLED; a null or
         * unknown name returns the given fallback.
         */
        public static Status parse(String raw, Status fallback) {
            if (raw == null) {
                return fallback;
            }
            try {
                return Status.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    // Stored as a 36-character text column, the UUID's canonical string form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // The unique index on this column allows at most one row per envelope id, so a second insert
    // with the same id fails.
    @Column(name = "envelope_id", length = 128)
    private String envelopeId;

    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "mailbox_binding_id", columnDefinition = "CHAR(36)")
    private UUID mailboxBindingId;

    @Column(name = "content_type", length = 128)
    private String contentType;

    @Column(name = "sealed_envelope_blob", columnDefinition = "TEXT")
    private String sealedEnvelopeBlob;

    @Column(name = "size_bytes")
    private Long sizeBytes;

    // Holds an enum name such as PARKED rather than an enum column.
    @Column(name = "status", length = 16)
    private String status;

    @Column(name = "deposited_at")
    private Date depositedAt;

    @Column(name = "pulled_at")
    private Date pulledAt;

    // Indexed together with status for expiry scans.
    @Column(name = "expires_at")
    private Date expiresAt;

}
