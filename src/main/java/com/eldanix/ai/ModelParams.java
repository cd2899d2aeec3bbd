package com.eldanix.ai;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Единые правила параметров генерации.
 *
 * <p>Для моделей gpt-5 и o-серии {@code temperature} не передаётся, а лимит
 * выходных токенов идёт как {@code max_completion_tokens}; для остальных —
 * {@code temperature} и {@code max_tokens}. Перегрузки для {@code Map} и {@code ObjectNode}.
 */
public final class ModelParams {

    /** Модели gpt-5 и o-серии. */
    private static final Pattern FIXED_SAMPLING = Pattern.compile("^(gpt-5|o[0-9])");

    private ModelParams() {
    }

    /** {@code true} — модель из gpt-5/o-серии, {@code temperature} ей не передаём. */
    public static boolean hasFixedSampling(String model) {
        // A prefix match after trimming, case-sensitive. "gpt-5-mini", "o3" and "o1-preview"
        // match. "gpt-4o", "omni" and "GPT-5" do not. A null model never matches.
        return model != null && FIXED_SAMPLING.matcher(model.trim()).find();
    }

    /** Выставляет {@code temperature} — только там, где модель её позволяет. */
    public static void temperature(Map<String, Object> body, String model, double value) {
        if (hasFixedSampling(model)) {
            return;
        }
        body.put("temperature", value);
    }

    /** Лимит выходных токенов под новый параметр у gpt-5/o-серии, под старый — у остальных. */
    public static void maxOutputTokens(Map<String, Object> body, String model, int limit) {
        // A null model gets max_tokens.
        body.put(hasFixedSampling(model) ? "max_completion_tokens" : "max_tokens", limit);
    }

    /**
     * Same rule as the Map overload, for Jackson bodies.
     */
    public static void temperature(ObjectNode body, String model, double value) {
        if (hasFixedSampling(model)) {
            return;
        }
        body.put("temperature", value);
    }

    public static void maxOutputTokens(ObjectNode body, String model, int limit) {
        body.put(hasFixedSampling(model) ? "max_completion_tokens" : "max_tokens", limit);
    }
}
