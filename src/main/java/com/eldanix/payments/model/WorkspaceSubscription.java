/*
 * JPA entity for one row of workspace_subscriptions: a workspace's plan, an optional expiry, and a
 * reference to an order. Unlike PaymentOrder, it has no builder and no default values. The id and
 * createdAt must therefore be set before saving, because neither is generated and created_at is
 * non-null.
 */
package com.eldanix.payments.model;

import com.eldanix.model.PlanType;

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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Оплаченный план пространства и срок его действия; {@code orderId} — последний применённый заказ.
 */
@Entity
@Table(name = "workspace_subscriptions")
@Getter
@Setter
@NoArgsConstructor
public class WorkspaceSubscription {

    /**
     * There is no generator, so a persist with a null id fails.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Enumerated(EnumType.STRING)
    @Column(name = "plan", nullable = false, length = 20)
    private PlanType plan;

    /**
     * Nullable, so a subscription can exist without an end date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_until")
    private Date validUntil;

    /**
     * A plain UUID column, not a JPA relation, so no foreign key to payment_orders is declared
     * here.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "order_id", columnDefinition = "CHAR(36)")
    private UUID orderId;

    /**
     * Non-null, with no default, and never updated after the first insert.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false, updatable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;
}
