package com.eldanix.ai.registry;

import com.eldanix.aigate.AiSpend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Режим ноды (UNLIMITED, QUOTA, SALE) и то, как она продаёт токены:
 * платёжный провайдер, валюта, пакеты, наценки.
 */
@Service
public class AiNodeSettings {

    private final AiNodeSettingsRepository settings;
    private final AiModels models;

    // @Lazy разрывает цикл: AiModels зависит от этой службы, а она — от AiModels.
    public AiNodeSettings(AiNodeSettingsRepository settings, @Lazy AiModels models) {
        this.settings = settings;
        this.models = models;
    }

    /** Реестр проинициализирован? */
    public boolean registryInitialized() {
        return get().isRegistryInitialized();
    }

    /** Отметить реестр проинициализированным. */
    public void markRegistryInitialized() {
        AiNodeSettingsRow row = get();
        // Saves only on the first call; later calls change nothing.
        if (!row.isRegistryInitialized()) {
            row.setRegistryInitialized(true);
            settings.save(row);
        }
    }

    public AiNodeSettingsRow get() {
        // Settings live in a single row with id 1, created and saved on first read, so any getter
        // may write.
        return settings.findById((short) 1).orElseGet(() -> {
            AiNodeSettingsRow fresh = new AiNodeSettingsRow();
            fresh.setId((short) 1);
            fresh.setUpdatedAt(new Date());
            return settings.save(fresh);
        });
    }

    public AiNodeSettingsRow save(AiNodeSettingsRow incoming) {
        AiNodeSettingsRow row = get();
        // mode и paymentProvider: не пришло — оставили как было. Валидируем РЕЗУЛЬТАТ,
        // а не только пришедшие поля.
        String mode = incoming.getMode() == null ? row.getMode() : incoming.getMode();
        String provider = keep(incoming.getPaymentProvider(), row.getPaymentProvider());
        // SALE is checked against the merged mode and provider, so switching the provider to none
        // while already in SALE is refused too.
        if ("SALE".equals(mode)) {
            requireSaleIsPossible(provider);
        }
        row.setMode(mode);
        row.setPaymentProvider(provider);
        row.setCurrency(keep(incoming.getCurrency(), row.getCurrency()));
        // A rate of 0 or below keeps the current one.
        row.setRateMicroUsdPerUnit(incoming.getRateMicroUsdPerUnit() > 0
            ? incoming.getRateMicroUsdPerUnit() : row.getRateMicroUsdPerUnit());
        row.setPackagesJson(keep(incoming.getPackagesJson(), row.getPackagesJson()));
        row.setTariffGrantsJson(keep(incoming.getTariffGrantsJson(), row.getTariffGrantsJson()));
        // From here on, limits, flags and the stale period are always taken from the incoming row,
        // so a caller must send them all or they take the incoming values.
        row.setCreditMicroUsd(incoming.getCreditMicroUsd());
        row.setMarkupBp(incoming.getMarkupBp());
        row.setMarginThresholdBp(incoming.getMarginThresholdBp());
        row.setFallbackLossAlertMicroUsd(incoming.getFallbackLossAlertMicroUsd());
        row.setWorkspaceKeysAllowed(incoming.isWorkspaceKeysAllowed());
        row.setWorkspaceKeyFeeBp(incoming.getWorkspaceKeyFeeBp());
        row.setPremiumAllowed(incoming.isPremiumAllowed());
        // Пустое поле значит «адреса нет», его и пишем.
        row.setMcpUrl(incoming.getMcpUrl());
        row.setCatalogStaleDays(incoming.getCatalogStaleDays());
        row.setUpdatedAt(new Date());
        return settings.save(row);
    }

    /**
     * Право перейти в SALE: нужны включённые платежи, непустая витрина и цена
     * у каждой модели витрины. Иначе — отказ со списком того, чего не хватает.
     */
    private void requireSaleIsPossible(String paymentProvider) {
        List<String> missing = new ArrayList<>();
        // All missing parts are collected before refusing, so the caller sees the full list.
        if (!paymentsEnabled(paymentProvider)) missing.add("PAYMENTS");
        List<AiModel> showcase = models.showcase();
        if (showcase.isEmpty()) missing.add("SHOWCASE");
        else if (showcase.stream().anyMatch(m -> models.priceOf(m.getModelId()).isEmpty())) {
            missing.add("PRICES");
        }
        if (!missing.isEmpty()) {
            throw new AiConfigRefused(
                "Режим продажи не включить: %s".formatted(String.join(", ", missing)), missing);
        }
    }

    /** Оплата идёт картой (провайдер mayak)? */
    public boolean cardPayments() {
        return "mayak".equalsIgnoreCase(get().getPaymentProvider());
    }

    public boolean paymentsEnabled() {
        return paymentsEnabled(get().getPaymentProvider());
    }

    private static boolean paymentsEnabled(String provider) {
        // Blank, or "none" in any case, means payments are off.
        return provider != null && !provider.isBlank() && !"none".equalsIgnoreCase(provider.trim());
    }

    /** Пустое поле = «не трогать»: остаётся текущее значение. */
    private static String keep(String incoming, String current) {
        return incoming == null || incoming.isBlank() ? current : incoming.trim();
    }

    public AiSpend.Mode mode() {
        String mode = get().getMode();
        // A null or unrecognized mode falls back to UNLIMITED.
        return switch (mode == null ? "UNLIMITED" : mode) {
            case "SALE" -> AiSpend.Mode.SALE;
            case "QUOTA" -> AiSpend.Mode.QUOTA;
            default -> AiSpend.Mode.UNLIMITED;
        };
    }

    /** Адрес MCP из настроек ноды. */
    public String mcpUrl() {
        return get().getMcpUrl();
    }
}
