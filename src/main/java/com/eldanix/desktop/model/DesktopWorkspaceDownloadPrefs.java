/*
 * Stores one download policy row per server URL and workspace pair, enforced by a unique
 * constraint: a mode and two byte thresholds. Rows made by the builder default to DOCS_AUTO with
 * 50 MiB and 200 MiB thresholds. updated_at must be set before saving, since that column is not
 * nullable.
 */
package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * Local cache of desktop workspace download policy: mode and size caps per server and workspace.
 */
@Entity
@Table(name = "desktop_workspace_download_prefs",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_dwdp_server_workspace", columnNames = {"server_url", "workspace_id"})
        },
        indexes = {
                @Index(name = "idx_dwdp_server", columnList = "server_url"),
                @Index(name = "idx_dwdp_server_updated", columnList = "server_url,updated_at")
        }
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesktopWorkspaceDownloadPrefs {

    // Persisted as the constant's name, so renaming a constant leaves older rows unreadable.
    public enum Mode { ON_DEMAND, DOCS_AUTO, ALL_AUTO }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Enumerated(EnumType.STRING)
    @Column(name = "mode", nullable = false, length = 32)
    @Builder.Default
    private Mode mode = Mode.DOCS_AUTO;

    // 52428800 is 50 * 1024 * 1024, matching the Java default, so rows inserted without this
    // column get the same cap.
    @Column(name = "auto_docs_max_bytes", nullable = false)
    @Builder.Default
    @ColumnDefault("52428800")
    private long autoDocsMaxBytes = 50L * 1024 * 1024;

    // 209715200 equals 200 * 1024 * 1024, the same value as the field default.
    @Column(name = "ask_above_bytes", nullable = false)
    @Builder.Default
    @ColumnDefault("209715200")
    private long askAboveBytes = 200L * 1024 * 1024;

    // Has no default, unlike the byte fields, so callers must set it; the repository lists rows by
    // it, newest first.
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
