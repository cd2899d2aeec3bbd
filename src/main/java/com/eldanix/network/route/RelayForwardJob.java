package com.eldanix.network.route;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Retry loop for parked relay envelopes — the relay's half of "store and
 * forward when the other side of the channel is offline".
 *
 * <p>Runs under {@link ClusterJobRunner} as a singleton, so only one node of
 * the cluster sweeps at a time.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "network.relay.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class RelayForwardJob {

    private final ClusterJobRunner clusterJobRunner;
    private final RelayForwardService relay;

    /**
     * The first sweep runs 60 s after start. Each later sweep starts 300 s after the previous one
     * finishes.
     */
    @Scheduled(initialDelayString = "${network.relay.forward.initialDelayMs:60000}",
            fixedDelayString = "${network.relay.forward.fixedDelayMs:300000}")
    public void tick() {
        // The 5-minute duration equals the default fixed delay.
        clusterJobRunner.runSingleton("networkRelayForward", Duration.ofMinutes(5), this::sweep);
    }

    private void sweep() {
        // A failing sweep is logged with the message only. The next tick runs normally and
        // retries.
        try {
            relay.forwardDue();
        } catch (RuntimeException e) {
            log.warn("network: relay forward sweep failed: {}", e.toString());
        }
    }
}
