/*
 * JPA entity for one row of form_webhook_delivery, recording a single event sent to one webhook
 * together with its JSON payload, its current Status and the outcome of the latest attempt. The
 * id, webhook id, form id, submission id, event and creation time are marked updatable=false. The
 * attempt count, next attempt time, lock expiry, last result fields and delivery time are left
 * updatable.
 */
package com.eldanix.forms.webhook;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One delivery of one event against one webhook. Table
 * {@code form_webhook_delivery}.
 */
@Entity
@Table(name = "form_webhook_delivery")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormWebhookDelivery {

    /**
     * Stored by name because of EnumType.STRING, so renaming a constant leaves already stored rows
     * with a name that no longer matches; every name must fit the 16-character column.
     */
    public enum Status { PENDING, SENDING, DELIVERED, FAILED, CANCELLED }

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "webhook_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID webhookId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID formId;

    /**
     * Nullable, unlike the webhook and form ids, so a delivery can be stored without a submission.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "submission_id", columnDefinition = "CHAR(36)", updatable = false)
    private UUID submissionId;

    @Column(nullable = false, length = 64, updatable = false)
    private String event;

    /** JSON payload sent to the endpoint. */
    @Column(columnDefinition = "TEXT")
    @ToString.Exclude
    private String payload;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Status status;

    /**
     * A primitive int, so a delivery built without setting it starts at 0 attempts.
     */
    private int attempts;

    /**
     * A non-null column, so each delivery needs a next attempt time before it can be persisted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "next_attempt_at", nullable = false)
    private Date nextAttemptAt;

    /** Claim lease expiry. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "locked_until")
    private Date lockedUntil;

    /** HTTP status of the most recent attempt, when one was received. */
    @Column(name = "last_status_code")
    private Integer lastStatusCode;

    /** Failure reason of the most recent attempt. */
    @Column(name = "last_error", length = 1024)
    private String lastError;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false, updatable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "delivered_at")
    private Date deliveredAt;
}
