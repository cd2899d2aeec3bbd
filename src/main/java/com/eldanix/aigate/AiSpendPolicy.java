package com.eldanix.aigate;

import java.util.Optional;
import java.util.UUID;

/**
 * Политика биллинга для {@link AiSpend}: режим, разрешения, цены, пул и комиссии.
 */
public interface AiSpendPolicy {

    AiSpend.Mode mode();

    boolean featureAllowed(UUID workspaceId, String feature);

    Optional<AiCatalog.Price> priceOf(String modelId);

    /** Цена по строке каталога; по умолчанию — по идентификатору модели. */
    default Optional<AiCatalog.Price> priceOf(UUID modelRowId, String modelId) {
        // The row id is ignored by default, so models sharing an id get one price.
        return priceOf(modelId);
    }

    /** Личный лимит пользователя; по умолчанию не ограничивает. */
    default boolean userAllows(UUID workspaceId, UUID userId, long estimateMicroUsd) {
        return true;
    }

    /** Пул, со счёта которого идут списания вместо кошелька пространства. */
    default Optional<AiPool> pool() {
        return Optional.empty();
    }

    /** Комиссия в базисных пунктах при собственном ключе; 0 — ключ платформы. */
    default int ownKeyFeeBp(UUID workspaceId, String modelId) {
        return 0;
    }

    /**
     * The row id is ignored by default. A result above 0 is what AiSpend treats as an own key.
     */
    default int ownKeyFeeBp(UUID workspaceId, UUID modelRowId, String modelId) {
        return ownKeyFeeBp(workspaceId, modelId);
    }

    /** Наценка в базисных пунктах, если нет правила наценки. */
    default int markupBp() {
        return 0;
    }

    /** Вызывается после каждого списания. */
    default void afterSettle(UUID workspaceId, UUID userId, long chargedMicroUsd) {
    }

    static AiSpendPolicy permissive(AiCatalog catalog) {
        // Every feature is allowed, there is no pool, and nothing is held.
        return of(AiSpend.Mode.UNLIMITED, catalog);
    }

    /** Политика с заданным режимом, всё разрешающая, с ценами из каталога. */
    static AiSpendPolicy of(AiSpend.Mode mode, AiCatalog catalog) {
        return new AiSpendPolicy() {
            @Override
            public AiSpend.Mode mode() {
                return mode;
            }

            @Override
            public boolean featureAllowed(UUID workspaceId, String feature) {
                return true;
            }

            @Override
            public Optional<AiCatalog.Price> priceOf(String modelId) {
                // With no catalog every price is empty, so AiSpend counts cost as 0 and logs a
                // warning.
                return catalog == null ? Optional.empty() : catalog.priceOf(modelId);
            }
        };
    }
}
