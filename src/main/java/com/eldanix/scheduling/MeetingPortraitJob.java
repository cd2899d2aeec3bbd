/*
 * Drains due PORTRAITS tasks from the media artifact lifecycle service on a fixed delay, one after
 * another on the scheduler thread. Each task's ids are parsed first, and tasks that fail to parse
 * are parked as malformed. The other tasks run through the portrait coordinator under a lease
 * keyed by source attachment, so a task whose lease is held elsewhere is skipped for that tick.
 * Coordinator failures are logged and never reach the scheduler.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.MediaArtifactTask;
import com.eldanix.service.MediaArtifactLifecycleService;
import com.eldanix.service.portrait.MeetingPortraitCoordinator;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Drains the durable meeting-portrait queue.
 */
@Slf4j
@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingPortraitJob {
    private final MediaArtifactLifecycleService lifecycleService;
    private final MeetingPortraitCoordinator coordinator;
    private final DbLeaseService leaseService;

    /**
     * The default 1800000 ms is thirty minutes; when used, the value is clamped to at least 60000
     * ms.
     */
    @Value("${meeting.portraits.queue.lease-ttl-ms:1800000}")
    private long leaseTtlMs;

    @Scheduled(initialDelayString = "${meeting.portraits.queue.initialDelayMs:60000}", fixedDelayString = "${meeting.portraits.queue.fixedDelayMs:60000}")
    public void tick() {
        for (MediaArtifactTask task : lifecycleService.due("PORTRAITS", 2)) {
            run(task);
        }
    }

    private void run(MediaArtifactTask task) {
        final UUID sourceAttachmentId;
        final UUID videoId;
        // If either id throws IllegalArgumentException, the task is parked, because every later
        // run would hit the same parse error.
        try {
            sourceAttachmentId = UUID.fromString(task.getSourceAttachmentId());
            videoId = task.videoUuid();
        } catch (IllegalArgumentException e) {
            log.error("Parking malformed portrait task. taskId={} sourceAttachmentId={}", task.getId(), task.getSourceAttachmentId());
            lifecycleService.parkMalformed(task, "MALFORMED_TASK_PAYLOAD");
            return;
        }
        // The lease name includes the attachment id, so a lease held for one attachment does not
        // block tasks for other attachments.
        Optional<DbLeaseService.Lease> lease = leaseService.tryAcquire(
                "meeting-portraits:" + sourceAttachmentId,
                Duration.ofMillis(Math.max(60_000L, leaseTtlMs))
        );
        // When the lease is held elsewhere, this method returns without changing the task.
        if (lease.isEmpty()) {
            return;
        }
        try {
            // Any exception is logged with its stack trace and swallowed, so the remaining due
            // tasks in this tick still run.
            coordinator.run(videoId, sourceAttachmentId);
        } catch (Exception e) {
            log.warn("Portrait extraction threw; the meeting page is unaffected. sourceAttachmentId={}",
                    sourceAttachmentId, e);
        } finally {
            // Runs even when the coordinator throws.
            leaseService.release(lease.get());
        }
    }
}
