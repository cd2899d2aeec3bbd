/*
 * Maps one ai_payment_transaction row through JPA, with Lombok generating a getter and setter for
 * every field. The string constants list the values meant for the type, status and method columns,
 * but the fields are plain strings and nothing here checks them against the constants.
 */
package com.eldanix.aigate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A money movement for an AI token purchase: payment, manual credit or refund.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_payment_transaction")
public class AiPaymentTransaction {

    /**
     * Values for transactionType, whose column holds at most 24 characters.
     */
    public static final String TYPE_PAYMENT = "PAYMENT";
    public static final String TYPE_MANUAL_CREDIT = "MANUAL_CREDIT";
    public static final String TYPE_REFUND = "REFUND";

    /**
     * Values for status, a non-null column of at most 24 characters.
     */
    public static final String STATUS_CREATED = "CREATED";
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_SUCCEEDED = "SUCCEEDED";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_REFUNDED = "REFUNDED";

    /**
     * Values for method, whose column holds at most 16 characters, so a new method name must fit.
     */
    public static final String METHOD_CARD = "CARD";
    public static final String METHOD_SBP = "SBP";
    public static final String METHOD_INVOICE = "INVOICE";
    public static final String METHOD_MANUAL = "MANUAL";

    /**
     * Stored as the 36-character text form of the UUID; with no generator annotation it must be
     * set before the entity is persisted.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /** Human-readable transaction number. */
    @Column(name = "transaction_number", nullable = false, length = 32)
    private String transactionNumber;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "order_id", columnDefinition = "CHAR(36)")
    private UUID orderId;

    /** Payment attempt number for order-bound transactions. */
    @Column(name = "attempt_no")
    private Integer attemptNo;

    @Column(name = "transaction_type", nullable = false, length = 24)
    private String transactionType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "acceptor_id", columnDefinition = "CHAR(36)")
    private UUID acceptorId;

    /**
     * A primitive long, so it is never null and starts at 0; one dollar is 1 000 000 micro-USD.
     */
    @Column(name = "amount_micro_usd", nullable = false)
    private long amountMicroUsd;

    @Column(length = 8)
    private String currency;

    @Column(length = 16)
    private String method;

    @Column(length = 32)
    private String provider;

    @Column(name = "provider_order_id", length = 128)
    private String providerOrderId;

    @Column(name = "payment_url", length = 1024)
    private String paymentUrl;

    @Column(nullable = false, length = 24)
    private String status;

    @Column(name = "failure_text", length = 500)
    private String failureText;

    /**
     * Looked up by the repository's findByIdempotencyKey.
     */
    @Column(name = "idempotency_key", length = 128)
    private String idempotencyKey;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "paid_at")
    private Date paidAt;

    @Column(name = "receipt_sent_at")
    private Date receiptSentAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
