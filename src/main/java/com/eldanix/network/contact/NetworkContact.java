/*
 * JPA entity for the network_contact table, with Lombok generating accessors, equals/hashCode, a
 * builder and both constructors. Each row pairs copied fields from a remote actor's presence card
 * with local refresh bookkeeping, audit fields and a soft-delete timestamp. Index definitions make
 * remote_node_id unique across the table and speed lookups by updated_at.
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
import org.hibernate.type.SqlTypes;

/**
 * A local contact derived from a remote presence card.
 *
 * <p>The contact keeps snapshots of the remote actor's card together with
 * local refresh bookkeeping and soft-delete state.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_contact", indexes = {
        @Index(name = "idx_network_contact_remote", columnList = "remote_node_id", unique = true),
        @Index(name = "idx_network_contact_updated", columnList = "updated_at")})
public class NetworkContact {

    // Has no generation strategy, so callers must assign the UUID before persisting. It is stored
    // as its 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    // The unique index covers every row, including soft-deleted ones. So a remote node can have at
    // most one contact row.
    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    @Column(name = "display_name_snapshot", length = 255)
    private String displayNameSnapshot;

    @Column(name = "handle_snapshot", length = 128)
    private String handleSnapshot;

    @Column(name = "actor_kind", length = 32)
    private String actorKind;

    // Holds the raw card as unbounded TEXT, unlike the length-capped snapshot columns.
    @Column(name = "presence_card_json", columnDefinition = "TEXT")
    private String presenceCardJson;

    /**
     * Signature supplied with the last imported presence card.
     */
    @Column(name = "presence_card_signature", length = 1024)
    private String presenceCardSignature;

    @Column(name = "endpoint_snapshot", length = 512)
    private String endpointSnapshot;

    @Column(name = "key_fingerprint", length = 64)
    private String keyFingerprint;

    @Column(name = "note", length = 1000)
    private String note;

    @Column(name = "last_card_refresh_at")
    private Date lastCardRefreshAt;

    @Column(name = "last_refresh_error", length = 500)
    private String lastRefreshError;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Soft-delete marker kept on the row rather than removing it, which leaves its remote_node_id
    // reserved.
    @Column(name = "deleted_at")
    private Date deletedAt;
}
