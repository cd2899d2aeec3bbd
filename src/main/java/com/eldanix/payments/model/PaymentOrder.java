/*
 * JPA entity for one row of payment_orders, which records a request to pay for a workspace plan.
 * The id is a random UUID made when the object is created, and it is stored as 36-character text
 * like the user and workspace ids. One index covers lookups by workspace and client key, and the
 * other covers scans by status ordered by update time. Lombok generates the setters, the builder
 * and both constructors. Fields marked @Builder.Default keep their initial values when an order is
 * made through the builder.
 */
package com.eldanix.payments.model;

import com.eldanix.model.PlanType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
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

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Заказ на оплату плана пространства у платёжки. {@code clientKey} делает создание
 * идемпотентным в пределах пространства; {@code providerOrderId} и {@code paymentUrl}
 * появляются, когда Маяк принял заказ.
 */
@Entity
@Table(name = "payment_orders", indexes = {
        @Index(name = "idx_payment_orders_workspace_key", columnList = "workspace_id, client_key"),
        @Index(name = "idx_payment_orders_status_updated", columnList = "status, updated_at")
})
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PaymentOrder {

    // Without @Builder.Default a builder-made order would get a null id. With it, both the builder
    // and the no-args constructor produce a fresh random UUID.
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    // Nullable and limited to 128 characters. It is indexed together with workspace_id, so a
    // repeated key is looked up within one workspace.
    @Column(name = "client_key", length = 128)
    private String clientKey;

    // Stored as the enum constant's name, so renaming a PlanType constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "plan", nullable = false, length = 20)
    private PlanType plan;

    /** Провайдер в верхнем регистре, например {@code MAYAK}. */
    @Column(name = "provider", length = 32)
    private String provider;

    // Stored as the constant name. Length 16 is enough for every current PaymentOrderStatus name.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    private PaymentOrderStatus status;

    // Contact fields are optional and limited to 320, 64 and 255 characters.
    @Column(name = "contact_email", length = 320)
    private String contactEmail;

    @Column(name = "contact_phone", length = 64)
    private String contactPhone;

    @Column(name = "contact_name", length = 255)
    private String contactName;

    /** Номер заказа у платёжки. */
    @Column(name = "provider_order_id", length = 64)
    private String providerOrderId;

    // Nullable and limited to 1000 characters.
    @Column(name = "payment_url", length = 1000)
    private String paymentUrl;

    /** Последняя ошибка платёжки (до 500 символов). */
    @Column(name = "error_text", length = 500)
    private String errorText;

    /** Сколько раз статус спрашивали у платёжки. */
    @Builder.Default
    @Column(name = "checks_done", nullable = false)
    private int checksDone = 0;

    // Stays null until the order is marked paid.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "paid_at")
    private Date paidAt;

    // Hibernate leaves this column out of UPDATE statements, so changing it after the first insert
    // is never written.
    @Builder.Default
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false, updatable = false)
    private Date createdAt = new Date();

    // The entity has no lifecycle callback, so after construction this value changes only through
    // its setter.
    @Builder.Default
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
