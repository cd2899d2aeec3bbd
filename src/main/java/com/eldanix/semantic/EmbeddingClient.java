package com.eldanix.semantic;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Text embedding provider.
 */
public interface EmbeddingClient {
    /** Model id written next to every vector. */
    String model();

    /**
     * No contract is stated here for null arguments. The OpenAI client decides using only its
     * configured provider and resolved route, and does not read either argument.
     */
    boolean isAvailable(UUID userId, String overrideApiKey);

    /** Embeds one query string. Empty for blank text, when unavailable or on error. */
    default Optional<float[]> embed(String text, UUID userId, String overrideApiKey) {
        if (text == null || text.isBlank()) return Optional.empty();
        List<float[]> vectors = embedBatch(List.of(text), userId, overrideApiKey).vectors();
        // An empty batch maps to an empty result. A null first element also maps to empty rather
        // than a present null.
        return vectors.isEmpty() ? Optional.empty() : Optional.ofNullable(vectors.get(0));
    }

    /**
     * Embed many texts in one request, preserving input order. Empty batch when
     * unavailable or on transport/shape error.
     */
    Batch embedBatch(List<String> texts, UUID userId, String overrideApiKey);

    /**
     * @param vectors one vector per input, in order (all present)
     * @param promptTokens 0 when the provider reports no usage
     * @param model answered model id, or {@code null} when unknown
     */
    record Batch(List<float[]> vectors, int promptTokens, String model) {
        /**
         * This is the shared "nothing embedded" result: no vectors, zero tokens and an unknown
         * model. Callers test it with isEmpty().
         */
        public static final Batch EMPTY = new Batch(List.of(), 0, null);

        /**
         * The model is left null here, meaning the answered model is unknown.
         */
        public Batch(List<float[]> vectors, int promptTokens) {
            this(vectors, promptTokens, null);
        }

        public boolean isEmpty() {
            return vectors.isEmpty();
        }
    }
}
