/*
 * Every ten minutes by default, starting two minutes after startup, asks the model registry to
 * refresh connection prices and logs how many models changed; the job is not created in the
 * desktop profile.
 */
package com.eldanix.scheduling;

import com.eldanix.ai.registry.AiModels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Периодически обновляет цены подключений у моделей витрины.
 */
@Service
@Profile("!desktop")
public class AiPriceRefreshJob {

    private static final Logger log = LoggerFactory.getLogger(AiPriceRefreshJob.class);

    private final AiModels models;

    public AiPriceRefreshJob(AiModels models) {
        this.models = models;
    }

    @Scheduled(fixedDelayString = "${ai.registry.price-refresh-delay-ms:600000}",
            initialDelayString = "${ai.registry.price-refresh-initial-delay-ms:120000}")
    public void refresh() {
        try {
            int updated = models.refreshPrices();
            // A run that changed nothing writes no log line.
            if (updated > 0) {
                log.info("ai-registry: цены обновлены у {} моделей витрины", updated);
            }
        } catch (RuntimeException failure) {
            log.warn("ai-registry: прайсы подключений не обновлены: {}", failure.toString());
        }
    }
}
