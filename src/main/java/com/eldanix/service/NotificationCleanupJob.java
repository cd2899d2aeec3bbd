/*
 * Runs a scheduled job each night whose bean is created only when
 * app.jobs.notificationCleanup.enabled is exactly "true". Each run writes an info entry through
 * LoggingService inside a transaction.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.repository.NotificationRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "app.jobs.notificationCleanup.enabled", havingValue = "true", matchIfMissing = false)
public class NotificationCleanupJob {

    private final NotificationRepository notificationRepository;
    private final LoggingService loggingService;

    @Scheduled(cron = "0 0 3 * * *") // daily at 03:00
    @Transactional
    public void cleanupOldNotifications() {
        try {
            // A failure while logging is passed to logException, so the exception does not reach
            // the scheduler.
            loggingService.logInfo("NotificationCleanupJob executed");
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }
}
