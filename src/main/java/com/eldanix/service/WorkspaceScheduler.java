/*
 * Drives storage recalculation on two schedules, each wrapped in ClusterJobRunner.runSingleton. A
 * cron-driven sweep recalculates every workspace, by default every ten minutes. A fixed-delay job
 * drains the queue kept by WorkspaceRecalcManager. The bean is created unless the enabled property
 * is set to something other than true.
 */
package com.eldanix.service;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.model.Workspace;
import com.eldanix.repository.WorkspaceRepository;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "app.jobs.workspaceScheduler.enabled", havingValue = "true", matchIfMissing = true)
public class WorkspaceScheduler {

    @Autowired
    private WorkspaceRepository workspaceRepository;

    @Autowired
    private WorkspaceService workspaceService;

    @Autowired
    private WorkspaceRecalcManager workspaceRecalcManager;

    @Autowired
    private ClusterJobRunner clusterJobRunner;

    @Scheduled(cron = "${app.jobs.workspaceScheduler.recalcCron:0 0/10 * * * ?}")
    public void recalcAllWorkspacesStorage() {
        clusterJobRunner.runSingleton("workspace-storage-recalc", Duration.ofMinutes(45), () -> {
            // The sweep covers every row findAll returns, soft-deleted workspaces included,
            // because the list is not filtered.
            List<Workspace> all = workspaceRepository.findAll();
            for (Workspace ws : all) {
                // A failure for one workspace is printed and the loop moves on to the next.
                try {
                    workspaceService.recalcStorageForWorkspace(ws.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The next run starts 50 seconds after the previous one ends, and the first run comes 60
     * seconds after startup, unless the properties override these values.
     */
    @Scheduled(
            fixedDelayString = "${app.jobs.workspaceScheduler.batchDelayMs:50000}",
            initialDelayString = "${app.jobs.workspaceScheduler.initialDelayMs:60000}"
    )
    public void runBatchRecalc() {
        // The manager's own tryLock also stops overlapping batches inside one process.
        clusterJobRunner.runSingleton("workspace-batch-recalc", Duration.ofMinutes(5), () -> workspaceRecalcManager.processRecalcBatch());
    }
}
