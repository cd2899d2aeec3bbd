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
 * Заказ на пополнение баланса.
 *
 * <p>Заказ — это не платёж: за один заказ может быть несколько попыток оплаты.</p>
 */
@Entity
@Table(name = "ai_purchase_order")
@Getter @Setter
public class AiPurchaseOrder {

    /** Создан, но платёж ещё не начат. */
    public static final String STATUS_NEW = "NEW";
    /** Платёж начат и ожидает оплаты. */
    public static final String STATUS_AWAITING_PAYMENT = "AWAITING_PAYMENT";
    /**
     * These values are stored in the status column, limited to 24 characters. The longest current
     * value, AWAITING_PAYMENT, has 16.
     */
    public static final String STATUS_PAID = "PAID";
    public static final String STATUS_ALLOCATED = "ALLOCATED";
    public static final String STATUS_CANCELLED = "CANCELLED";
    public static final String STATUS_EXPIRED = "EXPIRED";

    /** Способы оплаты заказа. */
    public static final String METHOD_CARD = "CARD";

    /**
     * Must fit the 16-character method column.
     */
    public static final String METHOD_INVOICE = "INVOICE";

    public static final String METHOD_AUTO = "AUTO";

    /**
     * Stored as the 36-character text form of the UUID, not as binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /** Номер заказа, видимый людям. */
    @Column(name = "order_number", nullable = false, length = 32)
    private String orderNumber;

    /** Принимающая установка, у которой покупаются вычисления. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "acceptor_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID acceptorId;

    /**
     * Token count of the order. It is returned to the buyer and shown in the project's order list.
     */
    @Column(nullable = false)
    private long tokens;

    /** Сумма по цене источника. */
    @Column(name = "donor_amount_micro_usd", nullable = false)
    private long donorAmountMicroUsd;

    /** Наценка поверх цены источника. */
    @Column(name = "markup_amount_micro_usd", nullable = false)
    private long markupAmountMicroUsd;

    /**
     * The amount reported to the buyer as amountMicroUsd, in micro-USD (1 USD = 1_000_000).
     */
    @Column(name = "total_amount_micro_usd", nullable = false)
    private long totalAmountMicroUsd;

    /**
     * At most 8 characters. The controller reports USD for project offers.
     */
    @Column(length = 8)
    private String currency;

    /** Тариф, по которому посчитано количество токенов. */
    @Column(name = "tariff_micro_usd_per_m")
    private Long tariffMicroUsdPerMillion;

    /** Правило наценки, действовавшее в момент заказа. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "markup_rule_id", columnDefinition = "CHAR(36)")
    private UUID markupRuleId;

    /**
     * Holds one of the STATUS_* values and is never null.
     */
    @Column(nullable = false, length = 24)
    private String status;

    /** Ключ идемпотентности: повтор с тем же ключом не заводит второй заказ. */
    @Column(name = "idempotency_key", length = 128)
    private String idempotencyKey;

    /** Тип покупателя. */
    @Column(name = "buyer_type", length = 16)
    private String buyerType;

    /** Проект, баланс которого пополняет заказ. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    /** Email покупателя. */
    @Column(name = "buyer_email", length = 320)
    private String buyerEmail;

    /** Кто создал заказ. */
    @Column(name = "created_by", length = 128)
    private String createdBy;

    /** Срок, после которого неоплаченный заказ истекает. */
    @Column(name = "expires_at")
    private Date expiresAt;

    /**
     * Ordering key for every "newest first" repository query.
     */
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /** Способ оплаты; см. METHOD_*. */
    @Column(length = 16)
    private String method;

    @Column(name = "package_id", length = 64)
    private String packageId;

    /** Цена заказа в минорных единицах валюты. */
    @Column(name = "price_minor")
    private Long priceMinor;

    @Column(name = "rate_micro_usd_per_unit")
    private Long rateMicroUsdPerUnit;

    /** Реквизиты для выставления счёта по безналу. */
    @Column(name = "invoice_details", columnDefinition = "TEXT")
    private String invoiceDetails;

    /** Когда отправлен закрывающий документ. */
    @Column(name = "closing_document_sent_at")
    private Date closingDocumentSentAt;
}
