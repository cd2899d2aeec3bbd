package com.eldanix.ai.registry;

import java.util.Optional;

/**
 * HTTP GET для прайсов провайдера.
 */
public interface AiPriceHttp {
    /** Тело успешного (2xx) ответа или empty при любом сбое. */
    Optional<String> get(String url);
}
