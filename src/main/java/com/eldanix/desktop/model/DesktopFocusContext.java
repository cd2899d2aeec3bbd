/*
 * Holds, for each server URL, the workspace and item last selected in the desktop shell. The
 * unique constraint on server_url keeps it to a single row per server, which callers look up and
 * change in place.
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
 * Local "where am I" memory for the desktop shell: the selected workspace
 * and item, one row per server URL.
 */
@Entity
@Table(
    name = "desktop_focus_context",
    uniqueConstraints = {
        @UniqueConstraint(name = "uq_desktop_focus_server_url", columnNames = "server_url")
    },
    indexes = {
        @Index(name = "idx_desktop_focus_server_url", columnList = "server_url")
    }
)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesktopFocusContext {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    // Both ids are stored as 36-character text and may be null, so a row can record a workspace
    // with no item, or nothing at all.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)")
    private UUID itemId;

    // No lifecycle callback sets this, unlike in the download decision entity, so it changes only
    // when a caller assigns it.
    @Column(name = "updated_at")
    private Instant updatedAt;
}
