package com.eldanix.service.meetinganalysis.ai;

/**
 * The model settings one analysis stage is called with: who serves it, over
 * which wire protocol, which model, and the limits of one call.
 *
 * @param maxOutputTokens may be null: no output limit is sent
 * @param store           may be null: the provider's default applies
 */
public record StageModelConfig(
        String provider,
        String protocol,
        String model,
        String endpoint,
        String apiKey,
        Integer maxOutputTokens,
        String reasoningEffort,
        String verbosity,
        boolean supportsReasoning,
        boolean supportsVerbosity,
        Boolean store,
        int connectTimeoutMs,
        int readTimeoutMs,
        int maxAttempts) {

    /** A stage can be called when it names a protocol, a model and an endpoint. */
    public boolean isUsable() {
        return present(protocol) && present(model) && present(endpoint);
    }

    private static boolean present(String value) {
        return value != null && !value.isBlank();
    }
}
