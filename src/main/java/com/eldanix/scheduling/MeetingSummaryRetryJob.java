/*
 * Retries meeting summaries queued as MEETING_SUMMARY tasks, asking the lifecycle service for due
 * tasks on each tick without taking a cluster lease. Tasks whose ids fail to parse are parked as
 * malformed. Other tasks are reconciled through the finalization coordinator by source attachment.
 * Settling outcomes close the task, and a thrown exception reschedules it one minute out. Any
 * other outcome leaves the task unchanged by this job.
 */
package com.eldanix.scheduling;

import com.eldanix.model.MediaArtifactTask;
import com.eldanix.service.ArtifactAttemptOutcome;
import com.eldanix.service.MediaArtifactLifecycleService;
import com.eldanix.service.MeetingFinalizationCoordinator;

import java.time.Duration;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingSummaryRetryJob {
    /**
     * Delay passed to lifecycleService.retry when reconciliation throws.
     */
    private static final Duration RETRY_DELAY = Duration.ofMinutes(1);

    private final MediaArtifactLifecycleService lifecycleService;
    private final MeetingFinalizationCoordinator coordinator;

    @Scheduled(initialDelayString = "${livekit.meeting-summary.ai-retry.initialDelayMs:45000}", fixedDelayString = "${livekit.meeting-summary.ai-retry.fixedDelayMs:60000}")
    public void retryDueMeetingSummaries() {
        // Tasks are retried one after another, so one slow reconciliation delays the rest of the
        // batch.
        for (MediaArtifactTask task : lifecycleService.due("MEETING_SUMMARY", 10)) {
            retry(task);
        }
    }

    private void retry(MediaArtifactTask task) {
        final UUID sourceAttachmentId;
        final UUID videoId;
        // Either parse can throw IllegalArgumentException, which parks the task instead of
        // retrying it.
        try {
            sourceAttachmentId = UUID.fromString(task.getSourceAttachmentId());
            videoId = task.videoUuid();
        } catch (IllegalArgumentException e) {
            log.error("Parking malformed meeting summary retry task. taskId={} sourceAttachmentId={} videoId={}",
                    task.getId(), task.getSourceAttachmentId(), task.getVideoId());
            lifecycleService.parkMalformed(task, "MALFORMED_TASK_PAYLOAD");
            return;
        }
        try {
            ArtifactAttemptOutcome outcome = coordinator.reconcileBySourceAttachment(sourceAttachmentId, "meeting-summary-retry");
            // Only these three outcomes settle the task; any other outcome returns without
            // touching it here.
            if (outcome == ArtifactAttemptOutcome.READY
                    || outcome == ArtifactAttemptOutcome.READY_WITH_WARNINGS
                    || outcome == ArtifactAttemptOutcome.NOT_APPLICABLE) {
                lifecycleService.settleAfterFinalization(task, outcome);
            }
        } catch (Exception e) {
            // The exception is handed to the retry along with the one-minute delay, before the
            // failure is logged.
            lifecycleService.retry(videoId, sourceAttachmentId, "MEETING_SUMMARY", e, RETRY_DELAY);
            log.warn("Failed to retry queued meeting summary. sourceAttachmentId={} taskId={}",
                    sourceAttachmentId, task.getId(), e);
        }
    }
}
