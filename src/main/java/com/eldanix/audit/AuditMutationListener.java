/*
 * Passes each AuditMutationEvent to AuditService on the auditExecutor pool, and only after the
 * publishing transaction commits. Because fallbackExecution is set, it also runs when no
 * transaction is active.
 */
package com.eldanix.audit;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
public class AuditMutationListener {

    private final AuditService auditService;

    @Async("auditExecutor")
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onMutation(AuditMutationEvent event) {
        // A missing event or entry is dropped without logging.
        if (event == null || event.getEntry() == null) return;
        auditService.logMutationFromChangeLog(event.getEntry());
    }

}
