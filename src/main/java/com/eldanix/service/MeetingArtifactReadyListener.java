/*
 * Handles MediaArtifactReadyEvent for videos that belong to a recording. For subtitle artifacts it
 * first indexes the active transcript revision in semantic memory, billed to the recording's
 * starter. It then asks the finalization coordinator to reconcile that attachment, tagging the
 * reason with the artifact type. Each step catches its own exceptions, so a failed index does not
 * block reconciliation and no failure reaches the publisher.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.semantic.SemanticMeetingMemoryService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Refreshes meeting artifacts once a media artifact is ready and its
 * transaction has committed. Videos without a meeting recording are skipped.
 */
@Component
@RequiredArgsConstructor
@Slf4j
class MeetingArtifactReadyListener {

    private final LiveKitRecordingRepository recordingRepository;
    private final ObjectProvider<MeetingFinalizationCoordinator> coordinatorProvider;
    private final SemanticMeetingMemoryService semanticMemory;

    /**
     * Running after commit makes the finished artifact visible to these reads; fallbackExecution
     * also runs the handler when the event is published outside a transaction.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onArtifactReady(MediaArtifactReadyEvent event) {
        if (event == null || event.sourceAttachmentId() == null) return;
        LiveKitRecording recording = recordingRepository.findBySourceAttachmentId(event.sourceAttachmentId()).orElse(null);
        if (recording == null) {
            log.debug("Skipping meeting artifact refresh for generic video. sourceAttachmentId={} artifactType={}",
                    event.sourceAttachmentId(), event.artifactType());
            return;
        }
        // A recorded meeting's transcript becomes searchable by meaning; whoever started the recording pays.
        if ("SUBTITLES".equals(event.artifactType())) {
            // Only the exception class is logged, and processing continues to the reconcile step.
            try {
                semanticMemory.indexActiveRevision(event.sourceAttachmentId(), recording.getStartedBy());
            } catch (Exception ex) {
                log.warn("Failed to index meeting transcript after subtitles completion. sourceAttachmentId={} errorType={}",
                        event.sourceAttachmentId(), ex.getClass().getSimpleName());
            }
        }
        // The coordinator is optional; without it only the subtitle indexing happens.
        MeetingFinalizationCoordinator coordinator = coordinatorProvider.getIfAvailable();
        if (coordinator == null) return;
        try {
            // The reason string names its trigger, e.g. artifact-ready:SUBTITLES.
            coordinator.reconcileBySourceAttachment(
                    event.sourceAttachmentId(), "artifact-ready:" + event.artifactType());
        } catch (Exception ex) {
            log.warn("Failed to refresh meeting artifacts after media artifact completion. sourceAttachmentId={} artifactType={} errorType={}",
                    event.sourceAttachmentId(), event.artifactType(), ex.getClass().getSimpleName());
        }
    }
}
