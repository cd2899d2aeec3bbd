/*
 * JPA entity for one row of the AI model registry in table ai_model. It records which provider
 * offers a model, the provider-side model id, tier, capabilities, listed prices and node-owner
 * price overrides, verification and check dates, display order, and speed and intelligence scores.
 * A new instance starts at STANDARD tier, CHAT capability, enabled, with sort 100.
 */
package com.eldanix.ai.registry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Строка реестра моделей.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_model")
public class AiModel {

    /**
     * The tier column stores one of these three strings.
     */
    public static final String TIER_FAST = "FAST";

    public static final String TIER_STANDARD = "STANDARD";
    public static final String TIER_PREMIUM = "PREMIUM";

    /**
     * Stored as 36-character text, like providerId.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "provider_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID providerId;

    /** Идентификатор модели у провайдера. */
    @Column(name = "model_id", length = 128, nullable = false)
    private String modelId;

    @Column(length = 120)
    private String label;

    /** Уровень: FAST / STANDARD / PREMIUM. */
    @Column(length = 16, nullable = false)
    private String tier = TIER_STANDARD;

    @Column(length = 200)
    private String purpose;

    /** Возможности модели ({@code AiCapability}). */
    @Column(length = 200, nullable = false)
    private String capabilities = AiCapability.CHAT.name();

    /**
     * Prices are nullable Long, so an unset price stays null and is not confused with 0.
     */
    @Column(name = "cost_in")
    private Long costIn;

    @Column(name = "cost_cached")
    private Long costCached;

    @Column(name = "cost_out")
    private Long costOut;

    @Column(name = "cost_reasoning")
    private Long costReasoning;

    @Column(name = "cost_minute")
    private Long costMinute;

    /** Цены, заданные владельцем узла поверх {@code cost*}. */
    @Column(name = "override_in")
    private Long overrideIn;

    @Column(name = "override_cached")
    private Long overrideCached;

    @Column(name = "override_out")
    private Long overrideOut;

    @Column(name = "override_reasoning")
    private Long overrideReasoning;

    @Column(name = "override_minute")
    private Long overrideMinute;

    @Column(nullable = false)
    private boolean verified;

    /**
     * This holds a calendar date without a time, unlike the Date timestamps in this class.
     */
    @Column(name = "catalog_checked_at")
    private LocalDate catalogCheckedAt;

    @Column(name = "prices_updated_at")
    private Date pricesUpdatedAt;

    /**
     * Field initialisers only apply to instances created with new; rows loaded by JPA take the
     * stored values.
     */
    @Column(nullable = false)
    private boolean enabled = true;

    /** Порядок вывода. */
    @Column(nullable = false)
    private int sort = 100;

    /**
     * Short wrappers allow an unrated model to keep null.
     */
    @Column
    private Short speed;

    @Column
    private Short intelligence;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
