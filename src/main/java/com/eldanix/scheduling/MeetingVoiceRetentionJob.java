/*
 * Erases expired voice data in batches, hourly by default, under a ten-minute cluster lease so
 * only the lease holder runs a tick. The voiceprint service gets the current time as the expiry
 * cutoff and reports how many rows it cleared, which is logged only when nonzero. A failed sweep
 * is logged, and the lease is released on every path.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.service.MeetingVoiceprintService;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Периодически удаляет просроченные данные по голосам.
 *
 * <p>В кластере {@link DbLeaseService#tryAcquire} обеспечивает единственное выполнение
 * за интервал; при невозможности захватить тик тихо пропускается.
 */
@Slf4j
@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingVoiceRetentionJob {
    private final MeetingVoiceprintService voiceprintService;
    private final DbLeaseService leaseService;

    /**
     * Values below 1 are sent to the service as 1.
     */
    @Value("${meeting.person.voice.retention.batch-size:200}")
    private int batchSize;

    @Scheduled(
            initialDelayString = "${meeting.person.voice.retention.initialDelayMs:120000}",
            fixedDelayString = "${meeting.person.voice.retention.fixedDelayMs:3600000}"
    )
    public void tick() {
        // A fixed lease name shared by every instance; an empty lease means another holder is
        // sweeping and this tick is skipped.
        Optional<DbLeaseService.Lease> lease = leaseService.tryAcquire("meeting-voice-retention", Duration.ofMinutes(10));
        if (lease.isEmpty()) {
            return;
        }
        try {
            // new Date() is the cutoff, so only data already expired at the start of this run is
            // erased.
            int erased = voiceprintService.sweepExpired(new Date(), Math.max(1, batchSize));
            if (erased > 0) {
                log.info("Voice retention sweep cleared {} rows.", erased);
            }
        } catch (Exception e) {
            // An interrupted sweep is picked up again on the next tick.
            log.error("Voice retention sweep failed; it will be attempted again next tick.", e);
        } finally {
            // Releases the lease even when the sweep throws.
            leaseService.release(lease.get());
        }
    }
}
