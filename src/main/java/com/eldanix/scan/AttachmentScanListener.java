/*
 * Hands committed content to the scanner. The AttachmentScanRequested event published by
 * scheduleAfterCommit is handled after the surrounding transaction commits, or at once when no
 * transaction is active (fallbackExecution). It is marked @Async and forwards every field to
 * AttachmentScanService.scanAsync.
 */
package com.eldanix.scan;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component @RequiredArgsConstructor
public class AttachmentScanListener {
    private final AttachmentScanService scans;

    @Async @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void afterContentCommitted(AttachmentScanRequested request) {
        scans.scanAsync(request.attachmentId(), request.versionId(), request.actorId(), request.contentVersion(), request.bytes(), request.fileName());
    }
}
