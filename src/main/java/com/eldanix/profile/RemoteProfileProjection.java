/*
 * JPA entity for the remote_profile_projection table, holding one cached copy of a profile fetched
 * from a remote node. Each row is identified by node id plus user reference and holds the JSON
 * payload, a version counter and fetch timestamps. Lombok generates the accessors, both
 * constructors and a builder.
 */
package com.eldanix.profile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;

/**
 * Cached read-model for remote users.
 */
@Entity
@Table(name = "remote_profile_projection",
        indexes = @Index(name = "idx_remote_profile_node", columnList = "remote_node_id"))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RemoteProfileProjection {

    /**
     * Stored as 36-character text rather than binary; the initializer and Builder.Default give
     * every new instance a random id before it is persisted.
     */
    @Id
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(name = "remote_node_id", nullable = false, length = 128)
    private String remoteNodeId;

    @Column(name = "remote_user_ref", nullable = false, length = 190)
    private String remoteUserRef;

    @Column(name = "username_canonical", length = 160)
    private String usernameCanonical;

    /**
     * Builder.Default keeps 0 when the builder omits this field; ColumnDefault only affects
     * generated schema DDL.
     */
    @Column(name = "profile_version", nullable = false)
    @ColumnDefault("0")
    @Builder.Default
    private long profileVersion = 0L;

    @Column(name = "payload_json", nullable = false, columnDefinition = "TEXT")
    private String payloadJson;

    @Column(name = "fetched_at", nullable = false)
    @Builder.Default
    private Instant fetchedAt = Instant.now();

    @Column(name = "stale_since")
    private Instant staleSince;
}
