/*
 * Scheduled job that drains a queue of recalculation requests through
 * clusterJobRunner.runSingleton under the name 'recalc-queue'. Each run fetches one page of queue
 * items and reduces them to distinct workspace ids. For up to maxWorkspacesPerRun of them, it
 * syncs workspace membership and then refreshes the derived access cache. An item is deleted only
 * when its workspace finished both steps or it has no workspace id, so failed and over-limit items
 * are picked up on a later run. The bean exists unless app.jobs.recalcQueue.enabled is set to
 * something other than true.
 */
package com.eldanix.service;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.log.LoggingService;
import com.eldanix.model.RecalcQueueItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.RecalcQueueItemRepository;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@ConditionalOnProperty(
        name = "app.jobs.recalcQueue.enabled",
        havingValue = "true",
        matchIfMissing = true
)
public class RecalcQueueWorker {

    @Value("${app.jobs.recalcQueue.batchSize:100}")
    private int batchSize;

    @Value("${app.jobs.recalcQueue.maxWorkspacesPerRun:50}")
    private int maxWorkspacesPerRun;

    private final RecalcQueueItemRepository recalcQueueItemRepository;
    private final EntityManager entityManager;
    private final AccessDerivedCacheService derivedCache;
    private final WorkspaceMembershipSyncService membershipSyncService;
    private final LoggingService loggingService;

    private final ClusterJobRunner clusterJobRunner;

    /**
     * A fixed delay counts from the end of one run to the start of the next, so runs do not
     * overlap within one instance.
     */
    @Scheduled(fixedDelayString = "${app.jobs.recalcQueue.delayMs:5000}",
            initialDelayString = "${app.jobs.recalcQueue.initialDelayMs:60000}"
    )
    public void processQueue() {
        clusterJobRunner.runSingleton(
                "recalc-queue",
                Duration.ofMinutes(2),
                () -> {
                    // Math.max stops a zero or negative setting from producing a page size that
                    // PageRequest.of would reject.
                    int limit = Math.max(1, batchSize);
                    List<RecalcQueueItem> batch =
                            recalcQueueItemRepository.findNextItemsToProcess(PageRequest.of(0, limit));
                    if (batch.isEmpty()) {
                        return;
                    }

                    // Keeps fetch order and collapses duplicates: 100 items naming 3 workspaces
                    // lead to 3 syncs.
                    Set<UUID> workspaces = new LinkedHashSet<>();
                    for (RecalcQueueItem qi : batch) {
                        if (qi.getWorkspaceId() != null) {
                            workspaces.add(qi.getWorkspaceId());
                        }
                    }
                    // A batch with no workspace ids has nothing to process and is deleted
                    // outright.
                    if (workspaces.isEmpty()) {
                        recalcQueueItemRepository.deleteAllInBatch(batch);
                        return;
                    }

                    int workspaceLimit = Math.max(1, maxWorkspacesPerRun);
                    int processed = 0;
                    Set<UUID> done = new LinkedHashSet<>();
                    for (UUID wsId : workspaces) {
                        // processed counts successes only, so failing workspaces do not use up the
                        // limit.
                        if (processed >= workspaceLimit) {
                            break;
                        }
                        try {
                            membershipSyncService.syncWorkspace(wsId);
                            // The refresh runs only after the sync succeeds. An exception from
                            // either step keeps the workspace out of done, so its items stay
                            // queued.
                            derivedCache.refreshForItem(wsId);
                            processed++;
                            done.add(wsId);
                        } catch (Exception ex) {
                            loggingService.logException(ex);
                        }
                    }

                    List<RecalcQueueItem> finished = batch.stream()
                            .filter(qi -> qi.getWorkspaceId() == null || done.contains(qi.getWorkspaceId()))
                            .toList();

                    if (finished.isEmpty()) {
                        return;
                    }

                    try {
                        recalcQueueItemRepository.deleteAllInBatch(finished);
                    } catch (Exception ex) {
                        // If the batch delete throws, deleteAll is tried instead; an exception
                        // from that escapes the task.
                        recalcQueueItemRepository.deleteAll(finished);
                    }
                }
        );
    }
}
