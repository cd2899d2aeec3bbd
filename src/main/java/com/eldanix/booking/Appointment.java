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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Конкретная запись: клиент × сотрудник × интервал.
 *
 * {@link #startAt}/{@link #endAt} — абсолютные моменты {@link Date}.
 */
@Entity
@Table(name = "booking_appointments")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@EqualsAndHashCode
public class Appointment {

    /** UUID хранится как CHAR(36). */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "offering_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID offeringId;

    /**
     * Both this field and startAt make up slotKey.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "staff_user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID staffUserId;

    /** nullable. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "customer_id", columnDefinition = "CHAR(36)")
    private UUID customerId;

    /** nullable. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * startAt is part of slotKey, but the generated setters never recompute it. When staffUserId
     * or startAt changes, also set slotKey through slotKeyOf.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_at", nullable = false)
    private Date startAt;

    /**
     * This is an absolute moment like startAt. It does not feed into slotKey.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_at", nullable = false)
    private Date endAt;

    /**
     * Текущий статус записи строкой ({@link AppointmentStatus}).
     * Типизированный {@link #status()} разбирает её.
     */
    @Column(name = "status", nullable = false, length = 16)
    private String status;

    /** Ключ слота: сотрудник + момент начала (см. {@link #slotKeyOf}). */
    @Column(name = "slot_key", length = 96)
    private String slotKey;

    /** Истечение hold. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "hold_expires_at")
    private Date holdExpiresAt;

    /** Токен управления записью. */
    @Column(name = "manage_token", length = 64)
    private String manageToken;

    /**
     * This field is nullable, unlike the ownership identifiers above.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "submission_id", columnDefinition = "CHAR(36)")
    private UUID submissionId;

    /** Стоимость в минорных единицах валюты. */
    @Column(name = "price_minor")
    private Long priceMinor;

    /** Код валюты (ISO 4217). */
    @Column(name = "currency", length = 3)
    private String currency;

    /** Оплаченная сумма в минорных единицах валюты. */
    @Column(name = "paid_minor")
    private Long paidMinor;

    /** Момент оплаты. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "paid_at")
    private Date paidAt;

    /** Id платёжного заказа. */
    @Column(name = "payment_order_id", length = 64)
    private String paymentOrderId;

    /** Ссылка на оплату. */
    @Column(name = "payment_url", length = 1000)
    private String paymentUrl;

    /** Ссылка для подключения к встрече. */
    @Column(name = "booking_join_url", length = 1000)
    private String bookingJoinUrl;

    /** Комментарий к бронированию. */
    @Column(name = "booking_comment", length = 2000)
    private String bookingComment;

    /** Момент отписки от уведомлений по бронированию. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "booking_unsubscribed_at")
    private Date bookingUnsubscribedAt;

    /** Состояние оплаты строкой: отдельная ось от {@link #status}. */
    @Column(name = "payment_status", length = 16)
    private String paymentStatus;

    /** Кто отметил оплату. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "paid_by", columnDefinition = "CHAR(36)")
    private UUID paidBy;

    /** Происхождение записи строкой. */
    @Column(name = "source", length = 16)
    private String source;

    /** Источник hold-а. */
    @Column(name = "hold_source", length = 64)
    private String holdSource;

    /** Момент, с которого запись перенесена. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "rescheduled_from")
    private Date rescheduledFrom;

    /** Момент отмены. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "cancelled_at")
    private Date cancelledAt;

    /** Причина отмены. */
    @Column(name = "cancel_reason", length = 500)
    private String cancelReason;

    /** Кто отменил; nullable. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "cancelled_by", columnDefinition = "CHAR(36)")
    private UUID cancelledBy;

    /** Момент создания. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /** Момент последнего изменения. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * The value is parsed from the stored string on each call. The field itself stays a String.
     */
    public AppointmentStatus status() {
        return AppointmentStatus.of(status);
    }

    /**
     * Hold протух: запись в статусе HELD, чей {@code holdExpiresAt}
     * строго раньше {@code now}.
     */
    public boolean holdExpired(Date now) {
        // A HELD record with no holdExpiresAt never counts as expired. The check is strict, so a
        // hold expiring exactly at now is still live.
        return status() == AppointmentStatus.HELD
                && holdExpiresAt != null
                && holdExpiresAt.before(now);
    }

    /**
     * Занимает ли запись время: статус удерживает время
     * ({@link AppointmentStatus#holdsTime()}) и hold не протух.
     */
    public boolean occupiesTime(Date now) {
        // A time-holding status stops occupying time once its hold expires. For statuses other
        // than HELD, holdExpiresAt has no effect, because holdExpired is then always false.
        return status().holdsTime()
                && !holdExpired(now);
    }

    /**
     * Ключ слота: {@code staffUserId + ":" + startAt в миллисекундах}.
     * NULL, если любой из аргументов NULL.
     */
    public static String slotKeyOf(UUID staffUserId, Date startAt) {
        // A missing staff member or start yields a null key rather than a partial one. The
        // slot_key column accepts null.
        if (staffUserId == null || startAt == null) {
            return null;
        }
        // Gives the staff UUID's 36-character text, a colon, then epoch milliseconds. For example,
        // a start 1000 ms after the epoch yields "<uuid>:1000". This fits the 96-character column.
        return staffUserId + ":" + startAt.getTime();
    }
}
