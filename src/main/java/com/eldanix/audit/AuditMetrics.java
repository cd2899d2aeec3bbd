/*
 * Registers the audit timers and counters in the given MeterRegistry once, at construction, under
 * fixed metric names, and exposes them as public final fields that other audit code records to
 * directly. The meters fall into four groups: event writes, verification, bundle export, and the
 * database circuit. Each field is bound to exactly one metric name, so renaming a string here
 * renames the metric that dashboards see.
 */
package com.eldanix.audit;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import org.springframework.stereotype.Component;

@Component
public class AuditMetrics {

    /**
     * Each kind of write has its own latency timer. AuditService records mutation appends with
     * writeMutationTimer.
     */
    public final Timer writeViewTimer;
    public final Timer writeDownloadTimer;
    public final Timer writeDeniedTimer;
    public final Timer writeMutationTimer;
    /**
     * One error counter is shared by all write kinds. AuditService increments it when an e-sign
     * enqueue fails or a mutation append fails.
     */
    public final Counter writeErrorsCounter;

    /**
     * The verify meters split outcomes into timing, failed checks, errors and rate-limited calls.
     */
    public final Timer verifyTimer;
    public final Counter verifyFailuresCounter;
    public final Counter verifyErrorsCounter;
    public final Counter verifyRateLimitedCounter;

    /**
     * The export meters count each way a bundle export can end early: error, timeout, size limit,
     * partial result, rate limit, or a rejected concurrent request.
     */
    public final Timer exportBundleTimer;
    public final Counter exportErrorsCounter;
    public final Counter exportTimeoutCounter;
    public final Counter exportTooLargeCounter;
    public final Counter exportPartialCounter;
    public final Counter exportRateLimitedCounter;
    public final Counter exportConcurrentRejectedCounter;

    /**
     * The database circuit counters track circuit openings, calls that were blocked, and probe
     * attempts.
     */
    public final Counter dbCircuitOpenCounter;
    public final Counter dbCircuitBlockedCounter;
    public final Counter dbCircuitProbeCounter;

    public AuditMetrics(MeterRegistry registry) {
        this.writeViewTimer = registry.timer("audit.write.view.ms");
        this.writeDownloadTimer = registry.timer("audit.write.download.ms");
        this.writeDeniedTimer = registry.timer("audit.write.denied.ms");
        this.writeMutationTimer = registry.timer("audit.write.mutation.ms");
        this.writeErrorsCounter = registry.counter("audit.write.errors.count");

        this.verifyTimer = registry.timer("audit.verify.ms");
        this.verifyFailuresCounter = registry.counter("audit.verify.failures.count");
        this.verifyErrorsCounter = registry.counter("audit.verify.errors.count");
        this.verifyRateLimitedCounter = registry.counter("audit.verify.rate_limited.count");

        this.exportBundleTimer = registry.timer("audit.export.bundle.ms");
        this.exportErrorsCounter = registry.counter("audit.export.bundle.errors.count");
        this.exportTimeoutCounter = registry.counter("audit.export.bundle.timeout.count");
        this.exportTooLargeCounter = registry.counter("audit.export.bundle.too_large.count");
        this.exportPartialCounter = registry.counter("audit.export.bundle.partial.count");
        this.exportRateLimitedCounter = registry.counter("audit.export.bundle.rate_limited.count");
        this.exportConcurrentRejectedCounter = registry.counter("audit.export.bundle.concurrent_rejected.count");

        this.dbCircuitOpenCounter = registry.counter("audit.db.circuit.open.count");
        this.dbCircuitBlockedCounter = registry.counter("audit.db.circuit.blocked.count");
        this.dbCircuitProbeCounter = registry.counter("audit.db.circuit.probe.count");
    }

}
