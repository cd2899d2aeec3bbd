package com.eldanix.ai.registry;

import java.util.LinkedHashMap;
import java.util.Map;

/** Перевод карт «по фиче» в карты по имени фичи. */
public final class AiFeatureNames {

    private AiFeatureNames() {
    }

    /** Ключи-фичи заменяются их именами; порядок входной карты сохраняется. */
    public static <T> Map<String, T> of(Map<AiFeature, T> source) {
        Map<String, T> named = new LinkedHashMap<>();
        // Each key becomes the constant's name, for example ASSISTANT becomes "ASSISTANT". A null
        // source throws NullPointerException.
        source.forEach((feature, value) -> named.put(feature.name(), value));
        return named;
    }
}
