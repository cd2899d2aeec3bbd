/*
 * Entity cataloguing attachments seen on a server, one row per server and attachment id, with an
 * optional workspace, file metadata and a coarse kind. Lifecycle callbacks manage timestamps: on
 * first persist any missing created, updated and last-seen values take one shared current instant,
 * and every update refreshes the updated time. Values set explicitly through the builder before
 * persisting are kept.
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

import java.sql.Types;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "desktop_attachment_catalog",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_dac_server_attachment", columnNames = {"server_url", "attachment_id"})
        },
        indexes = {
                @Index(name = "idx_dac_server_workspace", columnList = "server_url,workspace_id"),
                @Index(name = "idx_dac_server_kind", columnList = "server_url,kind")
        })
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DesktopAttachmentCatalog {

    public enum Kind { DOC, MEDIA, OTHER }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    // Храним как CHAR(36)
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private java.util.UUID attachmentId;

    // Nullable; rows with a null workspace never match the repository's workspace queries, since
    // SQL equality with null is not true.
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private java.util.UUID workspaceId;

    @Column(name = "file_name", length = 512)
    private String fileName;

    @Column(name = "content_type", length = 255)
    private String contentType;

    // Nullable; SUM skips null sizes, so such files add nothing to the repository totals.
    @Column(name = "file_size")
    private Long fileSize;

    // Stored by constant name, so renaming a constant orphans existing rows; names must fit in 16
    // characters.
    @Enumerated(EnumType.STRING)
    @Column(name = "kind", nullable = false, length = 16)
    private Kind kind;

    // Declared non-null, yet a builder may omit it because onCreate fills it before the insert.
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    @Column(name = "last_seen_at")
    private Instant lastSeenAt;

    // All three fields get the same instant, e.g. a new row with no timestamps has createdAt equal
    // to updatedAt equal to lastSeenAt.
    @PrePersist
    public void onCreate() {
        Instant now = Instant.now();
        if (createdAt == null) createdAt = now;
        if (updatedAt == null) updatedAt = now;
        if (lastSeenAt == null) lastSeenAt = now;
    }

    @PreUpdate
    public void onUpdate() {
        // Only updatedAt changes; lastSeenAt must be advanced by the caller.
        updatedAt = Instant.now();
    }
}
