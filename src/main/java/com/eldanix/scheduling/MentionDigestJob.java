/*
 * Sends mention mail digests in batches, only under the server profile and unless
 * app.jobs.mentionDigest.enabled is set to something other than true. Every delayMs (default five
 * minutes) it takes a four-minute cluster lease, asks MentionDigestService to dispatch due
 * digests, and logs the count when nonzero. Runtime failures are logged and left for the next
 * tick.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.loopmail.MentionDigestService;

import java.time.Duration;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Profile("server")
@ConditionalOnProperty(name = "app.jobs.mentionDigest.enabled", havingValue = "true", matchIfMissing = true)
public class MentionDigestJob {
    private final MentionDigestService digests;
    private final DbLeaseService leases;
    /**
     * Fixed at construction, so a changed property takes effect only when a new bean is created.
     */
    private final int batchSize;

    public MentionDigestJob(MentionDigestService digests,
                            DbLeaseService leases,
                            @Value("${app.jobs.mentionDigest.batchSize:200}") int batchSize) {
        this.digests = digests;
        this.leases = leases;
        // Example clamp: 0 becomes 1, 1000 becomes 500, and the default 200 is unchanged.
        this.batchSize = Math.max(1, Math.min(batchSize, 500));
    }

    @Scheduled(
            initialDelayString = "${app.jobs.mentionDigest.initialDelayMs:60000}",
            fixedDelayString = "${app.jobs.mentionDigest.delayMs:300000}"
    )
    public void tick() {
        // An empty lease means another holder is dispatching, so this tick returns at once.
        Optional<DbLeaseService.Lease> lease = leases.tryAcquire("mention-mail-digest", Duration.ofMinutes(4));
        if (lease.isEmpty()) {
            return;
        }
        try {
            // Returns how many digests were queued in this batch.
            int queued = digests.dispatchDue(batchSize);
            if (queued > 0) {
                log.info("Mention digest tick queued={}", queued);
            }
        } catch (RuntimeException failed) {
            // Следующий тик повторит выборку.
            log.warn("Mention digest tick failed: {}", failed.toString());
        } finally {
            // Released even after a caught RuntimeException.
            leases.release(lease.get());
        }
    }
}
