/*
 * Trims the change log by sequence number rather than by age, on a configurable cron. Each run
 * reads the current maximum seq, subtracts a retention window and deletes rows below the result.
 * This runs inside a transaction passed to the cluster job runner. On desktop profiles the maximum
 * includes local-only rows, and only synced rows are deleted, capped per run at desktopBatchRows.
 */
package com.eldanix.sync;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.config.ProfileChecker;
import com.eldanix.repository.ChangeLogRepository;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Cleans up old change_log entries to limit DB growth.
 *
 * Entries whose seq falls more than retentionSeqWindow behind the current max seq are deleted.
 */
@Service
public class ChangeLogRetentionService {

	private final ChangeLogRepository repo;
	private final ClusterJobRunner clusterJobRunner;
	private final ProfileChecker profileChecker;
	private final long retentionSeqWindow;
	private final int desktopBatchRows;
	private final TransactionTemplate transactionTemplate;

	public ChangeLogRetentionService(
			ChangeLogRepository repo,
			@Value("${sync.changelog.retentionSeqWindow:2000000}") long retentionSeqWindow,
			@Value("${sync.changelog.desktopBatchRows:20000}") int desktopBatchRows,
			ClusterJobRunner clusterJobRunner,
			ProfileChecker profileChecker,
			PlatformTransactionManager transactionManager) {
		this.repo = repo;
		// The window is floored at 10,000 seqs and the desktop batch at 1,000 rows, whatever the
		// config says.
		this.retentionSeqWindow = Math.max(10_000L, retentionSeqWindow);
		this.desktopBatchRows = Math.max(1_000, desktopBatchRows);
		this.clusterJobRunner = clusterJobRunner;
		this.profileChecker = profileChecker;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	@Scheduled(cron = "${sync.changelog.retentionCron:0 0 * * * *}") // every hour
	public void cleanup() { 
		// The transaction opens inside the lease (see DraftMergeJob).
		clusterJobRunner.runSingleton("changelog-retention", Duration.ofMinutes(30), () -> transactionTemplate.executeWithoutResult(status -> { 
			final var desktop = profileChecker.isDesktop();
			final var nowSeq = desktop ? safe(repo.getMaxSeqIncludingLocalOnly()) : safe(repo.getMaxSeq());
			if (nowSeq <= 0L) return;
			// Example: nowSeq 2,500,000 with the default window gives a threshold of 500,000; with
			// nowSeq 1,500,000 the threshold is negative and nothing is deleted.
			final var threshold = nowSeq - retentionSeqWindow;
			if (threshold <= 0L) return;
			if (desktop) {
				// Desktop retention only deletes synced rows, in bounded batches.
				repo.deleteSyncedBySeqLessThanLimited(threshold, desktopBatchRows);
			} else {
				repo.deleteBySeqLessThan(threshold);
			}
		}));
	}

	/**
	 * Maps a null maximum (an empty table) to 0, which makes cleanup return early.
	 */
	private long safe(final Long v) {
		return v == null ? 0L : v;
	}
}
