/*
 * Deletes expired analytics events on a cron schedule, by default daily at 03:31:00. It calls the
 * service's batched delete repeatedly with a cutoff of now minus the retention days, until a short
 * batch or the batch cap ends the run. A summary line is logged only when something was removed.
 */
package com.eldanix.service;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ProductAnalyticsRetentionJob {
  private final ProductAnalyticsService analytics;

  @Value("${product.analytics.anonymous-retention-days:90}")
  private int retentionDays;

  @Value("${product.analytics.cleanup-batch-size:1000}")
  private int batchSize;

  @Value("${product.analytics.cleanup-max-batches:500}")
  private int maxBatches = 500;

  @Scheduled(cron = "${product.analytics.cleanup-cron:0 31 3 * * *}")
  public void cleanup() {
    // Retention is floored at one day, so with the default of 90 the cutoff is now minus 90 days
    // in milliseconds.
    long cutoff = System.currentTimeMillis()
        - Duration.ofDays(Math.max(1, retentionDays)).toMillis();
    int removed = 0;
    // At least one batch always runs, and one run removes at most maxBatches times the batch size
    // rows, which is 500,000 by default.
    for (int batch = 0; batch < Math.max(1, maxBatches); batch++) {
      int deleted = analytics.deleteAnonymousOlderThan(cutoff, batchSize);
      removed += deleted;
      // A short batch means nothing older is left.
      if (deleted < Math.max(1, Math.min(batchSize, 10_000))) {
        break;
      }
    }
    if (removed > 0) log.info("Removed {} expired anonymous analytics events", removed);
  }
}
