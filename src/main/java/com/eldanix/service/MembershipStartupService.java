/*
 * Once the application is ready, the membership recalculation queue is seeded off the startup
 * thread: under a cluster-wide singleton lease, one queue item is inserted for each workspace not
 * marked deleted. A workspace whose item the database rejects as a duplicate is skipped, and the
 * run is logged with its elapsed time, whether the lease was obtained or not.
 */
package com.eldanix.service;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.model.RecalcQueueItem;
import com.eldanix.model.Workspace;
import com.eldanix.repository.RecalcQueueItemRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "app.jobs.membershipStartup.enabled", havingValue = "true", matchIfMissing = true)
public class MembershipStartupService {

  private static final Logger log = LoggerFactory.getLogger(MembershipStartupService.class);

  private final WorkspaceRepository workspaceRepository;
  private final RecalcQueueItemRepository recalcQueueItemRepository;
  private final ClusterJobRunner clusterJobRunner;
  private final TaskExecutor bootstrapExecutor;

  public MembershipStartupService(
      WorkspaceRepository workspaceRepository,
      RecalcQueueItemRepository recalcQueueItemRepository,
      ClusterJobRunner clusterJobRunner,
      @Qualifier("bootstrapExecutor") TaskExecutor bootstrapExecutor) {
    this.workspaceRepository = workspaceRepository;
    this.recalcQueueItemRepository = recalcQueueItemRepository;
    this.clusterJobRunner = clusterJobRunner;
    this.bootstrapExecutor = bootstrapExecutor;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void onStartup() {
    // Handing the work to the bootstrap executor lets the ready event return without waiting for
    // the database scan and inserts.
    bootstrapExecutor.execute(this::enqueueMembershipRecalc);
  }

  private void enqueueMembershipRecalc() {
    long startedAt = System.currentTimeMillis();
    // The result tells whether the lease named "membership-startup", held for up to ten minutes,
    // was obtained, and it chooses which log line is written below.
    boolean acquired =
        clusterJobRunner.runSingleton(
            "membership-startup", Duration.ofMinutes(10), () -> {
              List<Workspace> allWs = workspaceRepository.findAllByDeletedFalse();
              for (Workspace w : allWs) {
                try {
                  RecalcQueueItem q = new RecalcQueueItem();
                  q.setWorkspaceId(w.getId());
                  q.setCreatedAt(new Date());
                  q.setProcessedAt(null);
                  // Flushing at once makes a unique-constraint violation surface inside this try,
                  // so one existing item is skipped and the loop carries on with the remaining
                  // workspaces.
                  recalcQueueItemRepository.saveAndFlush(q);
                } catch (DataIntegrityViolationException ignore) {
                  // queue item already exists / unique constraint
                }
              }
            });
    // Timing starts before the lease request, so this duration includes any wait for the lease as
    // well as the enqueue work.
    long tookMs = System.currentTimeMillis() - startedAt;
    if (acquired) {
      log.info("[MembershipStartupService] startup enqueue finished in {} ms", tookMs);
    } else {
      log.info(
          "[MembershipStartupService] startup enqueue skipped (lease not acquired), took {} ms",
          tookMs);
    }
  }
}
