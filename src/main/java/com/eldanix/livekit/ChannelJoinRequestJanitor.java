/*
 * Runs a lobby cleanup pass on a fixed delay. Each pass expires stale join requests, prunes
 * settled ones and closes expired call sessions, all inside a background SQL route scope named for
 * this job. It logs the counts only when something changed, and catches any exception, logging its
 * message instead of rethrowing.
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
 * Sweeps expired and settled channel join requests and closes expired call
 * sessions on a schedule.
 */
@Service
@Profile("!desktop")
public class ChannelJoinRequestJanitor {

    private final LiveKitService liveKitService;
    private final LoggingService loggingService;

    @Value("${livekit.lobby.janitor.enabled:true}")
    private boolean enabled;

    public ChannelJoinRequestJanitor(LiveKitService liveKitService,
                                     LoggingService loggingService) {
        this.liveKitService = liveKitService;
        this.loggingService = loggingService;
    }

    @Scheduled(
        fixedDelayString = "${livekit.lobby.janitor.interval-ms:30000}",
        initialDelayString = "${livekit.lobby.janitor.initial-delay-ms:30000}")
    public void sweep() {
        // The flag is checked on every run, so disabling it skips the work while the schedule
        // keeps firing.
        if (!enabled) return;
        // Try-with-resources closes the scope on every exit, including when a step throws.
        try (DbBackgroundSqlRouteContext.Scope ignored =
                 DbBackgroundSqlRouteContext.open(
                     DbBackgroundSqlRouteContext.routeGroupForJob("livekit-lobby-janitor"))) {
            // The steps run in this order; an exception in one skips the later steps until the
            // next run.
            int expired = liveKitService.sweepExpiredJoinRequests();
            int pruned = liveKitService.pruneSettledJoinRequests();
            int sessionsClosed = liveKitService.closeExpiredCallSessions();
            // Idle sweeps, where all three counts are zero, log nothing.
            if (expired > 0 || pruned > 0 || sessionsClosed > 0) {
                loggingService.logInfo("[lobby-janitor] expired=" + expired
                    + " pruned=" + pruned + " join requests, sessionsClosed=" + sessionsClosed);
            }
        } catch (Exception e) {
            // Only the exception message is logged, at info level, without a stack trace.
            loggingService.logInfo("[lobby-janitor] sweep failed: " + e.getMessage());
        }
    }
}
