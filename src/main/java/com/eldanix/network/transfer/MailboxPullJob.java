package com.eldanix.network.transfer;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Периодический pull из почтовых ящиков узла на хостах: почта, адресованная
 * узлу в его отсутствие, паркуется хостом и забирается при следующем проходе.
 * <p>
 * Запуск через {@code runSingleton}: на нескольких репликах ящик опрашивается
 * ровно одним узлом.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "network.mailbox.pull.enabled",
        havingValue = "true", matchIfMissing = true)
public class MailboxPullJob {

    private static final Logger log = LoggerFactory.getLogger(MailboxPullJob.class);

    private final ClusterJobRunner clusterJobRunner;
    private final MailboxPullService pull;

    /**
     * By default, ticks run 5 minutes apart, starting 90 s after startup.
     */
    @Scheduled(fixedDelayString = "${network.mailbox.pull.fixedDelayMs:300000}",
               initialDelayString = "${network.mailbox.pull.initialDelayMs:90000}")
    public void tick() {
        // The 5-minute duration equals the default 300000 ms delay between ticks.
        clusterJobRunner.runSingleton("networkMailboxPull",
                Duration.ofMinutes(5), this::sweep);
    }

    private void sweep() {
        // A failed sweep is only logged here, and the next tick tries again.
        try {
            pull.pullDue();
        } catch (RuntimeException e) {
            log.warn("network: mailbox pull sweep failed: {}", e.toString());
        }
    }
}
