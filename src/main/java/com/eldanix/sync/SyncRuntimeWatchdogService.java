/*
 * Tracks in-flight sync operations in a concurrent map keyed by a generated id. A caller calls
 * begin to get an id, then markPhase as steps finish, and finally end to remove the entry. Along
 * the way, Micrometer timers and counters are recorded when a registry exists, and diagnostic
 * lines are logged for slow phases and for slow or failed operations. A scheduled scan warns about
 * operations past the timeout, limiting each operation to one warning per interval, and evicts
 * those past a maximum age. The map is trimmed oldest-first whenever it grows beyond a size cap.
 * The snapshot method feeds the node metrics line.
 */
package com.eldanix.sync;

import com.eldanix.log.LoggingService;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class SyncRuntimeWatchdogService {
    /**
     * Fallback used by scan when the configured warn interval is zero or negative.
     */
    private static final long DEFAULT_WARN_INTERVAL_MS = 15_000L;

    @Value("${sync.watchdog.enabled:true}")
    private boolean enabled;

    /**
     * The age at which an operation counts as timed out; wherever it is used it is raised to at
     * least 1000 ms.
     */
    @Value("${sync.watchdog.timeout-ms:60000}")
    private long timeoutMs;

    @Value("${sync.watchdog.warn-interval-ms:15000}")
    private long warnIntervalMs;

    @Value("${sync.watchdog.slow-phase-ms:1500}")
    private long slowPhaseMs;

    @Value("${sync.watchdog.slow-total-ms:5000}")
    private long slowTotalMs;

    /**
     * Raised to at least 100 in evictIfOversized.
     */
    @Value("${sync.watchdog.max-active:20000}")
    private int maxActive;

    /**
     * Raised in scan to at least twice the timeout, so with the defaults the limit is max(120000,
     * 300000) = 300000 ms.
     */
    @Value("${sync.watchdog.max-op-age-ms:300000}")
    private long maxOpAgeMs;

    private final LoggingService loggingService;
    private final ObjectProvider<MeterRegistry> meterRegistryProvider;
    /**
     * Makes ids unique within this process; an id is the operation followed by "-" and this
     * counter, for example "pull-42".
     */
    private final AtomicLong opSeq = new AtomicLong(0L);
    /**
     * Written by request threads and read by the scheduled scan, which is why ActiveOp's changing
     * fields are volatile.
     */
    private final ConcurrentHashMap<String, ActiveOp> active = new ConcurrentHashMap<>();

    public SyncRuntimeWatchdogService(
        LoggingService loggingService,
        ObjectProvider<MeterRegistry> meterRegistryProvider
    ) {
        this.loggingService = loggingService;
        this.meterRegistryProvider = meterRegistryProvider;
    }

    public record Snapshot(int activeOps, long oldestAgeMs, int timedOutOps) {}

    /**
     * Returns zeros at once for an empty map. Ages are clamped at 0 in case the clock steps back.
     * Example: with a 60000 ms timeout and two operations aged 70000 and 10000 ms, the result is
     * active 2, oldest 70000, timedOut 1.
     */
    public Snapshot snapshot() {
        if (active.isEmpty()) return new Snapshot(0, 0L, 0);

        long now = System.currentTimeMillis();
        long timeout = Math.max(1000L, timeoutMs);

        long oldest = 0L;
        int timedOut = 0;

        for (ActiveOp op : active.values()) {
            long age = Math.max(0L, now - op.startedAtMs);
            if (age > oldest) oldest = age;
            if (age >= timeout) timedOut++;
        }

        return new Snapshot(active.size(), oldest, timedOut);
    }

    /**
     * Passes a null trace id, which is stored as "-".
     */
    public String begin(String operation, UUID userId, UUID deviceId, Integer limit, Integer payloadSize) {
        return begin(operation, userId, deviceId, limit, payloadSize, (String) null);
    }

    /**
     * Returns null when disabled; markPhase and end ignore a null id, so callers can pass the
     * result along without checking it. Trimming runs before the new entry is inserted, so the new
     * operation is never the one evicted.
     */
    public String begin(String operation, UUID userId, UUID deviceId, Integer limit, Integer payloadSize, String traceId) {
        if (!enabled) return null;
        evictIfOversized();
        long now = System.currentTimeMillis();
        String opId = operation + "-" + opSeq.incrementAndGet();

        ActiveOp op = new ActiveOp(
            opId,
            operation,
            userId == null ? null : userId.toString(),
            deviceId == null ? null : deviceId.toString(),
            limit,
            payloadSize,
            now,
            normalizeTraceId(traceId)
        );
        active.put(opId, op);
        return opId;
    }

    /**
     * Unknown or already-ended ids are ignored. The duration is measured by the caller, not
     * computed here; with the default threshold of 1500 ms, a phase reported at 1600 ms logs a
     * slow-phase line.
     */
    public void markPhase(String opId, String phase, long durationMs, Integer count) {
        if (!enabled || opId == null) return;
        ActiveOp op = active.get(opId);
        if (op == null) return;

        long now = System.currentTimeMillis();
        op.phase = phase;
        op.lastTouchMs = now;
        op.lastCount = count;
        // The timer is recorded for every phase, not only for slow ones.
        recordPhaseMetric(op, phase, durationMs);

        if (durationMs >= Math.max(1L, slowPhaseMs)) {
            emitDiag(
                "[SYNC-DIAG] slow-phase "
                    + "opId=" + op.id + " "
                    + "operation=" + op.operation + " "
                    + "phase=" + phase + " "
                    + "durationMs=" + durationMs + " "
                    + "userId=" + safe(op.userId) + " "
                    + "deviceId=" + safe(op.deviceId) + " "
                    + "traceId=" + safe(op.traceId) + " "
                    + "limit=" + safeInt(op.limit) + " "
                    + "payload=" + safeInt(op.payloadSize) + " "
                    + "count=" + safeInt(count)
            );
        }
    }

    /**
     * The entry is removed first, so a later scan cannot warn about it and a second end for the
     * same id does nothing. The total time runs from begin. A line is logged when the operation
     * failed or took at least slowTotalMs: a successful 3000 ms operation logs nothing under the
     * 5000 ms default, while a failed 200 ms one logs.
     */
    public void end(String opId, boolean success, String reason) {
        if (!enabled || opId == null) return;
        ActiveOp op = active.remove(opId);
        if (op == null) return;
        long now = System.currentTimeMillis();
        long totalMs = now - op.startedAtMs;
        recordEndMetric(op, success, totalMs);

        if (!success || totalMs >= Math.max(1L, slowTotalMs)) {
            emitDiag(
                "[SYNC-DIAG] op-end "
                    + "opId=" + op.id + " "
                    + "operation=" + op.operation + " "
                    + "ok=" + success + " "
                    + "reason=" + safe(reason) + " "
                    + "totalMs=" + totalMs + " "
                    + "lastPhase=" + safe(op.phase) + " "
                    + "userId=" + safe(op.userId) + " "
                    + "deviceId=" + safe(op.deviceId) + " "
                    + "traceId=" + safe(op.traceId) + " "
                    + "limit=" + safeInt(op.limit) + " "
                    + "payload=" + safeInt(op.payloadSize) + " "
                    + "lastCount=" + safeInt(op.lastCount)
            );
        }
    }

    /**
     * Runs 10000 ms (by default) after the previous scan finishes and returns immediately when
     * disabled or when nothing is active.
     */
    @Scheduled(fixedDelayString = "${sync.watchdog.scan-ms:10000}")
    public void scan() {
        if (!enabled || active.isEmpty()) return;
        long now = System.currentTimeMillis();
        long timeout = Math.max(1000L, timeoutMs);
        // Example: a configured interval of 0 becomes 15000; a configured 500 becomes 1000.
        long warnEvery = Math.max(1000L, warnIntervalMs > 0 ? warnIntervalMs : DEFAULT_WARN_INTERVAL_MS);
        long maxAge = Math.max(timeout * 2L, maxOpAgeMs);

        for (ActiveOp op : active.values()) {
            long ageMs = now - op.startedAtMs;
            if (ageMs >= timeout) {
                // lastWarnMs starts at 0, so the first scan after an operation passes the timeout
                // warns at once, and later warnings come at most once every warnEvery.
                long sinceLastWarn = now - op.lastWarnMs;
                if (sinceLastWarn >= warnEvery) {
                    op.lastWarnMs = now;
                    incrementCounter(
                        "sync.watchdog.long_running.total",
                        "operation", normalizeTag(op.operation),
                        "phase", normalizeTag(op.phase)
                    );
                    emitDiag(
                        "[SYNC-WATCHDOG] long-running "
                            + "opId=" + op.id + " "
                            + "operation=" + op.operation + " "
                            + "ageMs=" + ageMs + " "
                            + "phase=" + safe(op.phase) + " "
                            + "userId=" + safe(op.userId) + " "
                            + "deviceId=" + safe(op.deviceId) + " "
                            + "traceId=" + safe(op.traceId) + " "
                            + "limit=" + safeInt(op.limit) + " "
                            + "payload=" + safeInt(op.payloadSize) + " "
                            + "lastCount=" + safeInt(op.lastCount)
                    );
                }
            }

            // Safety valve: drop operations older than the max age even if end() was never called.
            if (ageMs >= maxAge) {
                // Removing entries while iterating is allowed on ConcurrentHashMap. A later end
                // for an evicted id finds nothing, so no end metric or op-end line is recorded for
                // it.
                active.remove(op.id);
                incrementCounter(
                    "sync.watchdog.evicted.total",
                    "operation", normalizeTag(op.operation),
                    "phase", normalizeTag(op.phase)
                );
                emitDiag(
                    "[SYNC-WATCHDOG] evicted stale "
                        + "opId=" + op.id + " "
                        + "operation=" + op.operation + " "
                        + "ageMs=" + ageMs + " "
                        + "phase=" + safe(op.phase) + " "
                        + "traceId=" + safe(op.traceId)
                );
            }
        }

        // Also trims here, so the cap is enforced even when no new operations start.
        evictIfOversized();
    }

    private void evictIfOversized() {
        // Example: with maxActive 20000 and 20005 entries, the five oldest are removed.
        int max = Math.max(100, maxActive);
        int size = active.size();
        if (size <= max) return;
        int toRemove = size - max;

        // Remove oldest operations first.
        List<ActiveOp> ops = new ArrayList<>(active.values());
        ops.sort(Comparator.comparingLong(o -> o.startedAtMs));
        for (int i = 0; i < toRemove && i < ops.size(); i++) {
            ActiveOp op = ops.get(i);
            active.remove(op.id);
        }
        // "removed" reports the planned count, and "remaining" is read after the removals.
        emitDiag("[SYNC-WATCHDOG] active map trimmed removed=" + toRemove + " remaining=" + active.size() + " maxActive=" + max);
    }

    private void emitDiag(String line) {
        loggingService.logInfo(line);
    }

    /**
     * Skipped when there is no registry or the phase is blank; negative durations are recorded as
     * 0.
     */
    private void recordPhaseMetric(ActiveOp op, String phase, long durationMs) {
        MeterRegistry registry = meterRegistry();
        if (registry == null || op == null || phase == null || phase.isBlank()) {
            return;
        }
        registry.timer(
            "sync.phase.duration",
            "operation", normalizeTag(op.operation),
            "phase", normalizeTag(phase)
        ).record(Math.max(0L, durationMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Records a timer and a counter, both tagged with result "ok" or "fail", so failure rates can
     * be split per operation.
     */
    private void recordEndMetric(ActiveOp op, boolean success, long totalMs) {
        MeterRegistry registry = meterRegistry();
        if (registry == null || op == null) {
            return;
        }
        String result = success ? "ok" : "fail";
        registry.timer(
            "sync.operation.duration",
            "operation", normalizeTag(op.operation),
            "result", result
        ).record(Math.max(0L, totalMs), TimeUnit.MILLISECONDS);
        registry.counter(
            "sync.operation.total",
            "operation", normalizeTag(op.operation),
            "result", result
        ).increment();
    }

    private void incrementCounter(String metricName, String... tags) {
        MeterRegistry registry = meterRegistry();
        if (registry == null) {
            return;
        }
        registry.counter(metricName, tags).increment();
    }

    /**
     * The registry is looked up on every call, so when none is present, metrics are skipped
     * without any error.
     */
    private MeterRegistry meterRegistry() {
        return meterRegistryProvider == null ? null : meterRegistryProvider.getIfAvailable();
    }

    /**
     * Lowercases, replaces characters outside a-z, 0-9, "_", "-" and "." with "_", and caps the
     * result at 64 characters; for example, "Pull Changes" becomes "pull_changes". Null or blank
     * input becomes "unknown".
     */
    private String normalizeTag(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        String normalized = value.trim().toLowerCase().replaceAll("[^a-z0-9_\\-\\.]", "_");
        if (normalized.isBlank()) {
            return "unknown";
        }
        return normalized.length() > 64 ? normalized.substring(0, 64) : normalized;
    }

    private static String safe(String v) {
        return v == null ? "-" : v;
    }

    private static String safeInt(Integer v) {
        return v == null ? "-" : String.valueOf(v);
    }

    /**
     * Identity fields are final and fixed at begin; the volatile fields are updated by markPhase
     * and scan from different threads.
     */
    private static final class ActiveOp {
        private final String id;
        private final String operation;
        private final String userId;
        private final String deviceId;
        private final String traceId;
        private final Integer limit;
        private final Integer payloadSize;
        private final long startedAtMs;

        private volatile long lastTouchMs;
        private volatile long lastWarnMs;
        private volatile String phase;
        private volatile Integer lastCount;

        private ActiveOp(
            String id,
            String operation,
            String userId,
            String deviceId,
            Integer limit,
            Integer payloadSize,
            long startedAtMs,
            String traceId
        ) {
            this.id = id;
            this.operation = operation;
            this.userId = userId;
            this.deviceId = deviceId;
            this.traceId = traceId;
            this.limit = limit;
            this.payloadSize = payloadSize;
            this.startedAtMs = startedAtMs;
            this.lastTouchMs = startedAtMs;
            // Starting with a phase means logs and metric tags carry a value even before the first
            // markPhase.
            this.phase = "started";
        }
    }

    /**
     * Null or blank ids become "-"; other ids are trimmed and capped at 128 characters.
     */
    private String normalizeTraceId(String traceId) {
        if (traceId == null) return "-";
        String normalized = traceId.trim();
        if (normalized.isEmpty()) return "-";
        return normalized.length() > 128 ? normalized.substring(0, 128) : normalized;
    }
}
