package com.eldanix.scheduling;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.service.NotificationPrefsService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Sweeps expired mute schedules on a fixed cadence and unmutes them via
 * {@link NotificationPrefsService#unmuteExpired()}.
 *
 * <p>Runs without a DB lease; can be switched off with
 * {@code notifications.prefs.janitor.enabled}.
 */
@Service
@Profile("!desktop")
public class NotificationPrefsJanitor {

    private final NotificationPrefsService prefsService;
    private final LoggingService loggingService;

    @Value("${notifications.prefs.janitor.enabled:true}")
    private boolean enabled;

    public NotificationPrefsJanitor(
            NotificationPrefsService prefsService,
            LoggingService loggingService
    ) {
        this.prefsService = prefsService;
        this.loggingService = loggingService;
    }

    /**
     * A fixed delay is counted from the end of the previous sweep, so sweeps never overlap on one
     * instance. By default the first sweep runs 60 s after startup.
     */
    @Scheduled(
            fixedDelayString = "${notifications.prefs.janitor.interval-ms:60000}",
            initialDelayString = "${notifications.prefs.janitor.initial-delay-ms:60000}"
    )
    public void sweep() {
        // The flag is read on every tick, so the schedule always exists; when disabled, each tick
        // returns before touching the DB.
        if (!enabled) return;
        // Route this job's SQL through its own background route group.
        try (var ignored = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("notification-prefs-janitor")
        )) {
            int unmuted = prefsService.unmuteExpired();
            // Only non-zero counts are logged, so idle sweeps leave no log line.
            if (unmuted > 0) {
                loggingService.logInfo("[notification-prefs-janitor] auto-unmuted " + unmuted + " expired schedules");
            }
        } catch (Exception ex) {
            // Don't let a transient DB error tear down the scheduler
            // thread — log and let the next tick retry.
            loggingService.logInfo("[notification-prefs-janitor] sweep failed: " + ex.getMessage());
        }
    }
}
