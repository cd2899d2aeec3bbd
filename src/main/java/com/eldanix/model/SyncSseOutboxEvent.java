/*
 * Defines the rows of an event outbox table. Each row has a database-assigned increasing id, an
 * event type, optional workspace, origin user and device, entity and operation details, a sequence
 * number and a millisecond timestamp.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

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
 * The created_at index covers filtering or ordering by creation time. The composite index covers
 * filtering by event type alone or by type plus workspace.
 */
@Entity
@Table(name = "sync_sse_outbox_events",
    indexes = {
        @Index(name = "idx_sse_outbox_created", columnList = "created_at"),
        @Index(name = "idx_sse_outbox_type_ws", columnList = "event_type,workspace_id")
    })
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SyncSseOutboxEvent {

  public enum EventType {
    POKE,
    WORKSPACE_POKE
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  // Stored by constant name, so renaming POKE or WORKSPACE_POKE would leave existing rows
  // unreadable, while reordering the constants is harmless.
  @Enumerated(EnumType.STRING)
  @Column(name = "event_type", nullable = false, length = 32)
  private EventType eventType;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
  private UUID workspaceId;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "origin_user_id", columnDefinition = "CHAR(36)")
  private UUID originUserId;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "origin_device_id", columnDefinition = "CHAR(36)")
  private UUID originDeviceId;

  @Column(name = "entity_type", length = 64)
  private String entityType;

  @JdbcTypeCode(Types.CHAR)
  @Column(name = "entity_id", columnDefinition = "CHAR(36)")
  private UUID entityId;

  @Column(name = "operation", length = 32)
  private String operation;

  @Column(name = "seq")
  private Long seq;

  @Column(name = "timestamp_ms")
  private Long timestampMs;

  // Besides the type, this is the only required field, and no callback sets it, so it must be
  // filled before saving.
  @Column(name = "created_at", nullable = false)
  private Instant createdAt;
}
