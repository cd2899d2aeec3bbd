/*
 * Runs a periodic repair pass for LiveKit track egresses. Each tick opens a background SQL route
 * scope, then takes a cluster lease so only the lease holder runs the pass. It hands
 * LiveKitService two cutoff dates and a batch size, and logs how many egresses were recovered. The
 * lease is released inside the scope. Exceptions from the scope, the lease or the service are
 * logged and never reach the scheduler.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.service.LiveKitService;

import java.time.Duration;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Fallback for track egresses whose webhook never arrived.
 *
 * <p>Under a cluster lease, periodically asks {@link LiveKitService} to repair egresses that have
 * been stale longer than {@code stale-after-ms}, giving up on those older than {@code give-up-after-ms}.
 */
@Slf4j
@Component
@Profile("!desktop")
@RequiredArgsConstructor
@ConditionalOnProperty(name = "livekit.egress-reconciler.enabled", havingValue = "true", matchIfMissing = true)
public class LiveKitTrackEgressReconciler {
    private final LiveKitService liveKitService;
    private final DbLeaseService leaseService;

    /**
     * Clamped to at least 60000 ms when used, so a configured 30000 still puts the stale cutoff
     * one minute back.
     */
    @Value("${livekit.egress-reconciler.stale-after-ms:300000}")
    private long staleAfterMs;

    /**
     * The default 1800000 ms is thirty minutes; when used, the value is clamped to at least five
     * minutes.
     */
    @Value("${livekit.egress-reconciler.give-up-after-ms:1800000}")
    private long giveUpAfterMs;

    /**
     * Values below 1 are sent to the service as 1.
     */
    @Value("${livekit.egress-reconciler.batch-size:16}")
    private int batchSize;

    @Scheduled(
            fixedDelayString = "${livekit.egress-reconciler.interval-ms:60000}",
            initialDelayString = "${livekit.egress-reconciler.initial-delay-ms:120000}"
    )
    public void reconcile() {
        try (DbBackgroundSqlRouteContext.Scope ignored =
                     DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("livekit-track-egress-reconcile"))) {
            // An empty Optional means the lease was not acquired, so this tick does nothing; the
            // lease lasts five minutes.
            leaseService.tryAcquire("livekit-track-egress-reconcile", Duration.ofMinutes(5)).ifPresent(lease -> {
                try {
                    // Both cutoffs come from this one clock reading, so with defaults they are now
                    // minus 300000 ms and now minus 1800000 ms.
                    long now = System.currentTimeMillis();
                    int repaired = liveKitService.reconcileStrandedTrackEgresses(
                            new Date(now - Math.max(60_000L, staleAfterMs)),
                            new Date(now - Math.max(5 * 60_000L, giveUpAfterMs)),
                            Math.max(1, batchSize)
                    );
                    if (repaired > 0) {
                        log.warn("Recovered {} track egress(es) whose webhook never arrived", repaired);
                    }
                } finally {
                    // Released inside the lambda, so a service exception still frees the lease
                    // before the outer catch logs it.
                    leaseService.release(lease);
                }
            });
        } catch (Exception e) {
            log.warn("Track egress reconcile failed: {}", e.toString());
        }
    }
}
