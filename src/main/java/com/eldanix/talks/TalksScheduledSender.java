/*
 * Polling job, inactive under the desktop profile, that has the service requeue stuck sends and
 * then delivers each message it claims.
 */
package com.eldanix.talks;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Периодически возвращает зависшие отправки в очередь и доставляет наступившие отложенные сообщения. */
@Component
@Profile("!desktop")
public class TalksScheduledSender {
    private static final Logger log =
            LoggerFactory.getLogger(TalksScheduledSender.class);
    private final TalksScheduledService service;

    public TalksScheduledSender(TalksScheduledService service) { this.service = service; }

    /**
     * With a fixed delay, each run starts poll-ms after the previous one ends, 5000 ms by default,
     * so runs never overlap.
     */
    @Scheduled(fixedDelayString = "${talks.scheduled.poll-ms:5000}")
    public void tick() {
        try {
            service.requeueStuck();
            // A failure in any deliver call ends this round, so the remaining claimed ids are not
            // delivered in it.
            for (java.util.UUID id : service.claimDue()) service.deliver(id);
        } catch (RuntimeException e) {
            log.debug("Отложенные: круг пропущен: {}", e.toString());
        }
    }
}
