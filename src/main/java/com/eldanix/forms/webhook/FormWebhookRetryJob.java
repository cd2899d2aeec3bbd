package com.eldanix.forms.webhook;

import java.time.Duration;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Шедулинг периодических задач вебхуков: повтор просроченных доставок и ретенция их журнала.
 * Логика — в {@link FormWebhookDispatcher#sweepDue} и {@link FormWebhookDeliveryStore#purgeFinishedBefore},
 * тут только шедулинг; интервалы задаются свойствами
 * ({@code layers.forms.webhooks.retry.*} и {@code layers.forms.webhooks.purge.*}).
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class FormWebhookRetryJob {

    /** Сколько хранить завершённые доставки в журнале. */
    static final Duration RETENTION = Duration.ofDays(30);

    private final FormWebhookDispatcher dispatcher;
    private final FormWebhookDeliveryStore store;

    /** Повтор просроченных доставок; задержка — {@code layers.forms.webhooks.retry.fixedDelayMs}. */
    @Scheduled(fixedDelayString = "${layers.forms.webhooks.retry.fixedDelayMs:60000}",
            initialDelayString = "${layers.forms.webhooks.retry.initialDelayMs:60000}")
    public void retryDue() {
        // With fixedDelay, the next sweep starts only after the previous one finishes, so sweeps
        // never overlap on one node. Across nodes, claim keeps a delivery from being taken twice.
        try {
            dispatcher.sweepDue();
        } catch (RuntimeException e) {
            log.warn("form webhooks: обход повторов упал: {}", e.toString());
        }
    }

    /** Чистка журнала — срок из {@link #RETENTION}; когда — {@code layers.forms.webhooks.purge.cron}. */
    @Scheduled(cron = "${layers.forms.webhooks.purge.cron:0 17 4 * * *}")
    public void purgeJournal() {
        try {
            // The cutoff is now minus 30 days, compared against createdAt rather than completion
            // time. Only terminal rows are removed.
            int n = store.purgeFinishedBefore(new Date(System.currentTimeMillis() - RETENTION.toMillis()));
            if (n > 0) {
                log.info("form webhooks: из журнала убрано {} старых доставок", n);
            }
        } catch (RuntimeException e) {
            log.warn("form webhooks: уборка журнала упала: {}", e.toString());
        }
    }
}
