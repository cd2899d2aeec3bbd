/*
 * JPA entity for a detected burst of suspicious file changes by one actor, holding its file
 * counts, freeze flag, and resolution and rollback timestamps. An incident stays open while
 * resolvedAt is null, and the repository's open-incident queries select on exactly that.
 */
package com.eldanix.diskguard;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "disk_guard_incidents")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskGuardIncident {
    /**
     * The id is generated on construction, by both the builder and the no-arg constructor, and is
     * stored as a 36-character string.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Unlike actorId and sourceId, workspaceId may be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID actorId;

    @Column(name = "source_id", nullable = false, length = 128)
    private String sourceId;

    @Column(name = "detected_at", nullable = false)
    private Instant detectedAt;

    @Column(name = "window_started_at", nullable = false)
    private Instant windowStartedAt;

    @Column(name = "file_count", nullable = false)
    private int fileCount;

    @Column(name = "suspicious_count", nullable = false)
    private int suspiciousCount;

    @Column(nullable = false)
    private boolean frozen;

    /**
     * Null means the incident is still open; setting it removes the incident from the
     * open-incident queries.
     */
    @Column(name = "resolved_at")
    private Instant resolvedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "resolved_by", columnDefinition = "CHAR(36)")
    private UUID resolvedBy;

    @Column(name = "rollback_completed_at")
    private Instant rollbackCompletedAt;
}
