/*
 * Deletes applied client operation records older than a configured number of days, once a day. The
 * body computes a cutoff from the current time and deletes every row applied before it. That work
 * runs inside a transaction template, which is itself the task passed to
 * clusterJobRunner.runSingleton.
 */
package com.eldanix.sync;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.repository.AppliedClientOpRepository;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service 
public class AppliedClientOpRetentionService {

    private final AppliedClientOpRepository repo; 
    /**
     * Clamped to at least 1 in the constructor, so a configured 0 or negative value still keeps
     * one day of rows.
     */
    private final int retentionDays; 
    private final ClusterJobRunner clusterJobRunner;
    private final TransactionTemplate transactionTemplate;

    public AppliedClientOpRetentionService(
            AppliedClientOpRepository repo,
            @Value("${sync.appliedOps.retentionDays:30}") int retentionDays,
            ClusterJobRunner clusterJobRunner,
            PlatformTransactionManager transactionManager) {
        this.repo = repo;
        this.retentionDays = Math.max(1, retentionDays);
        this.clusterJobRunner = clusterJobRunner;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    @Scheduled(cron = "0 30 2 * * *")
    public void cleanup() {
        // Runs daily at 02:30 under the job name "applied-client-ops-retention" with a two-hour
        // duration passed to the cluster runner. The transaction opens inside the lease (see DraftMergeJob).
        clusterJobRunner.runSingleton("applied-client-ops-retention", Duration.ofHours(2), () -> transactionTemplate.executeWithoutResult(status -> { 
            final var cal = Calendar.getInstance(); 
            cal.setTime(new Date()); 
            // Calendar.DATE subtracts whole calendar days in the default time zone and keeps the
            // time of day; with retentionDays 30 the cutoff is exactly 30 days before now.
            cal.add(Calendar.DATE, -retentionDays); 
            final var cutoff = cal.getTime(); 
            // The comparison is strictly before, so a row applied exactly at the cutoff survives
            // until the next run.
            repo.deleteByAppliedAtBefore(cutoff); 
        }));
    }
}
