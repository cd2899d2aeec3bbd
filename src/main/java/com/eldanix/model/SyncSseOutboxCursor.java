/*
 * Keeps one outbox position per instance id: lastId, plus the time it last changed, which callers
 * set themselves because no callback fills it.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "sync_sse_outbox_cursor")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SyncSseOutboxCursor {

  @Id
  @Column(name = "instance_id", length = 128)
  private String instanceId;

  /**
   * This is a primitive, so a builder or no-arg construction without a value leaves it at 0.
   */
  @Column(name = "last_id", nullable = false)
  private long lastId;

  @Column(name = "updated_at", nullable = false)
  private Instant updatedAt;
}
