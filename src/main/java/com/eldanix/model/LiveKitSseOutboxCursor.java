/*
 * Keeps one row per instanceId, the primary key, holding the last outbox id recorded for that
 * instance and the time it last changed.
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
@Table(name = "livekit_sse_outbox_cursor")
public class LiveKitSseOutboxCursor {

    @Id
    @Column(name = "instance_id", length = 128)
    private String instanceId;

    /**
     * A primitive long, so a cursor built without a value holds zero.
     */
    @Column(name = "last_id", nullable = false)
    private long lastId;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
