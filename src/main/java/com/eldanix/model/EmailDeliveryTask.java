/*
 * Maps email_delivery_task: who receives a message, its JSON payload and attachments as text, and
 * the retry, claim and failure fields that track one delivery.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One queued outgoing email. A worker claims a due task (claimToken, lockedAt), sends it, and
 * marks it SENT, or FAILED with a later nextAttemptAt, or DEAD after maxAttempts.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "email_delivery_task")
public class EmailDeliveryTask {

    /**
     * IDENTITY generation lets the database assign the id on insert, so the id stays null on a
     * built task until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Idempotency key: a second enqueue with the same key finds this row. */
    @Column(unique = true)
    private String clientId;

    /**
     * Stored as the constant's name in up to 64 characters, so renaming an EmailType constant
     * breaks reading rows saved under the old name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "email_type", length = 64)
    private EmailType emailType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID recipientId;

    private String recipientEmail;

    @Column(columnDefinition = "TEXT")
    private String payloadJson;

    @Column(columnDefinition = "TEXT")
    private String attachmentsJson;

    /**
     * An optional mailbox account id, kept as a plain UUID column rather than an entity relation.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID mailboxAccountId;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private EmailDeliveryStatus status;

    /**
     * Boxed, and the builder has no defaults, so attempts and maxAttempts are null until set
     * explicitly.
     */
    private Integer attempts;

    private Integer maxAttempts;

    private Date nextAttemptAt;

    private String claimToken;

    private Date lockedAt;

    private Date sentAt;

    private Date firstFailedAt;

    private String failureKind;

    /**
     * TEXT columns, so failure details and error text of any length fit.
     */
    @Column(columnDefinition = "TEXT")
    private String failureReason;

    @Column(columnDefinition = "TEXT")
    private String failureReply;

    @Column(columnDefinition = "TEXT")
    private String lastError;

    private Date createdAt;

    private Date updatedAt;
}
