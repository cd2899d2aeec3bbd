/*
 * JPA entity storing a local copy of a share received from another node: preview fields, the
 * source node's card JSON and signature, and lifecycle timestamps. Lombok generates accessors,
 * equals/hashCode, both constructors and a builder. The unique index on snapshot_id allows at most
 * one mirror per snapshot, while share_token is indexed without uniqueness.
 */
package com.eldanix.network.share;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Mirror of a share received from another node.
 * 
 * Holds preview data and the source node's card and signature.
 */
@Entity
@Table(name = "network_share_mirror", indexes = {
        @Index(name = "idx_network_mirror_snapshot", columnList = "snapshot_id", unique = true),
        @Index(name = "idx_network_mirror_token", columnList = "share_token"),
        @Index(name = "idx_network_mirror_source", columnList = "source_node_id, received_at")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ShareMirror {

    // Stored as 36-character text rather than binary. With no generator declared, the id must be
    // set, for example through the builder, before the entity is persisted.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private java.util.UUID id;

    // The unique index means inserting a second mirror with an already stored snapshot id fails at
    // the database.
    @Column(name = "snapshot_id", length = 64)
    private String snapshotId;

    /** The ID of the node the share came from. */
    @Column(name = "source_node_id", length = 64)
    private String sourceNodeId;

    @Column(name = "source_node_name", length = 255)
    private String sourceNodeName;

    /** The type of the shared source entity. */
    @Column(name = "source_entity_type", length = 32)
    private String sourceEntityType;

    @Column(length = 512)
    private String title;

    @Column(columnDefinition = "TEXT")
    private String excerpt;

    @Column(name = "preview_data", columnDefinition = "TEXT")
    private String previewData;

    @Column(name = "content_ref", length = 512)
    private String contentRef;

    /** The share token string the mirror can be looked up by. */
    @Column(name = "share_token", length = 64)
    private String shareToken;

    @Column(name = "visibility", length = 32)
    private String visibility;

    @Column(length = 32)
    private String classification;

    @Column(name = "source_card_json", columnDefinition = "TEXT")
    private String sourceCardJson;

    // The column holds at most 1024 characters, so longer signatures do not fit.
    @Column(name = "source_card_signature", length = 1024)
    private String sourceCardSignature;

    @Column(length = 32)
    private String verification;

    @Column(name = "expires_at")
    private java.util.Date expiresAt;

    @Column(name = "revoked_at")
    private java.util.Date revokedAt;

    // Leads the ordering of the repository's newest-first listing, and follows source_node_id in
    // the composite index.
    @Column(name = "received_at")
    private java.util.Date receivedAt;

    @Column(name = "last_refresh_at")
    private java.util.Date lastRefreshAt;

    @Column(name = "created_at")
    private java.util.Date createdAt;

    @Column(name = "updated_at")
    private java.util.Date updatedAt;
}
