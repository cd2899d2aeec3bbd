/*
 * Stores a lastId and an update time for each instanceId. lastId is a long, matching the Long
 * identity ids of NotificationSseOutboxEvent.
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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "notification_sse_outbox_cursor")
public class NotificationSseOutboxCursor {

    @Id
    @Column(name = "instance_id", length = 128)
    private String instanceId;

    /**
     * This is a primitive, so a builder call that omits it stores 0.
     */
    @Column(name = "last_id", nullable = false)
    private long lastId;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
