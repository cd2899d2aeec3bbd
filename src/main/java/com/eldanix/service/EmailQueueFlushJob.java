/*
 * Periodically calls flushNow on the email service inside a background database route scope named
 * for this job.
 */
package com.eldanix.service;

import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Registered only when app.jobs.emailQueueFlush.enabled is true; a missing property leaves it off.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "app.jobs.emailQueueFlush.enabled", havingValue = "true", matchIfMissing = false)
public class EmailQueueFlushJob {
    private final EmailNotificationService emailQueue;

    /**
     * Each run starts 3 s by default after the previous one ends; the first waits 60 s.
     */
    @Scheduled(
            fixedDelayString = "${app.jobs.emailQueueFlush.delayMs:3000}",
            initialDelayString = "${app.jobs.emailQueueFlush.initialDelayMs:60000}"
    )
    public void run() {
        // try-with-resources closes the scope even if flushNow throws.
        try (DbBackgroundSqlRouteContext.Scope ignored = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("email-queue-flush")
        )) {
            emailQueue.flushNow();
        }
    }
}
