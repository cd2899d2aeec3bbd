package com.eldanix.network.contact;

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
 * One line in the address book's journal: what was done, by whom, about whom, when.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_address_book_event", indexes = {
        @Index(name = "idx_network_address_book_at", columnList = "created_at"),
        @Index(name = "idx_network_address_book_remote", columnList = "remote_node_id, created_at")
})
public class AddressBookEvent {

    /**
     * The vocabulary of the journal. Stored in the {@code event} column by name as a
     * string, not as an ordinal.
     */
    public enum Event {
        /**
         * Constants are stored by name, so reordering them is harmless. Renaming one leaves older
         * rows holding a name that no longer matches.
         */
        CONTACT_ADDED,
        CONTACT_RESTORED,
        CONTACT_UPDATED,
        CONTACT_DELETED,
        CARD_REFRESHED,
        CARD_REFRESH_FAILED,
        PROVENANCE_MERGED,
        REQUEST_SENT,
        REQUEST_RECEIVED,
        REQUEST_REFUSED,
        REQUEST_ACCEPTED,
        REQUEST_DECLINED,
        REQUEST_EXPIRED,
        DECISION_RECEIVED,
        DELIVERY_FAILED,
        CONTACT_BLOCKED,
        CONTACT_UNBLOCKED
    }

    // Stored as the 36-character text form of the UUID.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "event", length = 64)
    private String event;

    /** Who performed the action. */
    @Column(name = "actor", length = 255)
    private String actor;

    /** May no longer resolve to a friend if the friend was since deleted. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "contact_id", columnDefinition = "CHAR(36)")
    private UUID contactId;

    // The (remote_node_id, created_at) index serves the per-node read, newest first. The
    // created_at index serves the whole journal.
    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    /**
     * The node's name at the moment of the event, kept so the entry still reads true after
     * the friend is deleted.
     */
    @Column(name = "remote_node_name", length = 255)
    private String remoteNodeName;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "request_id", columnDefinition = "CHAR(36)")
    private UUID requestId;

    /** Optional extra facts as JSON. */
    @Column(name = "details", columnDefinition = "TEXT")
    private String details;

    // Set when the entry is built, not when it is saved.
    @Column(name = "created_at")
    private Date createdAt;
}
