/*
 * Drains due MEETING_POSTER tasks from the media artifact lifecycle service on a fixed delay,
 * running them one after another on the scheduler thread. Each task's source attachment and video
 * ids are parsed first, and tasks that fail to parse are parked as malformed. Each remaining task
 * runs through the poster coordinator under a lease named after its attachment. The lease is
 * released whatever the coordinator does. Tasks whose lease is held elsewhere are skipped until a
 * later tick.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.MediaArtifactTask;
import com.eldanix.service.MediaArtifactLifecycleService;
import com.eldanix.service.poster.MeetingPosterCoordinator;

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
 * Drains the durable meeting-poster queue.
 */
@Slf4j
@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingPosterJob {
    private final MediaArtifactLifecycleService lifecycleService;
    private final MeetingPosterCoordinator coordinator;
    private final DbLeaseService leaseService;

    /**
     * The default 300000 ms is five minutes; when used, the value is clamped to at least 60000 ms.
     */
    @Value("${meeting.poster.queue.lease-ttl-ms:300000}")
    private long leaseTtlMs;

    @Scheduled(initialDelayString = "${meeting.poster.queue.initialDelayMs:90000}", fixedDelayString = "${meeting.poster.queue.fixedDelayMs:60000}")
    public void tick() {
        // Tasks run in sequence, so one slow poster delays the rest of the batch.
        for (MediaArtifactTask task : lifecycleService.due("MEETING_POSTER", 5)) {
            run(task);
        }
    }

    private void run(MediaArtifactTask task) {
        final UUID sourceAttachmentId;
        final UUID videoId;
        // Either parse can throw IllegalArgumentException; only that exception leads to parking.
        try {
            sourceAttachmentId = UUID.fromString(task.getSourceAttachmentId());
            videoId = task.videoUuid();
        } catch (IllegalArgumentException e) {
            log.error("Задача обложки не разбирается, откладываю навсегда. taskId={} sourceAttachmentId={}",
                    task.getId(), task.getSourceAttachmentId());
            // Parked with MALFORMED_TASK_PAYLOAD because a retry would hit the same parse error.
            lifecycleService.parkMalformed(task, "MALFORMED_TASK_PAYLOAD");
            return;
        }
        // Keyed by attachment id, so posters for different attachments do not contend for the same
        // lease.
        Optional<DbLeaseService.Lease> lease = leaseService.tryAcquire(
                "meeting-poster:" + sourceAttachmentId,
                Duration.ofMillis(Math.max(60_000L, leaseTtlMs))
        );
        // An empty lease returns without touching the task.
        if (lease.isEmpty()) {
            // Another node holds the lease for this poster right now.
            return;
        }
        try {
            // Exceptions are logged and swallowed, so the remaining tasks in this tick still run.
            coordinator.run(videoId, sourceAttachmentId);
        } catch (Exception e) {
            // Keeps the scheduler thread alive if the coordinator throws.
            log.warn("Сборка обложки бросила исключение; страница встречи от этого не меняется. sourceAttachmentId={}",
                    sourceAttachmentId, e);
        } finally {
            // Runs on success and after a caught exception alike.
            leaseService.release(lease.get());
        }
    }
}
