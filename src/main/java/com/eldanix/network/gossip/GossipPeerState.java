/*
 * Stores one remote peer's gossip sync progress as a JPA row: snapshot and epoch seen, sync times,
 * failure count, last error and backoff deadline. A unique index on the peer node id allows at
 * most one row per peer. The status is kept as a raw string, and statusOrIdle turns it into a
 * SyncStatus. inBackoff checks the stored deadline against a time the caller passes in.
 */
package com.eldanix.network.gossip;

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
 * Persisted sync progress for one remote peer.
 */
@Entity
@Table(name = "network_gossip_peer_state", indexes = {
        @Index(name = "idx_network_gossip_peer_state_peer", columnList = "peer_node_id", unique = true)
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GossipPeerState {

    // The UUID is stored as 36-character text, not binary, so other code reading the column by
    // hand sees the standard hyphenated form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // The unique index on this column lets GossipPeerStateRepository.findByPeerNodeId return at
    // most one row.
    @Column(name = "peer_node_id", length = 64)
    private String peerNodeId;

    @Column(name = "peer_base_url", length = 512)
    private String peerBaseUrl;

    @Column(name = "last_snapshot_seen", length = 128)
    private String lastSnapshotSeen;

    @Column(name = "last_epoch_seen")
    private Long lastEpochSeen;

    @Column(name = "last_sync_at")
    private Date lastSyncAt;

    @Column(name = "last_successful_sync_at")
    private Date lastSuccessfulSyncAt;

    @Column(name = "known_missing_refs", columnDefinition = "TEXT")
    private String knownMissingRefs;

    @Column(name = "trust_level", length = 32)
    private String trustLevel;

    /** Raw name of a {@link SyncStatus}; read through {@link #statusOrIdle()}. */
    @Column(name = "sync_status", length = 32)
    private String syncStatus;

    @Column(name = "consecutive_failures")
    private Integer consecutiveFailures;

    @Column(name = "last_error", length = 500)
    private String lastError;

    @Column(name = "backoff_until")
    private Date backoffUntil;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Never returns null: a null, blank or unrecognised stored value becomes IDLE.
    public SyncStatus statusOrIdle() {
        return SyncStatus.parse(syncStatus, SyncStatus.IDLE);
    }

    public boolean inBackoff(Date now) {
        // A null deadline means no backoff. The comparison is strict, so a deadline exactly equal
        // to now counts as expired.
        return backoffUntil != null && backoffUntil.after(now);
    }

    public enum SyncStatus {
        IDLE,
        SYNCING,
        FAILED,
        PAUSED,
        BLOCKED;

        /** Case-insensitive lookup by name; blank or unknown input yields {@code fallback}. */
        public static SyncStatus parse(String raw, SyncStatus fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            for (SyncStatus value : values()) {
                // The input is trimmed and compared without case, so " syncing " matches SYNCING.
                if (value.name().equalsIgnoreCase(raw.trim())) {
                    return value;
                }
            }
            return fallback;
        }
    }
}
