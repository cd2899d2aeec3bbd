package com.eldanix.desktop.sync;

import io.micrometer.core.instrument.MeterRegistry;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class LocalSyncService {

    private final ObjectProvider<MeterRegistry> meterRegistryProvider;
    private final ConcurrentHashMap<String, AtomicLong> interIterationCauseCounters = new ConcurrentHashMap<>();
    private final AtomicLong interIterationCauseEvents = new AtomicLong(0L);
    private final AtomicLong adaptiveLastCpuSampleWallNs = new AtomicLong(0L);
    /**
     * -1 marks "not sampled yet". The wall-clock field uses 0 for the same purpose.
     */
    private final AtomicLong adaptiveLastCpuSampleProcessNs = new AtomicLong(-1L);
    private final AtomicLong adaptiveLastCpuScaledPct = new AtomicLong(-1L);

    @Value("${desktop.sync.diagnostics.enabled:true}")
    private boolean syncDiagnosticsEnabled;

    @Value("${desktop.sync.watchdog.warn-interval-ms:15000}")
    private long desktopWatchdogWarnIntervalMs;

    @Value("${desktop.sync.retry.ratelimited.max-delay-ms:6000}")
    private long desktopRetryRateLimitedMaxDelayMs;

    @Value("${desktop.sync.retry.inflight.max-delay-ms:4000}")
    private long desktopRetryInFlightMaxDelayMs;

    @Value("${desktop.sync.diag.trace-id.header-name:X-Sync-Trace-Id}")
    private String desktopSyncTraceIdHeaderName;

    @Value("${desktop.sync.diagnostics.inter-iteration-cause-log-every:20}")
    private long desktopInterIterationCauseLogEvery;

    @Value("${desktop.sync.iteration.cooldown-ms:5}")
    private long desktopIterationCooldownMs;

    @Value("${desktop.sync.iteration.fast-threshold-ms:25}")
    private long desktopIterationFastThresholdMs;

    @Value("${desktop.sync.apply.yield-every-changes:40}")
    private int desktopApplyYieldEveryChanges;

    @Value("${desktop.sync.apply.adaptive.enabled:true}")
    private boolean desktopApplyAdaptiveEnabled;

    @Value("${desktop.sync.apply.adaptive.target-cpu-pct:60}")
    private double desktopApplyAdaptiveTargetCpuPct;

    @Value("${desktop.sync.apply.adaptive.high-cpu-pct:85}")
    private double desktopApplyAdaptiveHighCpuPct;

    @Value("${desktop.sync.apply.adaptive.max-yield-ms:10}")
    private long desktopApplyAdaptiveMaxYieldMs;

    @Value("${desktop.sync.apply.adaptive.sample-min-interval-ms:250}")
    private long desktopApplyAdaptiveSampleMinIntervalMs;

    @Value("${desktop.sync.iteration.adaptive-max-cooldown-ms:20}")
    private long desktopIterationAdaptiveMaxCooldownMs;

    private static final class ActiveSyncOperation {
        private final String opId;
        private final String traceId;
        private final String serverUrl;
        private final String mode;
        private final int iteration;
        private final long startedAtMs;
        /**
         * These fields are volatile so that reads from another thread see the latest write.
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
            // A null or blank trace id is stored as "-", so it is never null.
            this.traceId = traceId == null || traceId.isBlank() ? "-" : traceId;
        }
    }

    private void safeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private long elapsedMillis(long startNs) {
        // Clamped so the result is never negative.
        return Math.max(0L, (System.nanoTime() - startNs) / 1_000_000L);
    }

    private long resolveAdaptiveApplyYieldMs(long baseYieldMs) {
        long safeBaseMs = Math.max(1L, baseYieldMs);
        if (!desktopApplyAdaptiveEnabled) {
            return safeBaseMs;
        }
        long maxYieldMs = Math.max(safeBaseMs, desktopApplyAdaptiveMaxYieldMs);
        double cpuPct = sampleProcessCpuPct();
        if (cpuPct < 0.0) {
            return safeBaseMs;
        }

        double targetPct = Math.max(1.0, desktopApplyAdaptiveTargetCpuPct);
        // The high threshold is kept at least 1 point above the target, so the interpolation below
        // never divides by zero.
        double highPct = Math.max(targetPct + 1.0, desktopApplyAdaptiveHighCpuPct);
        if (cpuPct <= targetPct) {
            return safeBaseMs;
        }
        if (cpuPct >= highPct) {
            return maxYieldMs;
        }

        // Linear ramp between target and high. With base 2, max 10, target 60, high 85 and CPU
        // 72.5, the ratio is 0.5 and the yield is 2 + 4 = 6 ms.
        double ratio = (cpuPct - targetPct) / (highPct - targetPct);
        long adaptive = safeBaseMs + Math.round(ratio * (maxYieldMs - safeBaseMs));
        return Math.max(safeBaseMs, Math.min(maxYieldMs, adaptive));
    }

    private long resolveIterationCooldownMs(long iterationDurationMs) {
        if (desktopIterationCooldownMs <= 0L) {
            return 0L;
        }
        // The base cooldown is held to 1..50 ms whatever the configured value.
        long safeBaseMs = Math.min(50L, Math.max(1L, desktopIterationCooldownMs));
        // Only fast iterations get a cooldown; one slower than the threshold goes straight on.
        if (iterationDurationMs > Math.max(1L, desktopIterationFastThresholdMs)) {
            return 0L;
        }
        if (!desktopApplyAdaptiveEnabled) {
            return safeBaseMs;
        }

        double cpuPct = sampleProcessCpuPct();
        if (cpuPct < 0.0) {
            return safeBaseMs;
        }
        double targetPct = Math.max(1.0, desktopApplyAdaptiveTargetCpuPct);
        if (cpuPct <= targetPct) {
            return safeBaseMs;
        }

        // The adaptive ceiling is capped at 50 ms but never drops below the base.
        long maxCooldownMs = Math.max(safeBaseMs, Math.min(50L, desktopIterationAdaptiveMaxCooldownMs));
        double highPct = Math.max(targetPct + 1.0, desktopApplyAdaptiveHighCpuPct);
        // There is no early return at the high threshold here, so the ratio is clamped to 1
        // instead.
        double ratio = Math.min(1.0, (cpuPct - targetPct) / (highPct - targetPct));
        long adaptive = safeBaseMs + Math.round(ratio * (maxCooldownMs - safeBaseMs));
        return Math.max(safeBaseMs, Math.min(maxCooldownMs, adaptive));
    }

    // Process CPU usage across all cores in percent; cached value is stored as percent * 100.
    private double sampleProcessCpuPct() {
        long processCpuNs = readProcessCpuTimeNs();
        if (processCpuNs < 0L) {
            return -1.0;
        }

        long nowNs = System.nanoTime();
        long minIntervalNs = Math.max(1L, desktopApplyAdaptiveSampleMinIntervalMs) * 1_000_000L;
        long previousWallNs = adaptiveLastCpuSampleWallNs.get();
        long previousCpuNs = adaptiveLastCpuSampleProcessNs.get();
        // The first call, or one after the clock moved backwards, only seeds the baseline and
        // returns the cached value, which is -1 until a full interval has been measured.
        if (previousWallNs > 0L && previousCpuNs >= 0L && nowNs > previousWallNs) {
            long wallDeltaNs = nowNs - previousWallNs;
            // Calls inside the minimum interval reuse the cached value and leave the baseline
            // unchanged, so the next real sample covers the whole elapsed span.
            if (wallDeltaNs < minIntervalNs) {
                return scaledCpuPctToDouble(adaptiveLastCpuScaledPct.get());
            }
            long cpuDeltaNs = Math.max(0L, processCpuNs - previousCpuNs);
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            // CPU time is divided by wall time times core count, so 100 means every core is busy.
            // For example, 400 ms of CPU over 250 ms on 4 cores gives 400 / 1000 * 100 = 40.
            double pct = Math.max(0.0, Math.min(100.0, (cpuDeltaNs / ((double) wallDeltaNs * cores)) * 100.0));
            adaptiveLastCpuSampleWallNs.set(nowNs);
            adaptiveLastCpuSampleProcessNs.set(processCpuNs);
            // Stored as hundredths of a percent, so 42.37 becomes 4237. A negative value means no
            // sample yet.
            adaptiveLastCpuScaledPct.set(Math.round(pct * 100.0));
            return pct;
        }

        adaptiveLastCpuSampleWallNs.set(nowNs);
        adaptiveLastCpuSampleProcessNs.set(processCpuNs);
        return scaledCpuPctToDouble(adaptiveLastCpuScaledPct.get());
    }

    private double scaledCpuPctToDouble(long scaledPct) {
        if (scaledPct < 0L) {
            return -1.0;
        }
        return scaledPct / 100.0;
    }

    private MeterRegistry meterRegistry() {
        // The registry is optional, and a missing bean yields null, which turns every metric call
        // into a no-op.
        return meterRegistryProvider == null ? null : meterRegistryProvider.getIfAvailable();
    }

    private void recordDesktopPhaseMetric(ActiveSyncOperation op, String phase, long durationMs) {
        MeterRegistry registry = meterRegistry();
        if (registry == null || op == null || phase == null || phase.isBlank()) {
            return;
        }
        String mode = normalizeMetricTag(op.mode, "unknown");
        String phaseTag = normalizeMetricTag(phase, "unknown");
        registry.timer("desktop.sync.phase.duration", "mode", mode, "phase", phaseTag)
                .record(Math.max(0L, durationMs), TimeUnit.MILLISECONDS);
    }

    private void recordDesktopIterationMetric(ActiveSyncOperation op, boolean success, long totalMs) {
        MeterRegistry registry = meterRegistry();
        if (registry == null || op == null) {
            return;
        }
        String mode = normalizeMetricTag(op.mode, "unknown");
        String result = success ? "ok" : "retry";
        registry.timer("desktop.sync.iteration.duration", "mode", mode, "result", result)
                .record(Math.max(0L, totalMs), TimeUnit.MILLISECONDS);
        // Counts iterations by result alongside the timer.
        registry.counter("desktop.sync.iteration.total", "mode", mode, "result", result).increment();
    }

    private void incrementDesktopInterIterationCauseMetric(String cause) {
        MeterRegistry registry = meterRegistry();
        if (registry == null) {
            return;
        }
        String normalizedCause = normalizeMetricTag(cause, "unknown");
        registry.counter("desktop.sync.inter_iteration.cause", "cause", normalizedCause).increment();
    }

    private String normalizeMetricTag(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String normalized = value.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_\\-\\.]", "_");
        if (normalized.isBlank()) {
            return fallback;
        }
        // Tags are cut to 64 characters.
        return normalized.length() > 64 ? normalized.substring(0, 64) : normalized;
    }

    private String buildSyncTraceId(String serverUrl, int iteration) {
        // The scheme is stripped and a random UUID is appended, so each call yields a distinct id.
        String base = normalizeServerUrl(serverUrl).replace("http://", "").replace("https://", "");
        return "desk-" + base + "-iter" + iteration + "-" + UUID.randomUUID();
    }

    private void applyTraceIdHeader(HttpHeaders headers, String traceId) {
        if (headers == null || traceId == null || traceId.isBlank()) {
            return;
        }
        String headerName = desktopSyncTraceIdHeaderName;
        if (headerName == null || headerName.isBlank()) {
            headerName = "X-Sync-Trace-Id";
        }
        String normalized = traceId.trim();
        // Values longer than 128 characters are truncated. set replaces any existing value for the
        // header.
        if (normalized.length() > 128) {
            normalized = normalized.substring(0, 128);
        }
        headers.set(headerName, normalized);
    }

    private long capWaitForBudget(String opId, String phase, String serverUrl, long requestedMs, long consumedMs, long budgetMs) {
        long normalized = Math.max(0L, requestedMs);
        // A budget of zero or less means unlimited, and the request passes through unchanged.
        if (budgetMs <= 0L) {
            return normalized;
        }
        long remainingMs = Math.max(0L, budgetMs - consumedMs);
        if (remainingMs <= 0L) {
            emitDesktopDiag(
                    "[SYNC-DIAG-DESKTOP] wait-budget-exhausted server=" + serverUrl
                            + " phase=" + phase
                            + " opId=" + (opId == null ? "n/a" : opId)
                            + " requestedMs=" + normalized
                            + " budgetMs=" + budgetMs
            );
            // Even with the budget spent, a positive request still waits up to 250 ms rather than
            // zero.
            return normalized > 0L ? Math.min(250L, normalized) : 0L;
        }

        // With budget 5000, consumed 4200 and requested 2000, the wait becomes 800.
        long capped = Math.min(normalized, remainingMs);
        if (capped < normalized) {
            emitDesktopDiag(
                    "[SYNC-DIAG-DESKTOP] wait-budget-clamped server=" + serverUrl
                            + " phase=" + phase
                            + " opId=" + (opId == null ? "n/a" : opId)
                            + " requestedMs=" + normalized
                            + " cappedMs=" + capped
                            + " consumedMs=" + consumedMs
                            + " budgetMs=" + budgetMs
            );
        }
        return capped;
    }

    private void sleepWithDesktopWatchdog(String opId, String phase, long totalMs) {
        long targetMs = Math.max(0L, totalMs);
        if (targetMs <= 0L) {
            markDesktopSyncPhase(opId, phase, 0L, 0);
            return;
        }
        long startedAtMs = System.currentTimeMillis();
        // The chunk is half the warn interval, clamped to 500..2000 ms; the 200 floor never
        // applies. The default of 15000 gives 2000.
        long chunkMs = Math.max(200L, Math.min(2000L, Math.max(500L, desktopWatchdogWarnIntervalMs / 2L)));
        long remainingMs = targetMs;

        while (remainingMs > 0L) {
            long sleepForMs = Math.min(chunkMs, remainingMs);
            // An interrupt only cuts the current chunk short, and the loop still subtracts the
            // full chunk.
            safeSleep(sleepForMs);
            remainingMs -= sleepForMs;
            checkDesktopWatchdogForStuckOperations();
        }

        // Records the measured wall time, which can differ from the requested total.
        markDesktopSyncPhase(opId, phase, System.currentTimeMillis() - startedAtMs, 0);
    }

    private long withJitter(long ms) {
        return withJitter(ms, Long.MAX_VALUE);
    }

    private long withJitter(long ms, long capMs) {
        long baseMs = Math.max(50L, ms);
        // A cap of zero or less means uncapped.
        long safeCapMs = capMs <= 0L ? Long.MAX_VALUE : Math.max(50L, capMs);
        // The factor lies in [0.85, 1.15), so 1000 becomes 850..1149 before the 50 ms floor and
        // the cap.
        double jitter = 0.85d + ThreadLocalRandom.current().nextDouble() * 0.30d;
        long jitteredMs = Math.max(50L, (long) (baseMs * jitter));
        return Math.min(safeCapMs, jitteredMs);
    }

    private long withBoundedJitter(long baseMs, long capMs, double lowRatio, double highRatio, long minDelayMs) {
        long safeBaseMs = Math.max(50L, baseMs);
        long safeCapMs = capMs <= 0L ? safeBaseMs : Math.max(50L, capMs);
        // Ratios given in reverse order are swapped, and the low ratio is at least 0.05.
        double low = Math.max(0.05d, Math.min(lowRatio, highRatio));
        double high = Math.max(low, Math.max(highRatio, lowRatio));

        long lowerBound = Math.max(Math.max(50L, minDelayMs), (long) Math.floor(safeBaseMs * low));
        long upperBound = Math.min(safeCapMs, Math.max(lowerBound, (long) Math.ceil(safeBaseMs * high)));
        // When the cap falls at or below the lower bound, the lower bound wins, so minDelayMs can
        // exceed capMs.
        if (upperBound <= lowerBound) {
            return lowerBound;
        }
        // The +1 makes the upper bound inclusive. Base 1000, ratios 0.5..1.5 and cap 1200 give
        // 500..1200.
        return ThreadLocalRandom.current().nextLong(lowerBound, upperBound + 1L);
    }

    private long computeDecorrelatedRetryDelayMs(long previousDelayMs, long capMs, long minDelayMs) {
        long safeCapMs = Math.max(250L, capMs);
        long safeMinMs = Math.max(100L, Math.min(minDelayMs, safeCapMs));
        long previous = Math.max(safeMinMs, previousDelayMs);
        // The window grows to three times the previous delay. Previous 400, cap 4000 and min 100
        // give 100..1200.
        long upper = Math.min(safeCapMs, Math.max(safeMinMs, previous * 3L));
        if (upper <= safeMinMs) {
            return safeMinMs;
        }
        return ThreadLocalRandom.current().nextLong(safeMinMs, upper + 1L);
    }

    // Stable per server/device/code offset in [0, maxSpreadMs].
    private long computeDeterministicRetrySpreadMs(String serverUrl, UUID deviceId, String retryCode, long maxSpreadMs) {
        long safeMax = Math.max(0L, maxSpreadMs);
        if (safeMax <= 0L) {
            return 0L;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        String normalizedDevice = deviceId == null ? "-" : deviceId.toString();
        String normalizedCode = retryCode == null ? "UNKNOWN" : retryCode.trim().toUpperCase(Locale.ROOT);
        String seed = normalizedServer + "|" + normalizedDevice + "|" + normalizedCode;
        // The hash is read as unsigned so the modulo is never negative. String.hashCode is fixed
        // by the language, so the offset is the same on every run.
        long hash = Integer.toUnsignedLong(seed.hashCode());
        // The result lies in 0..maxSpreadMs inclusive.
        return hash % (safeMax + 1L);
    }

    private long resolveRetryCapMs(String retryCode, long defaultCapMs) {
        long fallbackCapMs = Math.max(500L, defaultCapMs);
        // Per-code limits can only lower the default cap, and never below 500. Default 10000 with
        // a rate-limited limit of 6000 gives 6000.
        if ("RATE_LIMITED".equals(retryCode)) {
            return Math.max(500L, Math.min(fallbackCapMs, desktopRetryRateLimitedMaxDelayMs));
        }
        if ("IN_FLIGHT".equals(retryCode) || "QUARANTINED".equals(retryCode)) {
            return Math.max(500L, Math.min(fallbackCapMs, desktopRetryInFlightMaxDelayMs));
        }
        return fallbackCapMs;
    }

    private boolean shouldYieldAfterApply(int appliedCount) {
        int every = Math.max(0, desktopApplyYieldEveryChanges);
        if (every <= 0) {
            return false;
        }
        // With every = 40, this is true at 40, 80, 120. A setting of 0 or less never yields.
        return appliedCount > 0 && appliedCount % every == 0;
    }

    private void recordInterIterationCause(
            InterIterationAttribution attribution,
            long gapMs,
            String serverUrl,
            String traceId
    ) {
        if (!syncDiagnosticsEnabled || attribution == null) {
            return;
        }

        String cause = (attribution.cause == null || attribution.cause.isBlank())
                ? "UNKNOWN"
                : attribution.cause;
        incrementDesktopInterIterationCauseMetric(cause);
        // Counters are keyed by the raw cause and kept for the bean's lifetime, while the metric
        // tag uses the normalized form.
        long count = interIterationCauseCounters.computeIfAbsent(cause, key -> new AtomicLong(0L)).incrementAndGet();
        long totalEvents = interIterationCauseEvents.incrementAndGet();
        long logEvery = Math.max(1L, desktopInterIterationCauseLogEvery);
        // Only every Nth event across all causes is logged, and it reports the cause of that
        // event. The metric above is incremented for every event.
        if (totalEvents % logEvery != 0L) {
            return;
        }

        emitDesktopDiag(
                "[SYNC-DIAG-DESKTOP] inter-iteration-cause-summary server=" + serverUrl
                        + " traceId=" + normalizeTraceId(traceId)
                        + " events=" + totalEvents
                        + " cause=" + cause
                        + " causeCount=" + count
                        + " gapMs=" + Math.max(0L, gapMs)
                        + " expectedSyncWaitMs=" + attribution.expectedWaitMs
                        + " gcTimeDeltaMs=" + attribution.gcTimeDeltaMs
                        + " threadBlockedDeltaMs=" + attribution.threadBlockedDeltaMs
                        + " threadWaitedDeltaMs=" + attribution.threadWaitedDeltaMs
                        + " processCpuPct=" + attribution.processCpuPct
        );
    }

}
