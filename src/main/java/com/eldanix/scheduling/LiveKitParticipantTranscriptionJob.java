/*
 * Transcribes participant recordings on non-desktop nodes. Once the application is ready, it asks
 * the processor to revive failures caused by provider outages. Each tick first recovers items
 * abandoned past the stuck timeout. It then reads the first page of four recordings in the due
 * statuses and processes each one under its own lease keyed by recording ID, so an item whose
 * lease is held elsewhere is skipped.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.service.LiveKitParticipantRecordingProcessor;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically transcribes participant recordings that are due, recovering
 * abandoned ones first. Each recording is processed under its own lease.
 */
@Profile("!desktop")
@Component
@ConditionalOnProperty(name = "livekit.transcription.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
@RequiredArgsConstructor
public class LiveKitParticipantTranscriptionJob {

    /**
     * Statuses passed to the due query.
     */
    private static final List<String> DUE_STATUSES = List.of(
            "COMPLETE",
            "EGRESS_COMPLETE",
            "TRANSCRIPTION_PENDING",
            "TRANSCRIPTION_RETRY"
    );

    private final LiveKitParticipantRecordingRepository repository;
    private final LiveKitParticipantRecordingProcessor processor;
    private final DbLeaseService leaseService;

    @Value("${livekit.transcription.lease-ttl-ms:3600000}")
    private long leaseTtlMs;

    @Value("${livekit.transcription.stuck-timeout-ms:3600000}")
    private long stuckTimeoutMs;

    /**
     * Runs once on ApplicationReadyEvent; failures are only logged, so nothing propagates out of
     * the listener.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void reviveOutageFailures() {
        try {
            processor.reviveProviderOutageFailures();
        } catch (Exception e) {
            log.warn("Participant transcription revival failed: {}", e.toString());
        }
    }

    @Scheduled(
            initialDelayString = "${video.subtitles.transcription.queue.initialDelayMs:15000}",
            fixedDelayString = "${video.subtitles.transcription.queue.pollMs:5000}")
    public void tick() {
        try {
            // The cutoff is now minus the stuck timeout, floored at one minute; with the default
            // 3600000 ms, items idle for more than an hour qualify.
            processor.recoverAbandoned(
                    new Date(System.currentTimeMillis() - Math.max(60_000L, stuckTimeoutMs)), 4);
        } catch (Exception e) {
            log.warn("Participant transcription recovery pass failed: {}", e.toString());
        }
        // Runs even if recovery failed. The attempt ceiling is floored at 1, and PageRequest.of(0,
        // 4) reads at most four rows.
        List<LiveKitParticipantRecording> due = repository.findDueForTranscription(
                DUE_STATUSES,
                new Date(),
                Math.max(1, processor.attemptCeiling()),
                PageRequest.of(0, 4));
        for (LiveKitParticipantRecording item : due) {
            // Lease TTL is at least 15 minutes, and the default gives one hour. If process throws,
            // finally releases the lease, but the exception ends the tick and later items wait for
            // the next run.
            leaseService.tryAcquire(
                    "participant-transcription:" + item.getId(),
                    java.time.Duration.ofMillis(Math.max(15 * 60_000L, leaseTtlMs)))
                    .ifPresent(lease -> {
                        try {
                            processor.process(item.getId());
                        } finally {
                            leaseService.release(lease);
                        }
                    });
        }
    }
}
