/*
 * JPA entity holding one row of incremental sync progress per user, server URL and workspace, with
 * a free-text phase and the time of the last full sync. The unique constraint allows only one row
 * per triple. The extra index serves lookups by user and server across all their workspaces.
 * Lombok gives both a builder for new rows and setters for in-place updates.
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
 * Estado incremental por workspace para o cliente desktop.
 * Chave lógica: (user_id, server_url, workspace_id).
 */
@Entity
@Table(name = "desktop_workspace_sync_state",
        uniqueConstraints = @UniqueConstraint(name = "uq_dwss_user_server_workspace",
                columnNames = {"user_id", "server_url", "workspace_id"}),
        indexes = @Index(name = "idx_dwss_user_server", columnList = "user_id,server_url"))
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DesktopWorkspaceSyncState {

    // Generated by the database identity column, so it stays null until the row is first saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Stored as 36-character text instead of a binary UUID, because of the CHAR JDBC type code.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    // Compared as an exact string in the unique key, so two spellings of one server produce
    // separate rows.
    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    // Nullable and capped at 64 characters.
    @Column(name = "phase", length = 64)
    private String phase;

    /** Momento do último sync full para este workspace. */
    @Column(name = "last_full_sync_at")
    private Instant lastFullSyncAt;
}
