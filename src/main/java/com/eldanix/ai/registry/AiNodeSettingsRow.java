package com.eldanix.ai.registry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Единственная строка настроек AI-узла: id фиксирован ({@link #ONLY_ROW}).
 */
@Getter
@Setter
@Entity
@Table(name = "ai_node_settings")
public class AiNodeSettingsRow {

    /**
     * Every new instance defaults to this id, so saving a fresh object writes to the same single
     * row instead of adding another.
     */
    public static final short ONLY_ROW = 1;

    // ——— Режим монетизации ———
    public static final String MODE_SALE = "SALE";
    public static final String MODE_QUOTA = "QUOTA";
    public static final String MODE_UNLIMITED = "UNLIMITED";

    @Id
    @Column(nullable = false)
    private Short id = ONLY_ROW;

    // SALE / QUOTA / UNLIMITED. Default — UNLIMITED.
    @Column(length = 16, nullable = false)
    private String mode = MODE_UNLIMITED;

    /**
     * 10_000 micro-USD equals $0.01.
     */
    @Column(name = "credit_micro_usd", nullable = false)
    private long creditMicroUsd = 10_000L;

    /**
     * Basis points, where 100 bp is 1%. A new row defaults to 0.
     */
    @Column(name = "markup_bp", nullable = false)
    private int markupBp;

    // Порог маржи наценки в базисных пунктах. Дефолт 2000 (20%).
    @Column(name = "margin_threshold_bp", nullable = false)
    private int marginThresholdBp = 2000;

    // Порог алерта о потерях на фолбэках, micro-USD. Дефолт $5.
    @Column(name = "fallback_loss_alert_micro_usd", nullable = false)
    private long fallbackLossAlertMicroUsd = 5_000_000L;

    @Column(name = "workspace_keys_allowed", nullable = false)
    private boolean workspaceKeysAllowed = false;

    // Сбор за использование ключей воркспейса, в базисных пунктах.
    @Column(name = "workspace_key_fee_bp", nullable = false)
    private int workspaceKeyFeeBp = 500;

    @Column(name = "premium_allowed", nullable = false)
    private boolean premiumAllowed = true;

    // MCP-URL узла.
    @Column(name = "mcp_url", length = 500)
    private String mcpUrl;
    // Дней, после которых каталог считается устаревшим.
    @Column(name = "catalog_stale_days", nullable = false)
    private int catalogStaleDays = 90;
    /**
     * False on a newly created row.
     */
    @Column(name = "registry_initialized", nullable = false)
    private boolean registryInitialized;
    @Column(name = "updated_at")
    private java.util.Date updatedAt;

    // none / mayak / invoice.
    @Column(name = "payment_provider", length = 16, nullable = false)
    private String paymentProvider = PROVIDER_NONE;
    /**
     * Defaults to USD with a rate of 1_000_000 micro-USD per unit, so one unit is one dollar.
     * Change the two values together.
     */
    @Column(length = 8, nullable = false)
    private String currency = "USD";
    // Стоимость одной единицы валюты в micro-USD.
    @Column(name = "rate_micro_usd_per_unit", nullable = false)
    private long rateMicroUsdPerUnit = 1_000_000L;
    // Срок счёта, дней.
    @Column(name = "invoice_days", nullable = false)
    private int invoiceDays = 5;
    /**
     * Nullable, unlike the other amounts, so null stays distinct from an explicit 0.
     */
    @Column(name = "default_user_limit_micro_usd")
    private Long defaultUserLimitMicroUsd;
    // Демо-грант, micro-USD.
    @Column(name = "demo_grant_micro_usd", nullable = false)
    private long demoGrantMicroUsd = 0L;
    // Гранты тарифов, JSON.
    @Column(name = "tariff_grants_json", columnDefinition = "TEXT")
    private String tariffGrantsJson;
    // Пакеты пополнения, JSON.
    @Column(name = "packages_json", columnDefinition = "TEXT")
    private String packagesJson;
    // Реквизиты для счёта.
    @Column(name = "invoice_requisites", columnDefinition = "TEXT")
    private String invoiceRequisites;
    @Column(name = "launched_at")
    private java.util.Date launchedAt;

    /**
     * These are referenced by the paymentProvider initializer above. That works because static
     * constants are set before any instance field.
     */
    public static final String PROVIDER_NONE = "none";
    public static final String PROVIDER_MAYAK = "mayak";
    public static final String PROVIDER_INVOICE = "invoice";
}
