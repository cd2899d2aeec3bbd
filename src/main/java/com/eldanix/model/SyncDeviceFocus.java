/*
 * Records which workspace, and optionally which item, a user's device is focused on, together with
 * an expiry instant. The unique constraint allows at most one row per user and device pair, so
 * inserting a second focus for the same device fails; the existing row has to be updated instead.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.sql.Types;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The column order user, workspace, expiry lets a query that filters by user and workspace and
 * compares expiry use one index. The separate expires_at index serves filters on expiry alone.
 */
@Entity
@Table(name = "sync_device_focus",
    uniqueConstraints = {
        @UniqueConstraint(name = "uq_sync_device_focus_user_device",
            columnNames = {"user_id", "device_id"})
    },
    indexes = {
        @Index(name = "idx_sync_focus_user_ws", columnList = "user_id,workspace_id,expires_at"),
        @Index(name = "idx_sync_focus_expires", columnList = "expires_at")
    })
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SyncDeviceFocus {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID userId;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "device_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID deviceId;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID workspaceId;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "item_id", columnDefinition = "CHAR(36)")
  private UUID itemId;

  // No lifecycle callback fills updatedAt or expiresAt, and both are non-null, so callers must set
  // them before saving.
  @Column(name = "updated_at", nullable = false)
  private Instant updatedAt;

  @Column(name = "expires_at", nullable = false)
  private Instant expiresAt;
}
