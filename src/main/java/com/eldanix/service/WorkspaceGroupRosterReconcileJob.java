/*
 * Periodically syncs the roster of every workspace that has enabled groups, running the loop
 * through ClusterJobRunner.runSingleton under the job name workspace-group-roster.
 */
package com.eldanix.service;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.log.LoggingService;

import java.time.Duration;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodic roster sync of every workspace with enabled groups, run as a cluster singleton.
 */
@Component
@ConditionalOnProperty(name = "connect.groups.workspace-roster.reconcile-enabled",
        havingValue = "true", matchIfMissing = true)
public class WorkspaceGroupRosterReconcileJob {

    private final WorkspaceGroupRosterService rosterService;
    private final ClusterJobRunner clusterJobRunner;
    private final LoggingService loggingService;

    public WorkspaceGroupRosterReconcileJob(WorkspaceGroupRosterService rosterService,
                                            ClusterJobRunner clusterJobRunner,
                                            LoggingService loggingService) {
        this.rosterService = rosterService;
        this.clusterJobRunner = clusterJobRunner;
        this.loggingService = loggingService;
    }

    /**
     * With a fixed delay, each run starts 60 seconds (by default) after the previous one finishes,
     * and the first waits 90 seconds after startup. The bean exists unless the reconcile-enabled
     * property is set to something other than true.
     */
    @Scheduled(
            fixedDelayString = "${connect.groups.workspace-roster.reconcile-delay-ms:60000}",
            initialDelayString = "${connect.groups.workspace-roster.reconcile-initial-delay-ms:90000}")
    public void reconcile() {
        // The workspace list is fetched inside the callback, so each run sees the workspaces that
        // have enabled groups at that moment.
        clusterJobRunner.runSingleton("workspace-group-roster", Duration.ofMinutes(5), () -> {
            for (UUID workspaceId : rosterService.workspacesWithEnabledGroups()) {
                // Each workspace syncs in its own try block, so a failing workspace is logged
                // through LoggingService and the rest still sync.
                try {
                    rosterService.syncWorkspace(workspaceId);
                } catch (Exception ex) {
                    loggingService.logException(ex);
                }
            }
        });
    }
}
