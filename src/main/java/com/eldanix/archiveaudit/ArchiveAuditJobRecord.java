/*
 * JPA entity for one archive-audit job: its scope, status, running counters, JSON breakdowns,
 * cancel flag, claiming node and timestamps. ArchiveAuditJobRepository moves it between states
 * with conditional updates.
 */
package com.eldanix.archiveaudit;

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
@Table(name = "archive_audit_jobs")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArchiveAuditJobRecord {

    /**
     * Builder.Default keeps the random id for builder-created records too; without it the builder
     * would leave id null.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * Nullable, unlike workspaceId, so a job may have no folder.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "folder_id", columnDefinition = "CHAR(36)")
    private UUID folderId;

    /**
     * Holds the strings the repository writes, such as QUEUED, RUNNING and CANCELLED, at most 16
     * characters.
     */
    @Column(name = "status", nullable = false, length = 16)
    private String status;

    @Column(name = "total_files", nullable = false)
    private int totalFiles;

    @Column(name = "processed_files", nullable = false)
    private int processedFiles;

    @Column(name = "macros", nullable = false)
    private int macros;

    @Column(name = "autorun", nullable = false)
    private int autorun;

    @Column(name = "external_connections", nullable = false)
    private int externalConnections;

    @Column(name = "embedded_objects", nullable = false)
    private int embeddedObjects;

    /**
     * Stored as opaque text; progress overwrites both JSON columns whole on every update.
     */
    @Column(name = "risk_levels_json", columnDefinition = "TEXT")
    private String riskLevelsJson;

    @Column(name = "antivirus_json", columnDefinition = "TEXT")
    private String antivirusJson;

    @Column(name = "cancel_requested", nullable = false)
    private boolean cancelRequested;

    @Column(name = "node_id", length = 255)
    private String nodeId;

    @Column(name = "error", columnDefinition = "TEXT")
    private String error;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * Refreshed by markRunning, total and progress, but not by finish or cancelQueued.
     */
    @Column(name = "heartbeat_at")
    private Instant heartbeatAt;

    /**
     * Stays null until finish or cancelQueued sets it, so findTop100ByCompletedAtBefore never
     * returns unfinished jobs.
     */
    @Column(name = "completed_at")
    private Instant completedAt;
}
