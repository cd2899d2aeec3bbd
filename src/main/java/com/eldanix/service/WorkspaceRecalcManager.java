/*
 * Coalesces storage recalculation requests. scheduleRecalc marks a workspace id, and
 * processRecalcBatch drains the marked ids and calls recalcStorageForWorkspace for each. Repeated
 * requests made before a batch runs collapse into a single recalculation.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class WorkspaceRecalcManager {

    /**
     * Resolved once per batch, so batches that run before the bean exists only log and return.
     */
    private final ObjectProvider<WorkspaceService> workspaceServiceProvider;
    private final LoggingService loggingService;

    /**
     * Used as a concurrent set; the value is always true.
     */
    private final Map<UUID, Boolean> workspaceNeedsRecalc = new ConcurrentHashMap<>();
    private final ReentrantLock recalcLock = new ReentrantLock();

    public void scheduleRecalc(UUID workspaceId) {
        if (workspaceId == null) {
            return;
        }
        workspaceNeedsRecalc.put(workspaceId, true);
    }

    public void processRecalcBatch() {
        // tryLock makes an overlapping call return immediately instead of waiting for the running
        // batch.
        if (!recalcLock.tryLock()) {
            return;
        }
        try {
            WorkspaceService workspaceService = workspaceServiceProvider.getIfAvailable();
            if (workspaceService == null) {
                loggingService.logInfo("[WorkspaceRecalcManager] skip batch: WorkspaceService is not available yet");
                return;
            }

            // Snapshot of the keys: ids scheduled during the loop wait for the next batch.
            UUID[] toRecalc = workspaceNeedsRecalc.keySet().toArray(new UUID[0]);
            if (toRecalc.length == 0) {
                return;
            }

            for (UUID wsId : toRecalc) {
                // Removed before the recalc, so a failed recalc is not retried unless it is
                // scheduled again. A request arriving mid-recalc re-adds the id.
                workspaceNeedsRecalc.remove(wsId);
                try {
                    workspaceService.recalcStorageForWorkspace(wsId);
                } catch (Exception ex) {
                    loggingService.logException(ex);
                    loggingService.logInfo("[WorkspaceRecalcManager] recalc failed for workspaceId=" + wsId);
                }
            }
        } finally {
            recalcLock.unlock();
        }
    }
}
