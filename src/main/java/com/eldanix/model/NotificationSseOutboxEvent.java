/*
 * Records one event for a user as an event name, a JSON data text and a creation instant. It has
 * indexes on created_at and user_id. The database assigns its id on insert.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "notification_sse_outbox_events",
        indexes = {
                @Index(name = "idx_notification_sse_outbox_created", columnList = "created_at"),
                @Index(name = "idx_notification_sse_outbox_user", columnList = "user_id")
        })
public class NotificationSseOutboxEvent {

    // With IDENTITY, id stays null until the row is inserted, and Hibernate runs the insert at
    // persist time to read the key.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "event_name", nullable = false, length = 64)
    private String eventName;

    @Column(name = "data_json", nullable = false, columnDefinition = "TEXT")
    private String dataJson;

    // There is no default here, so a builder or setter must supply createdAt. The NOT NULL column
    // rejects a row without it.
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
