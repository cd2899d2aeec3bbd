/*
 * Persists one server-sent event in an outbox table so that it can be read back and delivered
 * again. Each row holds an event type, optional workspace and room scopes, and a JSON payload as
 * text. The database assigns the id on insert, which gives rows a key to read them back in order.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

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
 * A LiveKit SSE event stored so that every instance can replay it to its own subscribers.
 */
@Entity
@Table(name = "livekit_sse_outbox_events")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitSseOutboxEvent {

    /**
     * With IDENTITY the id stays null until the row is inserted, so Hibernate runs the insert as
     * soon as the entity is persisted in order to learn it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "event_type", nullable = false, length = 64)
    private String eventType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * The payload is stored as unbounded TEXT and is not parsed or checked here.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "data_json", columnDefinition = "TEXT")
    private String dataJson;

    /**
     * An Instant, not the Date used by the other entities here. The column is required and has no
     * default.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
