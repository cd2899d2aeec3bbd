/*
 * Persists one remembered response per idempotency key: the owning user, the key, the operation
 * name, a request fingerprint, and the HTTP status and JSON body to replay. Rows are looked up by
 * user and trimmed key when a request repeats, and deleted by creation time, which the created_at
 * index serves.
 */
package com.eldanix.profile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

/**
 * Запись ключа идемпотентности мутирующих запросов своего профиля
 * (см. #ProfileIdempotencyService).
 *
 * <p>Поле #responseJson хранит тело ответа в виде JSON-строки: повтор по тому же ключу
 * возвращает сохранённый ответ, не пересоздавая его.
 */
@Entity
@Table(name = "profile_idempotency",
        indexes = @Index(name = "idx_profile_idem_created", columnList = "created_at"))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProfileIdempotencyRecord {

    /**
     * A random UUID is assigned when the builder runs, so the row has its identifier before it is
     * saved. It is stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Column(name = "idem_key", length = 190, nullable = false)
    private String idemKey;

    @Column(name = "operation", length = 64, nullable = false)
    private String operation;

    /**
     * Holds a lowercase hex SHA-256 digest, which is exactly 64 characters.
     */
    @Column(name = "request_fingerprint", length = 64, nullable = false)
    private String requestFingerprint;

    @Column(name = "response_status", nullable = false)
    private int responseStatus;

    @Column(name = "response_json", columnDefinition = "TEXT")
    private String responseJson;

    /**
     * Defaults to build time; the sweep removes rows older than 48 hours.
     */
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();
}
