/*
 * Maps each row of the network_contact_provenance table to one record of where a contact was
 * observed, with Lombok generating the accessors, the builder and both constructors. A unique
 * index on contact, source and source node allows at most one record per combination, and the
 * contact index serves per-contact listings. The source is stored as free text, and the nested
 * Source enum turns such text back into a known channel.
 */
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

/**
 * Tracks WHERE and HOW a network contact was discovered by this node.
 * Multiple provenance records can exist per contact from different
 * discovery channels or external node observations.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_contact_provenance",
       indexes = {
           @Index(name = "idx_network_provenance_dedup",
                  columnList = "contact_id, source, source_node_id", unique = true),
           @Index(name = "idx_network_provenance_contact", columnList = "contact_id")
       })
public class ContactProvenance {

    public enum Source {
        NETWORK_LISTING,
        DIRECTORY_SEARCH,
        EXACT_ADDRESS,
        MANUAL_ENTRY,
        LOCAL_CACHE,
        REFERRAL,
        PRIMARY_CONTACT,
        INBOUND_REQUEST;

        /**
         * Trims and upper-cases before the case-sensitive valueOf, so " referral " yields
         * REFERRAL; null, blank or unrecognised text returns the fallback, which may itself be
         * null.
         */
        public static Source parse(String raw, Source fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            try {
                return Source.valueOf(raw.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    // No generator is declared, so the id must be set before saving; it is stored as 36-character
    // text.
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "contact_id", columnDefinition = "CHAR(36)")
    private UUID contactId;

    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    // Plain text rather than the enum, so values outside Source can be stored; Source.parse maps
    // them back.
    @Column(name = "source", length = 32)
    private String source;

    @Column(name = "source_node_id", length = 64)
    private String sourceNodeId;

    @Column(name = "source_label", length = 255)
    private String sourceLabel;

    @Column(name = "details", columnDefinition = "TEXT")
    private String details;

    // firstSeenAt is the sort key the repository uses to list provenance in discovery order.
    @Column(name = "first_seen_at")
    private Date firstSeenAt;

    @Column(name = "last_seen_at")
    private Date lastSeenAt;

    @Column(name = "created_at")
    private Date createdAt;
}
