package com.eldanix.ai.registry;

import java.util.Map;

/**
 * Готовность функций для рабочего места, разрешение выбирать модель и доступ к премиальным моделям.
 */
public record WorkspaceReadiness(Map<AiFeature, FeatureState> features, boolean modelChoice,
                                 boolean premiumAllowed) {
}
