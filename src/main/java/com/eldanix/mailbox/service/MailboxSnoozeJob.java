package com.eldanix.mailbox.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Поллер возврата отложенных писем. Работает только в профиле {@code server}. Сбой не валит
 * приложение: он пишется в лог, а следующий тик повторит попытку.
 *
 * <p>Первая проверка — с задержкой после старта.</p>
 */
@Component
@Profile("server")
public class MailboxSnoozeJob {

    private static final Logger log = LoggerFactory.getLogger(MailboxSnoozeJob.class);

    private final MailboxSnoozeService snoozes;

    public MailboxSnoozeJob(MailboxSnoozeService snoozes) {
        this.snoozes = snoozes;
    }

    /**
     * Defaults are 30 s after startup, then 60 s after the previous run ends. With a fixed delay,
     * runs never overlap.
     */
    @Scheduled(
            initialDelayString = "${mailbox.snooze.initial-delay-ms:30000}",
            fixedDelayString = "${mailbox.snooze.interval-ms:60000}")
    public void resurface() {
        try {
            // The count includes the bulk remainder, which gets no push.
            int returned = snoozes.resurfaceDue();
            if (returned > 0) {
                log.info("Напоминания писем: вернулось {}", returned);
            }
        } catch (Exception failure) {
            // Следующий тик повторит возврат.
            log.warn("Напоминания писем не прошли. причина={}", failure.getClass().getSimpleName());
        }
    }
}
