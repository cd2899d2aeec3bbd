/*
 * Maps one directory row to the network_directory_entry table through JPA, with Lombok generating
 * accessors, both constructors and a builder. The no-argument constructor is the one the
 * persistence provider needs. Only the id column is non-nullable, and every field takes part in
 * the generated equals, hashCode and toString.
 */
package com.eldanix.network.directory;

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
 * One row of a node's local directory.
 *
 * <p>The id is synthetic (UUID), stored as a 36-character string.</p>
 */
@Entity
@Table(name = "network_directory_entry",
        indexes = {
                @Index(name = "idx_network_directory_node", columnList = "node_id"),
                @Index(name = "idx_network_directory_seen", columnList = "last_seen_at")
        })
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@EqualsAndHashCode
public class DirectoryEntry {

    // No generator is declared, so callers must assign the UUID before persisting. The CHAR type
    // code makes Hibernate store it as its 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // Covered by idx_network_directory_node, so fetching all entries for one node can use the
    // index.
    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "handle", length = 128)
    private String handle;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @Column(name = "actor_kind", length = 32)
    private String actorKind;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "card_json", columnDefinition = "TEXT")
    private String cardJson;

    /** The card's signature. */
    @Column(name = "signature", length = 1024)
    private String signature;

    // This and the two status columns are plain strings capped at 32 characters, and this class
    // puts no limit on which values they hold.
    @Column(name = "verification", length = 32)
    private String verification;

    @Column(name = "listing_status", length = 32)
    private String listingStatus;

    @Column(name = "lifecycle_status", length = 32)
    private String lifecycleStatus;

    @Column(name = "endpoint", length = 512)
    private String endpoint;

    // Source facts.
    @Column(name = "source_node_id", length = 64)
    private String sourceNodeId;

    @Column(name = "source_label", length = 255)
    private String sourceLabel;

    // Mapped like the id, as CHAR(36) text, but this column may be null.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_peer_id", columnDefinition = "CHAR(36)")
    private UUID sourcePeerId;

    // A Boolean wrapper, so the column can hold null as well as true and false.
    @Column(name = "direct")
    private Boolean direct;

    @Column(name = "first_seen_at")
    private Date firstSeenAt;

    // Covered by idx_network_directory_seen, which serves queries filtered or ordered by last-seen
    // time.
    @Column(name = "last_seen_at")
    private Date lastSeenAt;

    @Column(name = "last_card_refresh_at")
    private Date lastCardRefreshAt;

    @Column(name = "last_successful_probe_at")
    private Date lastSuccessfulProbeAt;

    @Column(name = "last_failed_probe_at")
    private Date lastFailedProbeAt;

    @Column(name = "probe_error", length = 500)
    private String probeError;

    @Column(name = "withdrawn_at")
    private Date withdrawnAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
