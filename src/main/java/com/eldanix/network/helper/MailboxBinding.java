/*
 * JPA entity for a mailbox binding, one row per pairing of a node id with the helper host that
 * runs its mailbox and the address published for deposits, stored in table
 * network_mailbox_binding. Lombok generates the accessors, builder and both constructors. The
 * status is stored as a plain string and is turned into the nested enum through Status.parse. The
 * three indexes serve lookups by node and status, by helper host, and by mailbox address.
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
 * Mailbox binding: a helper host parks envelopes for a
 * {@link com.eldanix.network.NodeCard NodeCard}-identified node.
 */
@Entity
@Table(name = "network_mailbox_binding", indexes = {
        @Index(name = "idx_network_mbx_binding_node", columnList = "node_id, status"),
        @Index(name = "idx_network_mbx_binding_host", columnList = "helper_host_id"),
        @Index(name = "idx_network_mbx_binding_addr", columnList = "mailbox_address")})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailboxBinding {

    public enum Status {
        ACTIVE, PAUSED, REVOKED, EXPIRED;

        /**
         * Trims and upper-cases with Locale.ROOT, so " paused " becomes PAUSED whatever the
         * default locale is. A null or unknown value such as "DELETED" returns the fallback
         * instead of throwing.
         */
        public static Status parse(String raw, Status fallback) {
            if (raw == null) return fallback;
            try {
                return Status.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    // There is no @GeneratedValue, so the caller must assign the UUID before saving. It is stored
    // in its 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "binding_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID bindingId;

    /** Node id this mailbox serves. */
    @Column(name = "node_id", length = 64)
    private String nodeId;

    /** The helper host that runs the mailbox. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "helper_host_id", columnDefinition = "CHAR(36)")
    private UUID helperHostId;

    /** Address published for deposits. */
    @Column(name = "mailbox_address", length = 255)
    private String mailboxAddress;

    @Column(name = "allowed_senders_policy", length = 32)
    private String allowedSendersPolicy;

    @Column(name = "allowed_content_types", length = 512)
    private String allowedContentTypes;

    @Column(name = "ttl_policy", length = 64)
    private String ttlPolicy;

    // Holds the raw status text rather than the enum. The repository's status filters compare
    // against this stored string.
    @Column(name = "status", length = 16)
    private String status;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
