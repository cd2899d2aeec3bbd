/*
 * A JPA entity for one row of profile_change_event, built through Lombok's builder or setters.
 * Each row records a user's profile version, an event type and an optional JSON payload. A null
 * federatedAt, together with federationAttempts, decides whether the federation pending query
 * still returns the row.
 */
package com.eldanix.profile;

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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Журнал изменений профиля для федерации. Каждая строка — событие с {@code profile_version};
 * по нему соседний узел догоняет изменения после указанной версии, а воркер федерации
 * держит исходящее событие до доставки.
 */
@Entity
@Table(name = "profile_change_event", indexes = {
        @Index(name = "idx_profile_event_user", columnList = "user_id,profile_version"),
        @Index(name = "idx_profile_event_pending", columnList = "federated_at,created_at")
})
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProfileChangeEventRow {

    // The database assigns this on insert. Because the pending query orders by it, id order is
    // insert order.
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The UUID is stored as its 36-character text form, not as binary.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    // As a primitive this defaults to 0 when the builder omits it. findSince compares it strictly,
    // so a row at version 0 only appears after its own version.
    @Column(name = "profile_version", nullable = false)
    private long profileVersion;

    @Column(name = "event_type", length = 48, nullable = false)
    private String eventType;

    // The payload is free-form JSON text, and the column may be null.
    @Column(name = "payload_json", columnDefinition = "TEXT")
    private String payloadJson;

    /** Узел-источник правки. */
    @Column(name = "source_node_id", length = 128)
    private String sourceNodeId;

    // Builder.Default keeps Instant.now() for builder-made rows; without it the builder would
    // leave null and break nullable=false. The time is set when the object is created, not when it
    // is saved.
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();

    /** Когда событие доставлено; null = ещё ожидает федерации. */
    @Column(name = "federated_at")
    private Instant federatedAt;

    // ColumnDefault only affects generated DDL, and Builder.Default sets 0 in Java. Once this
    // reaches the caller's maxAttempts, the pending query stops returning the row.
    @Column(name = "federation_attempts", nullable = false)
    @ColumnDefault("0")
    @Builder.Default
    private int federationAttempts = 0;

    @Column(name = "federation_error", columnDefinition = "TEXT")
    private String federationError;
}
