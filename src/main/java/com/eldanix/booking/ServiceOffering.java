package com.eldanix.booking;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Услуга, на которую записываются клиенты: длительность, буферы вокруг, шаг слотов,
 * минимальное время до записи, горизонт записи, часовой пояс и оплата.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "booking_offerings")
public class ServiceOffering {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    @Column(name = "description", length = 2000)
    private String description;

    /** Длительность услуги, минуты. */
    @Column(name = "duration_minutes", nullable = false)
    private Integer durationMinutes;

    /** Свободное время до записи, минуты. */
    @Column(name = "buffer_before_minutes")
    private Integer bufferBeforeMinutes;

    /** Свободное время после записи, минуты. */
    @Column(name = "buffer_after_minutes")
    private Integer bufferAfterMinutes;

    /** Шаг возможных начал, минуты; без значения — длительность услуги. */
    @Column(name = "slot_step_minutes")
    private Integer slotStepMinutes;

    /** Не раньше чем через столько минут от текущего момента. */
    @Column(name = "lead_time_minutes")
    private Integer leadTimeMinutes;

    /** На сколько дней вперёд открыта запись. */
    @Column(name = "horizon_days")
    private Integer horizonDays;

    /** Нужна ли переговорная на время записи. */
    @Column(name = "requires_room", nullable = false)
    private boolean requiresRoom;

    /** IANA-пояс, в котором читаются рабочие часы. */
    @Column(name = "time_zone", length = 64)
    private String timeZone;

    /** Цена в минорных единицах валюты. */
    @Column(name = "price_minor")
    private Long priceMinor;

    /** Код валюты (ISO 4217). */
    @Column(name = "currency", length = 3)
    private String currency;

    /** Режим оплаты строкой (например, NONE). */
    @Column(name = "payment_mode", length = 16)
    private String paymentMode;

    @Column(name = "payment_product_id", length = 64)
    private String paymentProductId;

    @Column(name = "payment_tariff_id", length = 64)
    private String paymentTariffId;

    /** Форма, которую заполняет клиент; nullable. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)")
    private UUID formId;

    @Column(name = "sort_order")
    private Integer sortOrder;

    @Column(name = "active", nullable = false)
    private boolean active;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /** Шаг перебора начал: свой шаг услуги, если он задан и положителен, иначе длительность. */
    public int stepMinutes() {
        if (slotStepMinutes != null && slotStepMinutes > 0) {
            return slotStepMinutes;
        }
        return durationMinutes != null && durationMinutes > 0 ? durationMinutes : 30;
    }
}
