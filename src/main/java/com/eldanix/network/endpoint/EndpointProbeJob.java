package com.eldanix.network.endpoint;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Recurring, lock-guarded driver of the endpoint loop. Two independent ticks:
 *
 * <ul>
 *   <li>{@link #tick()} — the registry + availability + lifecycle sweep (default every 15 min);</li>
 *   <li>{@link #recoverTick()} — the offline-recovery sweep (default every 60 s), re-probing
 *       OFFLINE doors so they heal without waiting for the heavy sweep.</li>
 * </ul>
 *
 * Cluster-safe and defensive: {@code ClusterJobRunner} ensures only one instance runs a tick
 * cluster-wide at a time; a failure is logged, never propagated (so the scheduler thread
 * survives and the next tick runs).
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "network.directory.enabled", havingValue = "true", matchIfMissing = true)
public class EndpointProbeJob {

    private final ClusterJobRunner clusterJobRunner;
    private final EndpointProbeService probe;

    /** Default 15 minutes; overridable via property. */
    @Scheduled(
            fixedDelayString = "${network.endpoint.probe.fixedDelayMs:900000}",
            initialDelayString = "${network.endpoint.probe.initialDelayMs:75000}")
    public void tick() {
        // Singleton lease of 10 minutes.
        clusterJobRunner.runSingleton("networkEndpointProbe", Duration.ofMinutes(10), this::sweep);
    }

    /** Default 60 s — offline-recovery sweep. */
    @Scheduled(
            fixedDelayString = "${network.endpoint.recover.fixedDelayMs:60000}",
            initialDelayString = "${network.endpoint.recover.initialDelayMs:30000}")
    public void recoverTick() {
        // Uses a different lock name from tick(), with a shorter lease to match the 60 s cadence.
        // Fixed delay counts from the end of the previous run, so runs on one instance never
        // overlap.
        clusterJobRunner.runSingleton("networkEndpointRecover", Duration.ofMinutes(2), this::recover);
    }

    /**
     * Only RuntimeException is caught. An Error still reaches the scheduler. Only toString() is
     * logged, so the stack trace is lost.
     */
    private void sweep() {
        try {
            probe.sweep();
        } catch (RuntimeException e) {
            log.warn("network: endpoint probe sweep failed: {}", e.toString());
        }
    }

    /**
     * Same catch rule as sweep(): RuntimeException is logged at warn and swallowed.
     */
    private void recover() {
        try {
            probe.recoverOffline();
        } catch (RuntimeException e) {
            log.warn("network: endpoint offline-recovery failed: {}", e.toString());
        }
    }
}
