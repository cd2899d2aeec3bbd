/*
 * Runs a scheduled job that asks LiveKitService to bring active rooms in line with the LiveKit
 * server and logs how many state changes it applied. Each run is wrapped in a database route
 * context tagged for this job, and any exception is logged so the next run can retry.
 */
package com.eldanix.livekit;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.service.LiveKitService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically reconciles active rooms with the LiveKit server, applying state
 * changes that webhooks missed.
 *
 * <p>Active only when {@code !desktop} + {@code livekit.reconciler.enabled=true}.
 */
@Service
@Profile("!desktop")
public class LiveKitRoomReconciler {

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;

    /**
     * Defaults to true when the property is unset, and it is checked on each run, so the schedule
     * still fires when disabled but returns at once.
     */
    @Value("${livekit.reconciler.enabled:true}")
    private boolean enabled;

    public LiveKitRoomReconciler(LiveKitService liveKitService, LoggingService loggingService) {
        this.liveKitService = liveKitService;
        this.loggingService = loggingService;
    }

    /**
     * With a fixed delay, the next run starts the configured interval after the previous one
     * finishes, so runs of this method do not overlap; both delays default to 1000 ms.
     */
    @Scheduled(
            fixedDelayString = "${livekit.reconciler.interval-ms:1000}",
            initialDelayString = "${livekit.reconciler.initial-delay-ms:1000}")
    public void reconcile() {
        if (!enabled) return;
        // The try-with-resources closes the route context when the block exits, including when the
        // reconcile call throws.
        try (var ignored = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("livekit-room-reconcile"))) {
            int fixed = liveKitService.reconcileActiveRooms();
            // A count of zero writes nothing to the log, so a one-second interval does not log on
            // every run.
            if (fixed > 0) {
                loggingService.logInfo("[reconciler] applied " + fixed + " LiveKit state change(s) missed by webhooks");
            }
        } catch (Exception e) {
            // Log and let the next tick retry.
            loggingService.logInfo("[reconciler] livekit room reconcile failed: " + e.getMessage());
        }
    }
}
