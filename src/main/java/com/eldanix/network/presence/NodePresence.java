/*
 * Maps each row of network_public_presence_card to one node's public profile: the node it belongs
 * to, display and contact fields, a visibility override with its change record, lifecycle status,
 * classification fields and audit stamps. Lombok generates accessors, equality, the builder and
 * both constructors; JPA needs the no-argument one to load rows.
 */
package com.eldanix.network.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "network_public_presence_card")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodePresence {

    /**
     * The UUID is stored as its 36-character text form, because of the CHAR type code and column
     * definition. No generation strategy is declared, so the id must be set before the entity is
     * saved.
     */
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @Column(name = "handle", length = 128)
    private String handle;

    @Column(name = "actor_kind", length = 32)
    private String actorKind;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "website", length = 512)
    private String website;

    @Column(name = "logo_ref", length = 512)
    private String logoRef;

    /**
     * Free text of at most 32 characters; the next three columns record when, by whom and why
     * visibility changed.
     */
    @Column(name = "visibility_override", length = 32)
    private String visibilityOverride;

    @Column(name = "visibility_changed_at")
    private Date visibilityChangedAt;

    @Column(name = "visibility_changed_by", length = 255)
    private String visibilityChangedBy;

    @Column(name = "visibility_reason", length = 1000)
    private String visibilityReason;

    @Column(name = "lifecycle_status", length = 32)
    private String lifecycleStatus;

    @Column(name = "category", length = 128)
    private String category;

    @Column(name = "tags", length = 512)
    private String tags;

    @Column(name = "region", length = 64)
    private String region;

    @Column(name = "language", length = 32)
    private String language;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;
}
