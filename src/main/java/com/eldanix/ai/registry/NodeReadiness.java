package com.eldanix.ai.registry;

import java.util.List;
import java.util.Map;

/** Снимок готовности узла: подсервисы, функции и предупреждения. */
public record NodeReadiness(boolean aiEnabled, List<Link> links, Map<AiFeature, FeatureState> features, List<Alert> alerts) {
}
