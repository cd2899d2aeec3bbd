package com.eldanix.recordingretention;

import com.eldanix.cluster.DbLeaseService;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodic timer — runs the retention sweep ({@link RecordingRetentionService#sweep(java.util.Date, int)}) across all workspaces.
 *
 * By default it runs every 24h after a startup delay, under a lease, so as not to run at the same
 * time on several replicas.
 *
 * Disabled by default: with {@code layers.meeting.recording-retention.enabled} = false the tick does nothing.
 */
@Component
@Profile("!desktop")
@Slf4j
@RequiredArgsConstructor
public class RecordingRetentionJob {

    private final RecordingRetentionService service;
    private final DbLeaseService leaseService;

    @Value("${layers.meeting.recording-retention.enabled:false}")
    private boolean enabled = false;

    @Value("${layers.meeting.recording-retention.batch-size:200}")
    private int batchSize = 200;

    /**
     * Defaults: first run 600000 ms (10 min) after startup, then 86400000 ms (24 h) after each run
     * finishes, because fixedDelay counts from completion.
     */
    @Scheduled(
            initialDelayString = "${layers.meeting.recording-retention.initialDelayMs:600000}",
            fixedDelayString = "${layers.meeting.recording-retention.fixedDelayMs:86400000}")
    public void tick() {
        if (!enabled) return;
        // Under the lease only one replica runs the sweep.
        Optional<DbLeaseService.Lease> lease =
                leaseService.tryAcquire("meeting-recording-retention", Duration.ofMinutes(30));
        // Another replica holds the lease, so this tick does nothing.
        if (lease.isEmpty()) return;
        try {
            // A configured batch size of 0 or less becomes 1.
            int removed = service.sweep(new Date(), Math.max(1, batchSize));
            if (removed > 0) log.info("recording retention: {} recordings removed", removed);
        } catch (Exception e) {
            // The next tick will try again.
            log.error("recording retention sweep failed; next tick will try again", e);
        } finally {
            // The lease is released after a failure too, so the next tick is not blocked for up to
            // the 30-minute lease.
            leaseService.release(lease.get());
        }
    }
}
