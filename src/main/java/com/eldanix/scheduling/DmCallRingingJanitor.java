/*
 * Sweeps expired DM call ringing on a schedule and logs how many calls were counted as missed. A
 * sweep runs only when this janitor's own flag and the ringing service's isEnabled check are both
 * true. It runs inside a background SQL route context opened for this job, and any exception is
 * logged at info level so the next scheduled run simply tries again.
 */
package com.eldanix.scheduling;

import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class DmCallRingingJanitor {

    private final DmCallRingingService ringingService;
    private final LoggingService loggingService;

    /**
     * Defaults to true when the property is unset; false turns each scheduled sweep into an
     * immediate return.
     */
    @Value("${livekit.dm-ringing.janitor.enabled:true}")
    private boolean enabled;

    public DmCallRingingJanitor(DmCallRingingService ringingService, LoggingService loggingService) {
        this.ringingService = ringingService;
        this.loggingService = loggingService;
    }

    /**
     * With fixedDelay the next run starts the interval after the previous one finishes, so runs on
     * one node never overlap; both delays default to 5000 ms.
     */
    @Scheduled(
            fixedDelayString = "${livekit.dm-ringing.janitor.interval-ms:5000}",
            initialDelayString = "${livekit.dm-ringing.janitor.initial-delay-ms:5000}")
    public void sweep() {
        if (!enabled || !ringingService.isEnabled()) {
            return;
        }
        // Try-with-resources closes the route context even when sweepExpired throws.
        try (var ignored = DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("dm-ringing-janitor"))) {
            int missed = ringingService.sweepExpired();
            // Sweeps that find nothing are not logged.
            if (missed > 0) {
                this.loggingService.logInfo("[dm-ringing-janitor] missed=" + missed + " DM calls");
            }
        } catch (Exception e) {
            loggingService.logInfo("[dm-ringing-janitor] sweep failed: " + e.getMessage());
        }
    }
}
