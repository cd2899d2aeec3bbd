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
 * Установка, подключённая к шлюзу, и её пакет.
 * <p>
 * Хранится хэш токена установки, а не сам токен.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_gate_installation")
public class AiGateInstallation {

    /**
     * The id is 36-character text with no generator, so it must be set before saving.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /**
     * Required, at most 128 characters.
     */
    @Column(nullable = false, length = 128)
    private String name;

    /** Хэш токена установки, не сам токен. */
    @Column(name = "token_hash", nullable = false, length = 64)
    private String tokenHash;

    /** Пакет установки в микро-USD. */
    @Column(name = "balance_micro_usd", nullable = false)
    private long balanceMicroUsd;

    /**
     * Явный запрет; учитывается вместе с {@link #status} в {@link #isDisabled()}.
     */
    @Column
    private Boolean disabled;

    /**
     * Собственный тариф установки, мкд USD за миллион токенов; пусто или не больше нуля —
     * общий тариф дня из {@link AiDonorPrice}.
     */
    @Column(name = "price_micro_usd_per_m")
    private Long priceMicroUsdPerMillion;

    /** Лимиты токенов за час, день и месяц. */
    @Column(name = "limit_tokens_hour")
    private Long limitTokensHour;

    @Column(name = "limit_tokens_day")
    private Long limitTokensDay;

    @Column(name = "limit_tokens_month")
    private Long limitTokensMonth;

    /** Потолок цены, мкд USD за миллион токенов. */
    @Column(name = "max_price_micro_usd_per_m")
    private Long maxPriceMicroUsdPerMillion;

    /** {@code SUSPENDED} отключает установку. */
    @Column(length = 16)
    private String status;

    @Column(name = "created_at")
    private Date createdAt;

    /**
     * No lifecycle annotation fills these timestamps, so whoever saves the entity has to set them.
     */
    @Column(name = "updated_at")
    private Date updatedAt;

    /** Отключена явным флагом или статусом {@code SUSPENDED}. */
    public boolean isDisabled() {
        // A null flag counts as enabled. The status comparison ignores case, so "suspended" also
        // disables the installation. A null status does not.
        return Boolean.TRUE.equals(disabled) || "SUSPENDED".equalsIgnoreCase(status);
    }
}
