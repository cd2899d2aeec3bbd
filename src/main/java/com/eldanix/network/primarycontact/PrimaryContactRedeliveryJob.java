package com.eldanix.network.primarycontact;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The periodic reception sweep:
 * <ul>
 *   <li>{@link PrimaryContactInboundService#expireSweep} — the expiry sweep;</li>
 *   <li>{@link PrimaryContactActionService#redeliverDue} — redelivery of due items.</li>
 * </ul>
 * The sweep runs under {@link ClusterJobRunner} as a singleton job; a failure in one phase
 * is logged and does not stop the other. Runs only when {@code network.reception.enabled}
 * is on (the default when unset).
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "network.reception.enabled", havingValue = "true", matchIfMissing = true)
public class PrimaryContactRedeliveryJob {

    private final ClusterJobRunner clusterJobRunner;
    private final PrimaryContactInboundService reception;
    private final PrimaryContactActionService actions;

    /**
     * The delay counts from the end of the previous tick, so sweeps never overlap on one node. The
     * first run is one minute after startup with the defaults.
     */
    @Scheduled(fixedDelayString = "${network.reception.redelivery.fixedDelayMs:300000}",
            initialDelayString = "${network.reception.redelivery.initialDelayMs:60000}")
    public void tick() {
        // Only one node runs the sweep under this job name. The five-minute duration equals the
        // default 300000 ms delay.
        clusterJobRunner.runSingleton("networkReceptionRedelivery", Duration.ofMinutes(5), this::sweep);
    }

    /**
     * Only RuntimeException is caught; an Error escapes and skips the remaining phase.
     */
    private void sweep() {
        try {
            reception.expireSweep();
        } catch (RuntimeException e) {
            log.warn("network: reception expiry sweep failed: {}", e.toString());
        }
        try {
            actions.redeliverDue();
        } catch (RuntimeException e) {
            log.warn("network: reception redelivery failed: {}", e.toString());
        }
    }
}
