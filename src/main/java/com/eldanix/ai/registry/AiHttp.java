package com.eldanix.ai.registry;

/**
 * Граница исходящего HTTP.
 */
public interface AiHttp {

    /** GET с коротким таймаутом. */
    AiHttpAnswer get(String url, String apiKey);

    /** POST JSON-тела с долгим таймаутом. */
    AiHttpAnswer post(String url, String apiKey, String json);
}
