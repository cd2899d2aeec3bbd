/*
 * Persists one push-delivery attempt for a user's device, with its push type, idempotency key,
 * provider, token hash, status, ticket fields, retry bookkeeping and JSON payload. The indexes
 * cover four lookups: a user's attempts by creation time, an attempt by expoTicketId, attempts by
 * status and nextRetryAt, and a device plus idempotency key.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Entity
@Table(name = "mobile_push_delivery_attempts",
        indexes = {
                @Index(name = "idx_mobile_push_attempts_user_created", columnList = "user_id, created_at"),
                @Index(name = "idx_mobile_push_attempts_ticket", columnList = "expo_ticket_id"),
                @Index(name = "idx_mobile_push_attempts_retry", columnList = "status, next_retry_at"),
                @Index(name = "idx_mobile_push_attempts_device_idempotency", columnList = "device_id, idempotency_key")
        })
public class MobilePushDeliveryAttempt {

    // The id is a random UUID assigned when the object is built, not by a generator, so it is
    // known before persist and stored as 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    // deviceId may be null. The device/idempotency index is not unique, so it speeds lookups but
    // does not itself reject a repeated pair.
    @Column(name = "device_id")
    private String deviceId;

    @Column(name = "push_type", nullable = false, length = 48)
    private String pushType;

    @Column(name = "idempotency_key", nullable = false, length = 160)
    private String idempotencyKey;

    @Column(name = "provider", nullable = false, length = 32)
    private String provider;

    @Column(name = "environment", length = 32)
    private String environment;

    @Column(name = "token_hash", nullable = false, length = 128)
    private String tokenHash;

    @Column(name = "status", nullable = false, length = 32)
    private String status;

    @Column(name = "expo_ticket_id", length = 160)
    private String expoTicketId;

    @Column(name = "expo_status", length = 32)
    private String expoStatus;

    @Column(name = "expo_error", length = 160)
    private String expoError;

    // This is a primitive int, so a new attempt starts at 0 and the value is never null.
    @Column(name = "retry_count", nullable = false)
    private int retryCount;

    // nextRetryAt is nullable and shares the retry index with status.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "next_retry_at")
    private Date nextRetryAt;

    @Column(name = "payload_json", columnDefinition = "TEXT")
    private String payloadJson;

    // Both timestamps default to the moment the object is constructed, not the moment of insert.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
