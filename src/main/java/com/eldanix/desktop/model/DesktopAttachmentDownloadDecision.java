/*
 * Stores, per server URL, the choice made at an attachment download prompt. The unique constraint
 * over server_url and attachment_id allows at most one row per attachment on each server. JPA
 * lifecycle callbacks fill in the timestamps, so callers set only the identifying columns and the
 * decision before saving.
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
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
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
 * Local memory for attachment download prompts, keyed by server URL and
 * attachment id.
 */
@Entity
@Table(
    name = "desktop_attachment_download_decisions",
    uniqueConstraints = {
        @UniqueConstraint(name = "uq_dadd_server_attachment", columnNames = {"server_url", "attachment_id"})
    },
    indexes = {
        @Index(name = "idx_dadd_server_workspace", columnList = "server_url,workspace_id"),
        @Index(name = "idx_dadd_server_decision", columnList = "server_url,decision")
    }
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesktopAttachmentDownloadDecision {

    // Stored by constant name (EnumType.STRING, up to 32 characters), so renaming a constant
    // leaves existing rows unreadable, while reordering constants is harmless.
    public enum Decision {
        ALWAYS_AUTO,
        ALWAYS_ON_DEMAND,
        NEVER_DOWNLOAD,
        ALWAYS_ASK
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    // Saved as 36-character text rather than a binary UUID, and nullable, unlike attachmentId.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @Enumerated(EnumType.STRING)
    @Column(name = "decision", nullable = false, length = 32)
    private Decision decision;

    @Column(name = "note", length = 1024)
    private String note;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    // No callback touches this column, so it stays null until a caller sets it.
    @Column(name = "last_used_at")
    private Instant lastUsedAt;

    @PrePersist
    public void onCreate() {
        // Both fields use one shared instant, so a new row gets createdAt equal to updatedAt,
        // while values already set by the caller, for example through the builder, are kept.
        Instant now = Instant.now();
        if (createdAt == null) {
            createdAt = now;
        }
        if (updatedAt == null) {
            updatedAt = now;
        }
    }

    @PreUpdate
    public void onUpdate() {
        // Overwritten whenever a changed entity is flushed, unlike onCreate, which keeps a preset
        // value.
        updatedAt = Instant.now();
    }
}
