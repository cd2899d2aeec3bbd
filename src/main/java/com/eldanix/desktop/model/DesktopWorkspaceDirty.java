/*
 * Persists one activity row per server URL and workspace pair, enforced by a unique constraint.
 * Each row holds the last item, sequence number and event time, plus a pending counter and an
 * acked flag that the repository's bump and sync queries update in place.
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;

/**
 * Local desktop cache of minimal workspace activity.
 */
@Entity
@Table(
        name = "desktop_workspace_dirty",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_dwd_server_workspace", columnNames = {"server_url", "workspace_id"})
        },
        indexes = {
                @Index(name = "idx_dwd_server", columnList = "server_url"),
                @Index(name = "idx_dwd_server_last", columnList = "server_url,last_event_at")
        }
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesktopWorkspaceDirty {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    // Stored as a 36-character text column rather than a native UUID type, so the value is kept in
    // its string form.
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "last_item_id", columnDefinition = "CHAR(36)")
    private UUID lastItemId;

    // Highest sequence seen for this workspace; null means none recorded, and the
    // delete-by-sequence query treats such rows as cleared.
    @Column(name = "last_seq")
    private Long lastSeq;

    @Column(name = "last_event_at")
    private Instant lastEventAt;

    // Counter of unseen events; the bump query raises it only up to a cap the caller passes in.
    @Column(name = "pending_count", nullable = false)
    @Builder.Default
    @ColumnDefault("0")
    private int pendingCount = 0;

    // The builder default and the database default both start rows as not acked.
    @Column(name = "acked", nullable = false)
    @Builder.Default
    @ColumnDefault("FALSE")
    private boolean acked = false;
}
