package com.eldanix.network.directory;

import com.eldanix.cluster.ClusterJobRunner;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Walks this node's neighbours on an interval and folds what they publish into
 * the local catalogue.
 *
 * <p>The sweep runs through the {@link ClusterJobRunner} as a singleton job, so
 * only one replica polls at a time.
 */
@Slf4j
@Component
@AllArgsConstructor
@ConditionalOnProperty(
    name = "network.directory.enabled",
    havingValue = "true",
    matchIfMissing = true)
public class NetworkDirectoryJob {

  private final ClusterJobRunner clusterJobRunner;
  private final NetworkDirectorySync sync;

  /**
   * Seeds the configured neighbours once the application is ready. A failure is
   * logged and does not stop the node from starting.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void seed() {
    try {
      // Any runtime failure while seeding is caught, so startup always finishes.
      sync.seedConfiguredPeers();
    } catch (RuntimeException e) {
      log.warn("network: could not seed configured directory neighbours: {}", e.toString());
    }
  }

  /** The fleet-safe entry point Spring drives. */
  @Scheduled(
      fixedDelayString = "${network.directory.sync.fixedDelayMs:900000}",
      initialDelayString = "${network.directory.sync.initialDelayMs:45000}")
  public void tick() {
    // The job name is the key the runner uses to keep one replica sweeping at a time.
    clusterJobRunner.runSingleton("networkDirectorySync", java.time.Duration.ofMinutes(10), this::sweep);
  }

  private void sweep() {
    try {
      // Catching here keeps a failed sweep from propagating into the runner or the scheduler.
      sync.refresh();
    } catch (RuntimeException e) {
      // A failed sweep is logged; the next tick tries again.
      log.warn("network: directory sweep failed: {}", e.toString());
    }
  }
}
