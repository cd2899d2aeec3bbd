package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.service.TokenCheckService;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class LocalSyncService {

    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();
    private static final Object OPERATING_SYSTEM_BEAN = ManagementFactory.getOperatingSystemMXBean();
    /**
     * This must stay below OPERATING_SYSTEM_BEAN, because static fields initialize in order and
     * resolveProcessCpuTimeMethod reads that bean.
     */
    private static final Method PROCESS_CPU_TIME_METHOD = resolveProcessCpuTimeMethod();
    private static final OperatingSystemMXBean SUN_OPERATING_SYSTEM_BEAN = resolveSunOperatingSystemBean();
    private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();

    private static final class RuntimeMarkers {
        private final long wallMs;
        private final long gcCount;
        private final long gcTimeMs;
        private final long processCpuNs;
        private final long threadBlockedMs;
        private final long threadWaitedMs;
        private final long heapUsedMb;

        private RuntimeMarkers(long wallMs, long gcCount, long gcTimeMs, long processCpuNs,
                               long threadBlockedMs, long threadWaitedMs, long heapUsedMb) {
            this.wallMs = wallMs;
            this.gcCount = gcCount;
            this.gcTimeMs = gcTimeMs;
            this.processCpuNs = processCpuNs;
            this.threadBlockedMs = threadBlockedMs;
            this.threadWaitedMs = threadWaitedMs;
            this.heapUsedMb = heapUsedMb;
        }
    }

    private static final class ActiveSyncOperation {
        private final String opId;
        private final String traceId;
        private final String serverUrl;
        private final String mode;
        private final int iteration;
        private final long startedAtMs;
        /**
         * These fields are volatile because they change after the op is shared in the map, and the
         * watchdog and end paths read them.
         */
        private volatile long lastTouchMs;
        private volatile long lastWarnMs;
        private volatile String lastPhase = "started";
        private volatile long phaseDurationMs = 0L;
        private volatile int lastCount = 0;

        private ActiveSyncOperation(String opId, String serverUrl, String mode, int iteration, long startedAtMs, String traceId) {
            this.opId = opId;
            this.serverUrl = serverUrl;
            this.mode = mode;
            this.iteration = iteration;
            this.startedAtMs = startedAtMs;
            this.lastTouchMs = startedAtMs;
            // A blank trace id becomes "-" here as well, so log lines never show an empty value.
            this.traceId = (traceId == null || traceId.isBlank()) ? "-" : traceId;
        }
    }

    private final LoggingService loggingService;

    private final AuthDataService authDataService;

    private final TokenCheckService tokenCheckService;

    private final DeviceIdResolver deviceIdResolver;

    private final ConcurrentHashMap<String, ActiveSyncOperation> activeSyncOperations = new ConcurrentHashMap<>();

    private final AtomicLong syncOpSeq = new AtomicLong(0L);

    @Value("${desktop.sync.diagnostics.enabled:true}")
    private boolean syncDiagnosticsEnabled;

    @Value("${desktop.sync.diagnostics.slow-phase-ms:1500}")
    private long desktopSlowPhaseMs;

    @Value("${desktop.sync.watchdog.stuck-op-ms:60000}")
    private long desktopWatchdogStuckMs;

    @Value("${desktop.sync.watchdog.warn-interval-ms:15000}")
    private long desktopWatchdogWarnIntervalMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-slow-ms:1500}")
    private long desktopInterIterationSlowMs;

    @Value("${desktop.sync.diagnostics.retry-sleep-slow-ms:1000}")
    private long desktopRetrySleepSlowMs;

    @Value("${desktop.sync.runtime.max-active-ops:2000}")
    private int desktopMaxActiveOps;

    @Value("${desktop.sync.runtime.max-op-age-ms:300000}")
    private long desktopMaxOpAgeMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-gc-likely-ms:200}")
    private long desktopInterIterationGcLikelyMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-low-cpu-pct:15}")
    private double desktopInterIterationLowCpuPct;

    @Value("${desktop.sync.diagnostics.inter-iteration-sync-wait-tolerance-ms:300}")
    private long desktopInterIterationSyncWaitToleranceMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-runtime-pause-likely-ms:5000}")
    private long desktopInterIterationRuntimePauseLikelyMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-lockwait-likely-ms:500}")
    private long desktopInterIterationLockWaitLikelyMs;

    private RuntimeMarkers captureRuntimeMarkers(long wallMs) {
        long gcCount = 0;
        long gcTimeMs = 0;
        for (GarbageCollectorMXBean gcBean : GC_BEANS) {
            if (gcBean == null) {
                continue;
            }
            long c = gcBean.getCollectionCount();
            // A collector reports -1 when a count or time is undefined, so those readings are
            // skipped rather than subtracted.
            if (c >= 0) {
                gcCount += c;
            }
            long t = gcBean.getCollectionTime();
            if (t >= 0) {
                gcTimeMs += t;
            }
        }
        long processCpuNs = readProcessCpuTimeNs();
        // This stays -1 when no ThreadInfo is returned. ThreadInfo itself gives -1 when contention
        // monitoring is off, and safeDelta turns either case into 0.
        long threadBlockedMs = -1L;
        long threadWaitedMs = -1L;
        try {
            long tid = Thread.currentThread().getId();
            ThreadInfo threadInfo = THREAD_BEAN.getThreadInfo(tid);
            if (threadInfo != null) {
                threadBlockedMs = threadInfo.getBlockedTime();
                threadWaitedMs = threadInfo.getWaitedTime();
            }
        } catch (Exception ignore) {
        }
        long heapUsedMb = 0L;
        try {
            MemoryUsage usage = MEMORY_BEAN.getHeapMemoryUsage();
            if (usage != null && usage.getUsed() > 0) {
                // Heap is truncated to whole MiB. Example: 1,572,864 bytes gives 1.
                heapUsedMb = usage.getUsed() / (1024L * 1024L);
            }
        } catch (Exception ignore) {
        }
        return new RuntimeMarkers(wallMs, gcCount, gcTimeMs, processCpuNs, threadBlockedMs, threadWaitedMs, heapUsedMb);
    }

    /**
     * Guesses the most likely cause of the gap between two sync iterations from the
     * runtime counters sampled before and after it.
     */
    private InterIterationAttribution attributeInterIterationGap(
            RuntimeMarkers previous,
            RuntimeMarkers current,
            long gapMs,
            long expectedWaitMs
    ) {
        if (previous == null || current == null) {
            // Without both samples no counters can be compared, so every delta is 0 and CPU is
            // "n/a".
            return new InterIterationAttribution("FIRST_ITERATION_OR_UNKNOWN", 0L, 0L, 0L, 0L, "n/a", 0L, expectedWaitMs);
        }
        // The gap is floored at 1 ms so the CPU percentage never divides by zero.
        long safeGapMs = Math.max(1L, gapMs);
        long gcCountDelta = safeDelta(current.gcCount, previous.gcCount);
        long gcTimeDeltaMs = safeDelta(current.gcTimeMs, previous.gcTimeMs);
        long threadBlockedDeltaMs = safeDelta(current.threadBlockedMs, previous.threadBlockedMs);
        long threadWaitedDeltaMs = safeDelta(current.threadWaitedMs, previous.threadWaitedMs);

        double processCpuPct = -1.0d;
        // The value stays -1 (reported as "n/a") when either sample is unavailable or the counter
        // went backwards. The pause and scheduler branches require a value of 0 or more.
        if (previous.processCpuNs >= 0 && current.processCpuNs >= previous.processCpuNs) {
            long cpuDeltaNs = current.processCpuNs - previous.processCpuNs;
            double wallNs = safeGapMs * 1_000_000d;
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            if (wallNs > 0d) {
                // CPU is averaged over all cores and clamped to 0..100. Example: 2,000,000,000 ns
                // of CPU over a 1000 ms gap on 4 cores gives 2e9 / (1e9 * 4) = 50%.
                processCpuPct = Math.max(0d, Math.min(100d, (cpuDeltaNs / (wallNs * cores)) * 100d));
            }
        }

        String cause = "CPU_CONTENTION_OR_BLOCKING";
        // Each threshold has a floor so a zero or tiny setting cannot make a branch match almost
        // every gap.
        long safeExpectedWaitMs = Math.max(0L, expectedWaitMs);
        long waitToleranceMs = Math.max(100L, desktopInterIterationSyncWaitToleranceMs);
        long gcLikelyMs = Math.max(50L, desktopInterIterationGcLikelyMs);
        double lowCpuPct = Math.max(1d, desktopInterIterationLowCpuPct);
        long runtimePauseLikelyMs = Math.max(1000L, desktopInterIterationRuntimePauseLikelyMs);
        long lockWaitLikelyMs = Math.max(100L, desktopInterIterationLockWaitLikelyMs);
        // Checks run in order and the first match wins. A gap within tolerance of the expected
        // wait counts as SYNC_WAIT_PATH even if GC or blocking also happened. Example: expected
        // 1000, gap 1250, tolerance 300 gives SYNC_WAIT_PATH.
        if (safeExpectedWaitMs > 0 && Math.abs(safeGapMs - safeExpectedWaitMs) <= waitToleranceMs) {
            cause = "SYNC_WAIT_PATH";
        } else if (threadBlockedDeltaMs >= lockWaitLikelyMs || threadWaitedDeltaMs >= lockWaitLikelyMs) {
            cause = "LOCK_OR_MONITOR_WAIT";
        } else if (safeGapMs >= runtimePauseLikelyMs
                && processCpuPct >= 0
                && processCpuPct < lowCpuPct
                && gcTimeDeltaMs < gcLikelyMs) {
            cause = "RUNTIME_PAUSE_OR_OS_SUSPEND";
        } else if (gcTimeDeltaMs >= gcLikelyMs || (gcCountDelta > 0 && gcTimeDeltaMs >= Math.max(10L, safeGapMs / 3L))) {
            cause = "GC_PAUSE_LIKELY";
        } else if (processCpuPct >= 0 && processCpuPct < lowCpuPct) {
            cause = "SCHEDULER_OR_SLEEP";
        }

        return new InterIterationAttribution(
                cause,
                gcCountDelta,
                gcTimeDeltaMs,
                threadBlockedDeltaMs,
                threadWaitedDeltaMs,
                processCpuPct < 0 ? "n/a" : String.format(Locale.ROOT, "%.2f", processCpuPct),
                current.heapUsedMb,
                safeExpectedWaitMs
        );
    }

    /**
     * A negative input means the counter was unavailable (-1), and this returns 0. A counter that
     * decreased also yields 0, never a negative delta.
     */
    private long safeDelta(long now, long before) {
        if (now < 0 || before < 0) {
            return 0L;
        }
        return Math.max(0L, now - before);
    }

    private static Method resolveProcessCpuTimeMethod() {
        try {
            Method method = OPERATING_SYSTEM_BEAN.getClass().getMethod("getProcessCpuTime");
            // Invoking through the runtime implementation class can fail on access checks, so
            // accessibility is forced. Any exception here leaves the method null and the com.sun
            // bean is used instead.
            method.setAccessible(true);
            return method;
        } catch (Exception ignore) {
            return null;
        }
    }

    private static OperatingSystemMXBean resolveSunOperatingSystemBean() {
        try {
            return ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * This prefers the reflective method and falls back to the com.sun bean. Any failure or
     * negative reading collapses to -1, which callers treat as unavailable.
     */
    private long readProcessCpuTimeNs() {
        if (PROCESS_CPU_TIME_METHOD == null) {
            if (SUN_OPERATING_SYSTEM_BEAN != null) {
                try {
                    return Math.max(-1L, SUN_OPERATING_SYSTEM_BEAN.getProcessCpuTime());
                } catch (Exception ignore) {
                    return -1L;
                }
            }
            return -1L;
        }
        try {
            Object value = PROCESS_CPU_TIME_METHOD.invoke(OPERATING_SYSTEM_BEAN);
            if (!(value instanceof Number num)) {
                return -1L;
            }
            return Math.max(-1L, num.longValue());
        } catch (Exception ignore) {
            if (SUN_OPERATING_SYSTEM_BEAN != null) {
                try {
                    return Math.max(-1L, SUN_OPERATING_SYSTEM_BEAN.getProcessCpuTime());
                } catch (Exception ignoredAgain) {
                    return -1L;
                }
            }
            return -1L;
        }
    }

    private String beginDesktopSyncOperation(String serverUrl, SyncMode mode, int iteration, String traceId) {
        // Ops are tracked when diagnostics are on or a meter registry is present. Otherwise this
        // returns null, and mark and end ignore a null opId.
        if (!(syncDiagnosticsEnabled || meterRegistry() != null)) {
            return null;
        }
        trimActiveSyncOperationsIfNeeded();
        long now = System.currentTimeMillis();
        // The sequence number keeps ids unique when the same server and iteration are begun more
        // than once.
        String opId = normalizeServerUrl(serverUrl) + "|iter-" + iteration + "|" + syncOpSeq.incrementAndGet();
        ActiveSyncOperation op = new ActiveSyncOperation(opId, normalizeServerUrl(serverUrl), mode.name(), iteration, now, normalizeTraceId(traceId));
        activeSyncOperations.put(opId, op);
        return opId;
    }

    private void markDesktopSyncPhase(String opId, String phase, long durationMs, int count) {
        if (opId == null) {
            return;
        }
        ActiveSyncOperation op = activeSyncOperations.get(opId);
        if (op == null) {
            return;
        }
        long now = System.currentTimeMillis();
        op.lastTouchMs = now;
        op.lastPhase = phase;
        op.lastCount = count;
        // Only the stored duration is clamped to 0. The metric and the threshold check below use
        // the raw value.
        op.phaseDurationMs = Math.max(0L, durationMs);
        recordDesktopPhaseMetric(op, phase, durationMs);
        long threshold = phaseThresholdMs(phase);
        if (durationMs >= threshold) {
            emitDesktopDiag(
                    "[SYNC-DIAG-DESKTOP] slow-phase " +
                            "opId=" + op.opId + " " +
                            "traceId=" + op.traceId + " " +
                            "server=" + op.serverUrl + " " +
                            "mode=" + op.mode + " " +
                            "iter=" + op.iteration + " " +
                            "phase=" + phase + " " +
                            "durationMs=" + durationMs + " " +
                            "count=" + count
            );
        }
    }

    private void endDesktopSyncOperation(String opId, boolean success, String reason, long totalMs) {
        if (opId == null) {
            return;
        }
        ActiveSyncOperation op = activeSyncOperations.remove(opId);
        if (op == null) {
            return;
        }
        recordDesktopIterationMetric(op, success, totalMs);
        // Failures are always logged. Successes are logged only when the total reaches the
        // slow-phase threshold.
        if (!success || totalMs >= Math.max(1L, desktopSlowPhaseMs)) {
            emitDesktopDiag(
                    "[SYNC-DIAG-DESKTOP] iter-end " +
                            "opId=" + op.opId + " " +
                            "traceId=" + op.traceId + " " +
                            "server=" + op.serverUrl + " " +
                            "mode=" + op.mode + " " +
                            "iter=" + op.iteration + " " +
                            "ok=" + success + " " +
                            "reason=" + reason + " " +
                            "totalMs=" + totalMs + " " +
                            "lastPhase=" + op.lastPhase + " " +
                            "phaseDurationMs=" + op.phaseDurationMs + " " +
                            "count=" + op.lastCount
            );
        }
    }

    private void checkDesktopWatchdogForStuckOperations() {
        // With diagnostics disabled nothing is evicted here. Stale ops are then removed only by
        // the trim at the next begin.
        if (!syncDiagnosticsEnabled || activeSyncOperations.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long stuckMs = Math.max(1000L, desktopWatchdogStuckMs);
        long warnIntervalMs = Math.max(1000L, desktopWatchdogWarnIntervalMs);
        activeSyncOperations.entrySet().removeIf(entry -> {
            ActiveSyncOperation op = entry.getValue();
            long ageMs = now - op.startedAtMs;
            if (ageMs >= stuckMs) {
                // lastWarnMs starts at 0, so the first warning fires as soon as an op crosses the
                // stuck threshold. Later warnings are spaced by warnIntervalMs.
                long sinceWarn = now - op.lastWarnMs;
                if (sinceWarn >= warnIntervalMs) {
                    op.lastWarnMs = now;
                    emitDesktopDiag(
                            "[SYNC-WATCHDOG-DESKTOP] long-running " +
                                    "opId=" + op.opId + " " +
                                    "traceId=" + op.traceId + " " +
                                    "server=" + op.serverUrl + " " +
                                    "mode=" + op.mode + " " +
                                    "iter=" + op.iteration + " " +
                                    "ageMs=" + ageMs + " " +
                                    "lastPhase=" + op.lastPhase + " " +
                                    "phaseDurationMs=" + op.phaseDurationMs + " " +
                                    "count=" + op.lastCount
                    );
                }
            }
            // An entry is removed only when its age passes five times the stuck threshold.
            // Example: stuck 60000 keeps warning until 300000 ms, then the entry is dropped
            // without a final log line.
            return ageMs > (stuckMs * 5);
        });
    }

    private void trimActiveSyncOperationsIfNeeded() {
        if (activeSyncOperations.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Floors guard against tiny configured values: at least 60000 ms age and at least 100 ops.
        long maxAgeMs = Math.max(60_000L, desktopMaxOpAgeMs);
        // Age-based eviction runs first. The count cap below only drops the oldest-started ops if
        // more than maxOps remain.
        activeSyncOperations.entrySet().removeIf(e -> now - e.getValue().startedAtMs > maxAgeMs);
        int maxOps = Math.max(100, desktopMaxActiveOps);
        int size = activeSyncOperations.size();
        if (size <= maxOps) {
            return;
        }
        List<ActiveSyncOperation> sorted = new ArrayList<>(activeSyncOperations.values());
        sorted.sort(Comparator.comparingLong(o -> o.startedAtMs));
        // The removed count logged below is this planned number, not a recount.
        int toRemove = size - maxOps;
        for (int i = 0; i < toRemove && i < sorted.size(); i++) {
            ActiveSyncOperation op = sorted.get(i);
            activeSyncOperations.remove(op.opId);
        }
        if (syncDiagnosticsEnabled) {
            emitDesktopDiag("[SYNC-WATCHDOG-DESKTOP] trimmed-active-ops removed=" + toRemove + " remaining=" + activeSyncOperations.size() + " maxActive=" + maxOps);
        }
    }

    private long phaseThresholdMs(String phase) {
        if (phase == null) {
            return Math.max(1L, desktopSlowPhaseMs);
        }
        // Matching ignores case. Any phase containing both "retry" and "wait", such as
        // "RETRY_WAIT", uses the retry-sleep threshold.
        String normalized = phase.toLowerCase(Locale.ROOT);
        if ("inter_iteration_wait".equals(normalized)) {
            return Math.max(1L, desktopInterIterationSlowMs);
        }
        if (normalized.contains("retry") && normalized.contains("wait")) {
            return Math.max(1L, desktopRetrySleepSlowMs);
        }
        return Math.max(1L, desktopSlowPhaseMs);
    }

    private void emitDesktopDiag(String line) {
        loggingService.logInfo(line);
    }

    private String normalizeTraceId(String traceId) {
        if (traceId == null) {
            return "-";
        }
        String normalized = traceId.trim();
        if (normalized.isEmpty()) {
            return "-";
        }
        // Trace ids longer than 128 characters are cut to keep log lines bounded.
        return normalized.length() > 128 ? normalized.substring(0, 128) : normalized;
    }

    private boolean isAuthenticated(AuthData authData, String serverUrl) {
        if (authData != null && authData.isAuthenticated()) {
            return true;
        }
        loggingService.logInfo("Not authenticated for " + serverUrl);
        return false;
    }

    private boolean ensureTokenValid(AuthData authData, String serverUrl) {
        // An unexpired token returns true without any refresh attempt.
        if (tokenCheckService.isTokenExpired(authData)) {
            try {
                authDataService.refreshToken(authData);
                loggingService.logInfo("Token refreshed for " + serverUrl);
            } catch (Exception e) {
                String message = e.getMessage();
                // A missing stored password is logged as info without a stack trace. Both failure
                // paths still return false.
                if (message != null && message.contains("Stored password is not available")) {
                    loggingService.logInfo("Token refresh skipped for " + serverUrl + ": stored password is not available");
                } else {
                    loggingService.logException(e);
                    loggingService.logInfo("Token refresh failed, cannot sync");
                }
                return false;
            }
        }
        return true;
    }

    private UUID getOrCreateDeviceIdSafe() {
        try {
            // Any failure is logged and turns into null, so callers must handle a null device id.
            return deviceIdResolver.resolve(null);
        } catch (Exception e) {
            loggingService.logException(e);
            return null;
        }
    }

}
