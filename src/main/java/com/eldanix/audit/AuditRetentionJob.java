/*
 * Deletes access events older than the configured retention window, in bounded batches, on a fixed
 * delay. The scheduled run hands cleanupOnce to ClusterJobRunner under the job name
 * audit-retention with a 30-minute duration. Each pass reports its result on a tagged counter:
 * disabled, skipped_chain or completed. When rows are removed, it also adds them to a deleted-rows
 * counter and logs the total.
 */
package com.eldanix.audit;

import com.eldanix.cluster.ClusterJobRunner;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodic cleanup to keep audit tables bounded.
 *
 * Only runs if retention window is configured (> 0 days).
 */
@Component
@Slf4j
public class AuditRetentionJob {

    private final AccessEventRepo accessEventRepo;
    private final AuditConfig auditConfig;
    private final ClusterJobRunner clusterJobRunner;
    private final MeterRegistry meterRegistry;

    private final boolean enabled;
    private final int batchSize;
    private final int maxBatchesPerRun;

    public AuditRetentionJob(AccessEventRepo accessEventRepo,
                             AuditConfig auditConfig,
                             ClusterJobRunner clusterJobRunner,
                             MeterRegistry meterRegistry,
                             @Value("${audit.retention.enabled:true}") boolean enabled,
                             @Value("${audit.retention.batch-size:500}") int batchSize,
                             @Value("${audit.retention.max-batches-per-run:20}") int maxBatchesPerRun) {
        this.accessEventRepo = accessEventRepo;
        this.auditConfig = auditConfig;
        this.clusterJobRunner = clusterJobRunner;
        this.meterRegistry = meterRegistry;
        this.enabled = enabled;
        // Both settings are clamped so a misconfigured value cannot stop progress. For example,
        // batch-size 10 becomes 50, and max-batches-per-run 0 becomes 1. With the defaults, one
        // run deletes at most 500 × 20 = 10,000 rows.
        this.batchSize = Math.max(50, batchSize);
        this.maxBatchesPerRun = Math.max(1, maxBatchesPerRun);
    }

    @Scheduled(fixedDelayString = "${audit.retention.fixed-delay-ms:3600000}")
    public void run() {
        if (!enabled) return;
        clusterJobRunner.runSingleton("audit-retention", Duration.ofMinutes(30), this::cleanupOnce);
    }

    @Transactional
    void cleanupOnce() {
        int days = auditConfig.getRetentionDays();
        // A retention window of zero or less means retention is off. The run is still counted,
        // tagged disabled.
        if (days <= 0) {
            meterRegistry.counter("layers_audit_retention_runs_total", "result", "disabled").increment();
            return;
        }

        // When tamper-evidence is on, nothing is deleted at all, whatever the age of the rows.
        if (auditConfig.isTamperEvidentEnabled()) {
            // Chained events are not deleted automatically.
            meterRegistry.counter("layers_audit_retention_runs_total", "result", "skipped_chain").increment();
            return;
        }

        Instant cutoff = Instant.now().minus(days, ChronoUnit.DAYS);
        int totalDeleted = 0;

        // Each pass asks for page 0 again. Rows deleted in the previous pass no longer match the
        // cutoff, so the first page is always the next batch of old ids.
        for (int i = 0; i < maxBatchesPerRun; i++) {
            List<UUID> ids = accessEventRepo.findIdsForRetention(
                    cutoff,
                    PageRequest.of(0, batchSize)
            );
            if (ids == null || ids.isEmpty()) break;

            int deleted = accessEventRepo.deleteByIds(ids);
            // If no rows were deleted even though ids were found, the loop stops here. Otherwise
            // it would fetch the same ids again on every remaining pass.
            if (deleted <= 0) break;
            totalDeleted += deleted;

            // Stop when fewer rows were deleted than were found.
            if (deleted < ids.size()) break;
        }

        // Completed is counted even when nothing matched the cutoff.
        meterRegistry.counter("layers_audit_retention_runs_total", "result", "completed").increment();
        if (totalDeleted > 0) {
            meterRegistry.counter("layers_audit_retention_deleted_total").increment(totalDeleted);
            log.info("Audit retention deleted {} rows older than {} (retentionDays={})", totalDeleted, cutoff, days);
        }
    }
}
