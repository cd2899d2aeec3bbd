/*
 * Reacts to ACL change events by recomputing fast-path effective permissions for the changed
 * subtree. The work runs after the publishing transaction commits, on the aclRecalcExecutor
 * executor.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
class AclChangedListener {

    private final EffectivePermissionsService effectivePermissionsService;
    private final LoggingService loggingService;

    /**
     * Both flags default to false, so the listener does nothing unless at least one of them is
     * switched on.
     */
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;
    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;

    @Async("aclRecalcExecutor")
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onAclChanged(AclChangedEvent ev) {
        try {
            // If both fast features are disabled, skip
            if (!(fastProjectsEnabled || fastSprintsEnabled)) return;
            // Recompute only effective_permissions for fast-permission feature scope on subtree
            effectivePermissionsService.recomputeSubtreeFastOnly(ev.rootItemId());
        } catch (Exception ex) {
            loggingService.logException(ex);
        }
    }
}
