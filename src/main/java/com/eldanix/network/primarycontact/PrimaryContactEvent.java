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
 * Local lifecycle log for Primary Contact messages and calls: a row records that something
 * happened to a message, together with the remote node involved.
 *
 * {@code actor} holds, for example, {@code admin:<login>} for actions taken by this node's
 * administrators (see {@link com.eldanix.network.NetworkAdminGuard#subject}).
 */
@Entity
@Table(name = "network_primary_contact_event", indexes = {
        @Index(name = "idx_network_pce_at", columnList = "created_at"),
        @Index(name = "idx_network_pce_remote", columnList = "remote_node_id, created_at")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PrimaryContactEvent {

    // The event column is a plain String rather than this enum, so stored rows keep whatever text
    // was written; renaming a constant does not rewrite them.
    public enum Event {
        MESSAGE_SENT, MESSAGE_RECEIVED, MESSAGE_REFUSED,
        MESSAGE_SEEN, MESSAGE_CLOSED,
        CALL_PLACED, CALL_RECEIVED, CALL_MISSED,
        DELIVERY_FAILED, SENDER_BLOCKED, MESSAGE_EXPIRED
    }

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "event", length = 64)
    private String event;

    @Column(name = "actor", length = 255)
    private String actor;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)")
    private UUID messageId;

    @Column(name = "contact_label", length = 64)
    private String contactLabel;

    // Together with created_at, this column backs the idx_network_pce_remote lookup of one node's
    // history, newest first.
    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    @Column(name = "remote_node_name", length = 255)
    private String remoteNodeName;

    // TEXT is unbounded here, unlike the other text columns, which are capped at 64 or 255.
    @Column(name = "details", columnDefinition = "TEXT")
    private String details;

    @Column(name = "created_at")
    private Date createdAt;
}
