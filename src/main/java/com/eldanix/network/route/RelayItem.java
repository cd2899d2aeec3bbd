package com.eldanix.network.route;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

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
 * Запись очереди ретрансляции: запечатанный конверт {@link #sealedEnvelopeBlob}, принятый для пересылки
 * ноде-получателю. Состояние пересылки хранится в {@link #forwardStatus}, срок хранения — в
 * {@link #expiresAt}.
 */
@Entity
@Table(
    name = "network_relay_item",
    indexes = {
        @Index(
            name = "idx_network_relay_forward",
            columnList = "forward_status, next_forward_at"),
        @Index(
            name = "idx_network_relay_recipient",
            columnList = "recipient_node_id")
    })
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode
@ToString
public class RelayItem {

    /** Статус цикла пересылки. */
    public enum ForwardStatus {
        /** Ожидает пересылки. */
        NEW,
        /** Переслано. */
        FORWARDED,
        /** Пересылка не удалась. */
        FAILED,
        /** Истёк срок хранения. */
        EXPIRED;

        /**
         * Разбор строкового значения {@code forwardStatus} без учёта регистра; пустое или неизвестное
         * значение даёт {@code fallback}.
         */
        public static ForwardStatus parse(String raw, ForwardStatus fallback) {
            // Null, blank or unknown text never throws and yields the fallback, so a mistyped
            // stored status reads as the fallback. Matching trims and ignores case, so " forwarded
            // " gives FORWARDED.
            if (raw == null || raw.isBlank()) return fallback;
            for (ForwardStatus value : values()) {
                if (value.name().equalsIgnoreCase(raw.trim())) return value;
            }
            return fallback;
        }
    }

    // No generator is declared, so the id must be set before saving. It is stored as 36-character
    // text. Equality and hashCode cover every field, so any setter call changes the hash of an
    // item held in a hash set.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** ID транспортного конверта. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "envelope_id", columnDefinition = "CHAR(36)")
    private UUID envelopeId;

    /** Идентификатор ноды-получателя (к ней пересылается). */
    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    /** Идентификатор ноды-отправителя. */
    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    /** Запечатанный конверт в строковом представлении. */
    @Column(name = "sealed_envelope_blob", columnDefinition = "TEXT")
    private String sealedEnvelopeBlob;

    /** Статус пересылки ({@link ForwardStatus} как имя). */
    @Column(name = "forward_status", length = 16)
    private String forwardStatus;

    /** Потрачено попыток пересылки. */
    @Column(name = "attempts")
    private Integer attempts;

    /** Время последней попытки пересылки. */
    @Column(name = "last_forward_at")
    private Date lastForwardAt;

    /** Причина последней неудачной попытки (для диагностики). */
    @Column(name = "last_forward_error", length = 500)
    private String lastForwardError;

    /** Время следующей попытки пересылки. */
    @Column(name = "next_forward_at")
    private Date nextForwardAt;

    // Nothing in this entity fills the timestamps; whoever creates the item sets them.
    @Column(name = "created_at")
    private Date createdAt;

    /** Граница хранения записи. */
    @Column(name = "expires_at")
    private Date expiresAt;
}
