/*
 * Records sync changes that failed to apply, one row per poison key. Each row keeps the server URL
 * and surface the change came from, the entity and operation involved, and how often and when it
 * failed. No callback sets any field, so a caller must fill poisonKey, serverUrl, surface and both
 * seen-at instants before saving, or the insert fails on the not-null columns.
 */
package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Local record of sync change events that failed to apply, keyed by a
 * unique poison key and tracked per server URL and surface.
 */
@Entity
@Table(
    name = "desktop_poisoned_sync_change",
    uniqueConstraints = {
        @UniqueConstraint(name = "uk_desktop_poisoned_sync_change_key", columnNames = "poison_key")
    },
    indexes = {
        @Index(name = "idx_dpsc_server_surface", columnList = "server_url,surface"),
        @Index(name = "idx_dpsc_last_seen", columnList = "last_seen_at")
    }
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesktopPoisonedSyncChange {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "poison_key", nullable = false, length = 1024)
    private String poisonKey;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    @Column(name = "surface", nullable = false, length = 64)
    private String surface;

    @Column(name = "entity_type", length = 128)
    private String entityType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "entity_id", columnDefinition = "CHAR(36)")
    private UUID entityId;

    // The property is named seq but maps to column remote_seq, so derived repository queries must
    // use Seq, not RemoteSeq.
    @Column(name = "remote_seq")
    private Long seq;

    @Column(name = "operation", length = 64)
    private String operation;

    @Column(name = "first_seen_at", nullable = false)
    private Instant firstSeenAt;

    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;

    // A primitive int, so a new instance, whether built or constructed empty, starts at 0 rather
    // than null.
    @Column(name = "failures", nullable = false)
    private int failures;

    // The column length caps this at 1024 characters.
    @Column(name = "error_message", length = 1024)
    private String errorMessage;
}
