/*
 * Runs a background job on a fixed delay that calls NetworkUserCallService.sweepMissed and logs
 * the count it returns when that count is above zero. Each run opens a database route scope for
 * the job's route group before calling the service and closes it afterward. A failed sweep is
 * logged and swallowed, and the next run is scheduled as usual.
 */
package com.eldanix.network.users;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically reaps remote calls that were never answered, via
 * {@link NetworkUserCallService#sweepMissed}.
 *
 * <p>Not registered on the desktop profile, and only when {@code network.users.enabled} is true.
 */
@Service
@Profile("!desktop")
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkUserCallJanitor {

  /**
   * Default in milliseconds for both the delay between sweeps and the first delay after startup,
   * used when the properties are unset.
   */
  static final long INTERVAL_MS = 5_000L;

  private final NetworkUserCallService callService;
  private final LoggingService loggingService;

  public NetworkUserCallJanitor(NetworkUserCallService callService, LoggingService loggingService) {
    this.callService = callService;
    this.loggingService = loggingService;
  }

  @Scheduled(
      fixedDelayString = "${network.users.call.janitor.interval-ms:" + INTERVAL_MS + "}",
      initialDelayString = "${network.users.call.janitor.initial-delay-ms:" + INTERVAL_MS + "}")
  public void sweep() {
    // fixedDelay counts from the end of the previous run, so sweeps of this bean do not overlap;
    // try-with-resources closes the scope even when sweepMissed throws.
    try (DbBackgroundSqlRouteContext.Scope ignored =
             DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("network-user-call-janitor"))) {
      int missed = callService.sweepMissed();
      if (missed > 0) {
        loggingService.logInfo("[network-user-call-janitor] missed=" + missed + " remote calls");
      }
    } catch (Exception e) {
      loggingService.logInfo("[network-user-call-janitor] sweep failed: " + e.getMessage());
    }
  }
}
