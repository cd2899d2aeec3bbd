package com.eldanix.network.share;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A published snapshot: a self-contained preview of something a node has shared.
 *
 * <p>Stores denormalized display data ({@code title}, {@code excerpt},
 * {@code previewData}) plus a {@code contentRef} pointing back at the owning
 * node.
 *
 * <p>Revocation is recorded as a timestamp together with who revoked it.
 */
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_published_snapshot", indexes = {
        @Index(name = "idx_network_share_token", columnList = "share_token", unique = true),
        @Index(name = "idx_network_share_visibility", columnList = "visibility, revoked_at"),
        @Index(name = "idx_network_share_created", columnList = "created_at")})
public class PublishedSnapshot {

    // No generator is declared, so the id must be assigned before persisting. It is stored as its
    // 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "source_node_id", length = 64)
    private String sourceNodeId;

    /** What kind of thing this snapshot represents. */
    @Column(name = "source_entity_type", length = 32)
    private String sourceEntityType;

    @Column(name = "source_entity_id", length = 128)
    private String sourceEntityId;

    /** Denormalized display title. */
    @Column(name = "title", length = 512)
    private String title;

    /** Denormalized excerpt for preview cards. */
    @Column(name = "excerpt", columnDefinition = "TEXT")
    private String excerpt;

    /** Free-form preview payload. */
    @Column(name = "preview_data", columnDefinition = "TEXT")
    private String previewData;

    /** Pointer back to the origin node. */
    @Column(name = "content_ref", length = 512)
    private String contentRef;

    // The unique index means saving a second snapshot with the same token fails, and
    // findByShareToken returns at most one row.
    @Column(name = "share_token", length = 64)
    private String shareToken;

    // Indexed together with revoked_at to serve lookups of active snapshots by visibility.
    @Column(name = "visibility", length = 32)
    private String visibility;

    @Column(name = "classification", length = 32)
    private String classification;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    // Not filled in automatically. It is indexed for newest-first listing.
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // No repository query checks this, so expired rows are still returned.
    @Column(name = "expires_at")
    private Date expiresAt;

    // Null means still active. The visibility query skips any row where this is set.
    @Column(name = "revoked_at")
    private Date revokedAt;

    @Column(name = "revoked_by", length = 255)
    private String revokedBy;
}
