/*
 * Counts and times on-demand attachment migrations to S3 through Micrometer meters created once in
 * the constructor. The migration service calls leaseBusy, started, localMissing or blockedPath at
 * single decision points, and ends a migration attempt with either success, which also records
 * migrated bytes, or failure; both feed the shared duration timer.
 */
package com.eldanix.service;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * Micrometer counters/timers for Attachment on-demand lazy migration (S3 mode).
 */
@Component
public class AttachmentLazyMigrationMetrics {

  private final MeterRegistry registry;

  private final Counter leaseBusy;
  private final Counter started;
  private final Counter completed;
  private final Counter failed;
  private final Counter localMissing;
  private final Counter blockedPath;

  private final DistributionSummary bytes;
  private final Timer duration;

  public AttachmentLazyMigrationMetrics(MeterRegistry registry) {
    this.registry = registry;

    // Registered without tags, so each counter is one global total across all attachments;
    // registering the same name again in the same registry returns the existing meter.
    this.leaseBusy = registry.counter("attachments.lazy_migration.lease_busy.count");
    this.started = registry.counter("attachments.lazy_migration.started.count");
    this.completed = registry.counter("attachments.lazy_migration.completed.count");
    this.failed = registry.counter("attachments.lazy_migration.failed.count");
    this.localMissing = registry.counter("attachments.lazy_migration.local_missing.count");
    this.blockedPath = registry.counter("attachments.lazy_migration.blocked_path.count");

    this.bytes =
        DistributionSummary.builder("attachments.lazy_migration.bytes")
            .baseUnit("bytes")
            .register(registry);
    this.duration = registry.timer("attachments.lazy_migration.duration.ms");
  }

  public void leaseBusy() {
    leaseBusy.increment();
  }

  public void started() {
    started.increment();
  }

  public void localMissing() {
    localMissing.increment();
  }

  public void blockedPath() {
    blockedPath.increment();
  }

  public void success(long bytesMigrated, Duration d) {
    completed.increment();
    // Zero means the size was unknown or the file was empty, so it is left out of the byte
    // distribution rather than recorded as a zero sample.
    if (bytesMigrated > 0) {
      try {
        bytes.record(bytesMigrated);
      } catch (Exception ignore) {
        // best-effort
      }
    }
    recordDuration(d);
  }

  public void failure(Duration d) {
    failed.increment();
    recordDuration(d);
  }

  private void recordDuration(Duration d) {
    // A null duration skips timing, but the caller's counter has already been incremented.
    if (d == null) return;
    try {
      duration.record(d);
    } catch (Exception ignore) {
      // best-effort
    }
  }
}
