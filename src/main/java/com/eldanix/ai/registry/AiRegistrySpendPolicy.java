/*
 * Answers the spend engine's questions from node settings as the primary AiSpendPolicy: mode,
 * markup, whether a feature is allowed in a workspace, user limits, the own-key fee and model
 * prices. Optional collaborators (pool, limits, notifications, auto top-up, providers) may be
 * null, and the methods then fall back to an empty, permissive or zero result. afterSettle runs
 * after a charge: it records the user's spend, raises threshold notifications and then checks auto
 * top-up. Prices are looked up in the model showcase first and in the core catalog second.
 */
package com.eldanix.ai.registry;

import com.eldanix.ai.credits.AiAutoTopup;
import com.eldanix.ai.credits.AiNotifications;
import com.eldanix.ai.credits.AiUserLimits;
import com.eldanix.aigate.AiCatalog;
import com.eldanix.aigate.AiPool;
import com.eldanix.aigate.AiSpend;
import com.eldanix.aigate.AiSpendPolicy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Политика списания по настройкам узла: режим, наценка, выключатели функций,
 * лимиты пользователей и цены витрины моделей; каталог ядра — запасной источник цен.
 */
@Component
@Primary
public class AiRegistrySpendPolicy implements AiSpendPolicy {

    private final AiNodeSettings settings;
    private final AiFeatureToggles toggles;
    private final AiModels models;
    private final AiCatalog catalog;
    private final AiUserLimits limits;
    private final ObjectProvider<AiPool> pool;
    private final AiNotifications notifications;
    private final AiAutoTopup autoTopup;
    /**
     * Not final, because it is filled by optional setter injection. While it is null, the own-key
     * fee is always 0.
     */
    private AiProviders providers;

    public AiRegistrySpendPolicy(AiNodeSettings settings, AiFeatureToggles toggles,
                                 AiModels models, AiCatalog catalog, AiUserLimits limits) {
        // This constructor leaves pool, notifications and autoTopup null, so pool() is empty and
        // those steps in afterSettle are skipped.
        this(settings, toggles, models, catalog, limits, null, null, null);
    }

    @Autowired
    public AiRegistrySpendPolicy(AiNodeSettings settings, AiFeatureToggles toggles,
                                 AiModels models, AiCatalog catalog, AiUserLimits limits,
                                 ObjectProvider<AiPool> pool,
                                 AiNotifications notifications, AiAutoTopup autoTopup) {
        this.settings = settings;
        this.toggles = toggles;
        this.models = models;
        this.catalog = catalog;
        this.limits = limits;
        this.pool = pool;
        this.notifications = notifications;
        this.autoTopup = autoTopup;
    }

    @Override
    public Optional<AiPool> pool() {
        // getIfAvailable gives null when no AiPool bean exists, and that null is wrapped as an
        // empty Optional.
        return pool == null ? Optional.empty() : Optional.ofNullable(pool.getIfAvailable());
    }

    @Override
    public AiSpend.Mode mode() {
        return settings.mode();
    }

    @Override
    public int markupBp() {
        // A negative markup is clamped to zero; for example, -50 bp becomes 0.
        return Math.max(0, settings.get().getMarkupBp());
    }

    @Override
    public boolean featureAllowed(UUID workspaceId, String feature) {
        // A known feature follows only the workspace toggle here; the node toggle is not
        // consulted.
        return AiFeature.of(feature)
                .map(f -> toggles.workspaceEnabled(workspaceId, f))
                .orElse(true); // неизвестная функция — не наш выключатель, не запираем
    }

    @Override
    public boolean userAllows(UUID workspaceId, UUID userId, long estimateMicroUsd) {
        // Without a limits service every spend estimate is allowed.
        return limits == null || limits.allows(workspaceId, userId, estimateMicroUsd);
    }

    @Override
    public void afterSettle(UUID workspaceId, UUID userId, long chargedMicroUsd) {
        // A null workspace skips all later steps, including recording spend against the user's
        // limit.
        if (workspaceId == null) return;
        if (limits != null) limits.spend(workspaceId, userId, chargedMicroUsd);
        if (notifications != null) {
            // Pool thresholds are checked at 100 and then at 80, followed by the user's personal
            // threshold.
            notifications.poolThreshold(workspaceId, 100);
            notifications.poolThreshold(workspaceId, 80);
            notifications.personalThreshold(workspaceId, userId);
        }
        // После списания проверяем, не пора ли автопополнение.
        if (autoTopup != null) autoTopup.topUpIfNeeded(workspaceId);
    }

    @Autowired(required = false)
    void setProviders(AiProviders providers) {
        this.providers = providers;
    }

    @Override
    public int ownKeyFeeBp(UUID workspaceId, String modelId) {
        // The model is resolved by model id only.
        return feeFor(workspaceId, () -> models.findByModelId(modelId));
    }

    @Override
    public int ownKeyFeeBp(UUID workspaceId, UUID modelRowId, String modelId) {
        // The row id is tried first; the lookup falls back to the model id only when no row is
        // found.
        return feeFor(workspaceId, () -> models.find(modelRowId)
                .or(() -> models.findByModelId(modelId)));
    }

    /**
     * Сбор за свой ключ берётся, только если модель обслуживает провайдер того же типа,
     * что и один из провайдеров пространства.
     */
    private int feeFor(UUID workspaceId, Supplier<Optional<AiModel>> row) {
        if (providers == null || workspaceId == null) return 0;
        List<AiProvider> own = providers.forWorkspace(workspaceId);
        if (own.isEmpty()) return 0; // нет своего ключа — не платим за своё
        // This is the type of the provider that serves the model. If the model or its provider
        // cannot be found, type stays null and no fee is charged.
        String type = row.get().flatMap(m -> providers.find(m.getProviderId()))
                .map(AiProvider::getType).orElse(null);
        // Модель провайдера другого типа — свой ключ не использован, сбора нет.
        boolean served = type != null
                && own.stream().anyMatch(p -> type.equalsIgnoreCase(p.getType()));
        // Types are compared case-insensitively, so a workspace provider of type "OpenAI" matches
        // a model served by type "openai", and the node's workspace key fee in basis points
        // applies.
        return served ? settings.get().getWorkspaceKeyFeeBp() : 0;
    }

    @Override
    public Optional<AiCatalog.Price> priceOf(String modelId) {
        // Сначала цена витрины моделей, затем каталог ядра.
        Optional<AiCatalog.Price> local = models.priceOf(modelId);
        // The catalog is consulted only when the showcase has no price for the model.
        return local.isPresent() ? local : catalog.priceOf(modelId);
    }

    @Override
    public Optional<AiCatalog.Price> priceOf(UUID modelRowId, String modelId) {
        // The price of the model row wins. If the row or its price is missing, the lookup falls
        // back to priceOf(modelId), which tries the showcase and then the catalog.
        return models.find(modelRowId).flatMap(models::priceOf).or(() -> priceOf(modelId));
    }
}
