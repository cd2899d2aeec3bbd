package com.eldanix.desktop.sync;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.download.DesktopDownloadPolicyService;
import com.eldanix.desktop.model.DesktopPoisonedSyncChangeRepository;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PageRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.TokenCheckService;
import com.sun.management.OperatingSystemMXBean;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Profile("desktop")
public class LocalSyncService {
    // --- Sync runtime state constants ---
    private static final int DEFAULT_MAX_ITERATIONS = 300;

    private static final int CHANGES_PUSH_LIMIT = 200;
    private static final int CHANGES_PULL_LIMIT = 500;
    private static final Set<String> LOCAL_MIRROR_ONLY_ENTITY_TYPES = Set.of("USER");
    private record PoisonedRemoteChange(
            String key,
            String surface,
            String entityType,
            UUID entityId,
            Long seq,
            long firstSeenMs,
            long lastSeenMs,
            int failures,
            String error) {}
    /**
     * These per-server maps are kept in step by touchServerRuntimeState and the prune and trim
     * methods. A new per-server map has to be added to both to be cleaned up.
     */
    private final ConcurrentHashMap<String, Integer> serverRecommendedLimitByUrl = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> serverRetryAfterMsByUrl = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, PoisonedRemoteChange> poisonedRemoteChanges = new ConcurrentHashMap<>();
    /**
     * Pruned by pruneServerRuntimeState only; trimServerRuntimeStateIfNeeded leaves it alone.
     */
    private final Set<String> loadedPoisonedChangeServers = ConcurrentHashMap.newKeySet();
    private final LoggingService loggingService;
    private final AuthDataService authDataService;
    
    private final ChangeLogService changeLogService;
    private final ChangeLogRepository changeLogRepository;
    private final RestTemplate restTemplate;
    private final EntityManager entityManager;
    private final PageRepository pageRepository;
    private final LocalSyncStateRepository localSyncStateRepository;
    private final DesktopPoisonedSyncChangeRepository poisonedSyncChangeRepository;
    private final TokenCheckService tokenCheckService;
    private final ObjectMapper objectMapper;
    private final ObjectProvider<DesktopSyncBootstrapService> bootstrapProvider;
    private final AccessManager accessManager;
    private final DesktopAttachmentUploadService attachmentUploadService;
    private final DesktopAttachmentDownloadService attachmentDownloadService;
    private final DeviceIdResolver deviceIdResolver;
    private final ObjectProvider<NotificationService> notificationServiceProvider;
    private final RemoteChangeApplier remoteChangeApplier;
    private final ObjectProvider<MeterRegistry> meterRegistryProvider;
    private final ConcurrentHashMap<String, AtomicBoolean> networkStatusMap = new ConcurrentHashMap<>();
    private final DesktopWorkspaceAwarenessService workspaceAwarenessService;
    private final DesktopDownloadPolicyService downloadPolicyService;

    // Per-server locks
    private final ConcurrentHashMap<String, AtomicBoolean> syncLocks = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, ActiveSyncOperation> activeSyncOperations = new ConcurrentHashMap<>();
    private final AtomicLong syncOpSeq = new AtomicLong(0);

    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();
    private static final Object OPERATING_SYSTEM_BEAN = ManagementFactory.getOperatingSystemMXBean();
    /**
     * Resolved once at class load and shared by every instance.
     */
    private static final Method PROCESS_CPU_TIME_METHOD = resolveProcessCpuTimeMethod();
    private static final OperatingSystemMXBean SUN_OPERATING_SYSTEM_BEAN = resolveSunOperatingSystemBean();

    private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();

    private static final int SQLITE_MAX_RETRIES = 5;
    // Error message fragments treated as transient SQLite failures.
    private static final String[] SQLITE_RETRIABLE_PATTERNS;
    /**
     * 3600000 ms is one hour.
     */
    private static final long CONFLICT_NOTICE_COOLDOWN_MS = 3600000L;
    private final ConcurrentHashMap<UUID, Long> conflictNoticeAtByEntity = new ConcurrentHashMap<>();
    private static final Pattern PUSH_FAILED_ENTITY_PATTERN;
    private static final UUID BOOTSTRAP_DEVICE_ID;
    private static final UUID BOOTSTRAP_USER_ID;

    static {
        try {
            // Turns on contention monitoring for the whole JVM, not just this service. Any failure
            // is swallowed and only the contention data is lost.
            if (THREAD_BEAN.isThreadContentionMonitoringSupported() && !THREAD_BEAN.isThreadContentionMonitoringEnabled()) {
                THREAD_BEAN.setThreadContentionMonitoringEnabled(true);
            }
        } catch (Exception ignored) {
            // Best-effort.
        }
        SQLITE_RETRIABLE_PATTERNS = new String[]{"database is locked", "unable to commit", "no transaction is active",
                "busy"};
        // Captures 36 characters of hex digits and hyphens after "failedEntityId=". Hyphen
        // positions are not checked here.
        PUSH_FAILED_ENTITY_PATTERN = Pattern.compile("failedEntityId=([0-9a-fA-F-]{36})");
        BOOTSTRAP_DEVICE_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
        BOOTSTRAP_USER_ID = UUID.fromString("00000000-0000-0000-0000-000000000002");
    }

    @Value("${desktop.sync.log-feed-entries:false}")
    private boolean logFeedEntries;

    /**
     * Enables sync phase diagnostics.
     */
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

    @Value("${desktop.sync.db.diag-enabled:true}")
    private boolean desktopDbDiagEnabled;

    @Value("${desktop.sync.db.slow-ms:120}")
    private long desktopDbSlowMs;

    @Value("${desktop.sync.retry.max-delay-ms:10000}")
    private long desktopRetryMaxDelayMs;

    @Value("${desktop.sync.retry.hint.max-ms:10000}")
    private long desktopRetryHintMaxMs;

    @Value("${desktop.sync.retry.ratelimited.max-delay-ms:6000}")
    private long desktopRetryRateLimitedMaxDelayMs;

    @Value("${desktop.sync.retry.inflight.max-delay-ms:4000}")
    private long desktopRetryInFlightMaxDelayMs;

    @Value("${desktop.sync.retry.ratelimited.min-delay-ms:250}")
    private long desktopRetryRateLimitedMinDelayMs;

    @Value("${desktop.sync.retry.ratelimited.growth-factor:1.25}")
    private double desktopRetryRateLimitedGrowthFactor;

    @Value("${desktop.sync.retry.ratelimited.jitter-low-ratio:0.35}")
    private double desktopRetryRateLimitedJitterLowRatio;

    @Value("${desktop.sync.retry.ratelimited.jitter-high-ratio:1.00}")
    private double desktopRetryRateLimitedJitterHighRatio;

    @Value("${desktop.sync.cursor.max-pause-ms:10000}")
    private long desktopCursorMaxPauseMs;

    @Value("${desktop.sync.retry.total-wait-budget-ms:20000}")
    private long desktopRetryTotalWaitBudgetMs;

    @Value("${desktop.sync.diag.trace-id.header-name:X-Sync-Trace-Id}")
    private String desktopSyncTraceIdHeaderName;

    @Value("${desktop.sync.diagnostics.inter-iteration-gc-likely-ms:200}")
    private long desktopInterIterationGcLikelyMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-low-cpu-pct:15}")
    private double desktopInterIterationLowCpuPct;

    @Value("${desktop.sync.diagnostics.inter-iteration-sync-wait-tolerance-ms:300}")
    private long desktopInterIterationSyncWaitToleranceMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-runtime-pause-likely-ms:5000}")
    private long desktopInterIterationRuntimePauseLikelyMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-cause-log-every:20}")
    private long desktopInterIterationCauseLogEvery;

    @Value("${desktop.sync.iteration.cooldown-ms:5}")
    private long desktopIterationCooldownMs;

    @Value("${desktop.sync.iteration.fast-threshold-ms:25}")
    private long desktopIterationFastThresholdMs;

    @Value("${desktop.sync.retry.ratelimited.decorrelated-enabled:true}")
    private boolean desktopRetryRateLimitedDecorrelatedEnabled;

    @Value("${desktop.sync.retry.ratelimited.spread-ms:350}")
    private long desktopRetryRateLimitedSpreadMs;

    @Value("${desktop.sync.apply.yield-every-changes:40}")
    private int desktopApplyYieldEveryChanges;

    @Value("${desktop.sync.apply.yield-ms:2}")
    private long desktopApplyYieldMs;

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

    @Value("${desktop.sync.poison-change.enabled:true}")
    private boolean desktopPoisonChangeEnabled;

    @Value("${desktop.sync.poison-change.max-entries:512}")
    private int desktopPoisonChangeMaxEntries;

    /**
     * 86400000 ms is 24 hours.
     */
    @Value("${desktop.sync.poison-change.ttl-ms:86400000}")
    private long desktopPoisonChangeTtlMs;

    @Value("${desktop.sync.push-poison.enabled:false}")
    private boolean desktopPushPoisonEnabled;

    @Value("${desktop.sync.conflict-notice.enabled:false}")
    private boolean desktopConflictNoticeEnabled;

    @Value("${desktop.sync.iteration.adaptive-max-cooldown-ms:20}")
    private long desktopIterationAdaptiveMaxCooldownMs;

    /**
     * The trim step raises values below 16 to 16.
     */
    @Value("${desktop.sync.runtime.server-state.max-entries:128}")
    private int desktopServerStateMaxEntries;

    /**
     * 86400000 ms is 24 hours. The trim step raises anything below 60000.
     */
    @Value("${desktop.sync.runtime.server-state.max-age-ms:86400000}")
    private long desktopServerStateMaxAgeMs;

    @Value("${desktop.sync.local-write-protection-ms:120000}")
    private long desktopLocalWriteProtectionMs;

    @Value("${desktop.sync.diagnostics.inter-iteration-lockwait-likely-ms:500}")
    private long desktopInterIterationLockWaitLikelyMs;

    private final ConcurrentHashMap<String, Long> serverRuntimeLastSeenMs = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, AtomicLong> interIterationCauseCounters = new ConcurrentHashMap<>();

    private final AtomicLong interIterationCauseEvents = new AtomicLong(0);

    private final AtomicLong adaptiveLastCpuSampleWallNs = new AtomicLong(0);
    private final AtomicLong adaptiveLastCpuSampleProcessNs = new AtomicLong(-1);
    private final AtomicLong adaptiveLastCpuScaledPct = new AtomicLong(-1);

    private Integer getServerRecommendedLimit(String serverUrl) {
        // Reading also refreshes last-seen, so a server that is only queried is kept from age
        // expiry.
        touchServerRuntimeState(serverUrl);
        return serverRecommendedLimitByUrl.get(serverUrl);
    }

    /**
     * A null URL is ignored; a null limit clears the stored value. The stored value always passes
     * through clampLimit.
     */
    private void setServerRecommendedLimit(String serverUrl, Integer limit) {
        if (serverUrl == null) return;
        touchServerRuntimeState(serverUrl);
        if (limit == null) {
            serverRecommendedLimitByUrl.remove(serverUrl);
            return;
        }
        serverRecommendedLimitByUrl.put(serverUrl, clampLimit(limit));
    }

    private Long getServerRetryAfterMs(String serverUrl) {
        touchServerRuntimeState(serverUrl);
        return serverRetryAfterMsByUrl.get(serverUrl);
    }

    private void setServerRetryAfterMs(String serverUrl, Long retryAfterMs) {
        if (serverUrl == null) return;
        touchServerRuntimeState(serverUrl);
        // Null, zero or negative clears the hint, so only a positive delay is ever stored.
        if (retryAfterMs == null || retryAfterMs <= 0) {
            serverRetryAfterMsByUrl.remove(serverUrl);
            return;
        }
        serverRetryAfterMsByUrl.put(serverUrl, retryAfterMs);
    }

    private static String normalizeServerUrl(String url) {
        // Null maps to the empty string, which every caller treats as "no server" through
        // isBlank().
        if (url == null) return "";
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Network availability is tracked per server.
     */
    public boolean isNetworkAvailable(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) {
            // Without a usable server URL, assume unavailable.
            return false;
        }
        touchServerRuntimeState(normalized);
        AtomicBoolean status = networkStatusMap.get(normalized);
        // A server with no recorded status counts as reachable; it reads as down only after an
        // explicit setNetworkAvailable(..., false).
        return status == null || status.get();
    }

    public void setNetworkAvailable(String serverUrl, boolean available) {
        String normalized = normalizeServerUrl(serverUrl);
        // A blank URL is silently ignored and creates no entry.
        if (normalized.isBlank()) {
            return;
        }
        touchServerRuntimeState(normalized);
        // The initial false is overwritten right away by set(available). computeIfAbsent keeps one
        // AtomicBoolean per server under concurrent callers.
        networkStatusMap
                .computeIfAbsent(normalized, k -> new AtomicBoolean(false))
                .set(available);
    }

    public void pruneServerRuntimeState(Set<String> activeServerUrls) {
        // A null or empty set leaves nothing active, so every per-server entry is dropped except
        // sync locks that are currently held.
        Set<String> normalized = new HashSet<>();
        if (activeServerUrls != null) {
            for (String raw : activeServerUrls) {
                String url = normalizeServerUrl(raw);
                if (!url.isBlank()) normalized.add(url);
            }
        }

        serverRecommendedLimitByUrl.keySet().removeIf(url -> !normalized.contains(url));
        serverRetryAfterMsByUrl.keySet().removeIf(url -> !normalized.contains(url));
        networkStatusMap.keySet().removeIf(url -> !normalized.contains(url));
        serverRuntimeLastSeenMs.keySet().removeIf(url -> !normalized.contains(url));
        loadedPoisonedChangeServers.removeIf(url -> !normalized.contains(url));

        // A lock whose flag is still true stays even for an inactive server, so a sync already
        // running keeps its lock.
        syncLocks.entrySet().removeIf(e ->
                !normalized.contains(e.getKey()) && e.getValue() != null && !e.getValue().get());
    }

    private void touchServerRuntimeState(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return;

        long now = System.currentTimeMillis();
        serverRuntimeLastSeenMs.put(normalized, now);
        trimServerRuntimeStateIfNeeded(now);
    }

    private void trimServerRuntimeStateIfNeeded(long nowMs) {
        // Configured values below these floors are raised: state lives at least 60 s, and at least
        // 16 servers are kept.
        long maxAgeMs = Math.max(60_000L, desktopServerStateMaxAgeMs);
        int maxEntries = Math.max(16, desktopServerStateMaxEntries);

        // Age expiry runs first, and the per-server maps are then cut to the URLs still present
        // here. A URL missing from serverRuntimeLastSeenMs loses its cached limit, retry hint and
        // network status.
        serverRuntimeLastSeenMs.entrySet().removeIf(e -> (nowMs - e.getValue()) > maxAgeMs);

        // Keys here are matched exactly against the normalized keys of serverRuntimeLastSeenMs, so
        // an entry stored under a different spelling of the URL is removed on the next trim.
        serverRecommendedLimitByUrl.keySet().removeIf(url -> !serverRuntimeLastSeenMs.containsKey(url));
        serverRetryAfterMsByUrl.keySet().removeIf(url -> !serverRuntimeLastSeenMs.containsKey(url));
        networkStatusMap.keySet().removeIf(url -> !serverRuntimeLastSeenMs.containsKey(url));
        syncLocks.entrySet().removeIf(e ->
                !serverRuntimeLastSeenMs.containsKey(e.getKey()) && e.getValue() != null && !e.getValue().get());

        int current = serverRuntimeLastSeenMs.size();
        // Size eviction runs only above the cap. With a cap of 16 and 20 tracked servers, the 4
        // with the oldest last-seen times go.
        if (current <= maxEntries) return;

        List<Map.Entry<String, Long>> oldestFirst = new ArrayList<>(serverRuntimeLastSeenMs.entrySet());
        // Ascending by last-seen time, so the least recently touched servers come first.
        oldestFirst.sort(Map.Entry.comparingByValue());
        int removeCount = current - maxEntries;
        // The snapshot can hold fewer entries than counted if another thread removed some in
        // between, so the index is also bounded by its size.
        for (int i = 0; i < removeCount && i < oldestFirst.size(); i++) {
            String url = oldestFirst.get(i).getKey();
            serverRuntimeLastSeenMs.remove(url);
            serverRecommendedLimitByUrl.remove(url);
            serverRetryAfterMsByUrl.remove(url);
            networkStatusMap.remove(url);
            AtomicBoolean lock = syncLocks.get(url);
            // A held lock is never evicted here, even when the server's other state is.
            if (lock == null || !lock.get()) {
                syncLocks.remove(url);
            }
        }
    }
    
    private boolean testNetwork(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        HttpURLConnection conn = null;
        try {
            // The probe appends "/health" to the normalized URL. Only HTTP 200 counts as
            // reachable; any other code, a timeout or an exception gives false.
            URL url = new URL(normalized + "/health");
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 2 s, so one probe can take about 4 s at most before failing.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.connect();
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            // Disconnect runs on both success and failure so the connection is not left open.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Syncs until caught up, bounded by the default iteration limit.
     */
    public void syncNow(String serverUrl, SyncMode mode) {
        // Stops after 300 iterations even if the server still has changes.
        syncUntilCaughtUp(serverUrl, mode, DEFAULT_MAX_ITERATIONS);
    }

    /**
     * The volatile fields are updated while an operation runs and can be read from other threads
     * without locking. The final fields never change after construction.
     */
    private static final class ActiveSyncOperation {
        private final String opId;
        private final String traceId;
        private final String serverUrl;
        private final String mode;
        private final int iteration;
        private final long startedAtMs;
        private volatile long lastTouchMs;
        private volatile long lastWarnMs;
        private volatile String lastPhase = "started";
        private volatile long phaseDurationMs = 0;
        private volatile int lastCount = 0;

        private ActiveSyncOperation(String opId, String serverUrl, String mode, int iteration, long startedAtMs, String traceId) {
            this.opId = opId;
            this.serverUrl = serverUrl;
            this.mode = mode;
            this.iteration = iteration;
            this.startedAtMs = startedAtMs;
            // Until the first update, the time since the last touch equals the time since start.
            this.lastTouchMs = startedAtMs;
            // A null or blank trace id is stored as "-", so traceId is never null or empty.
            this.traceId = (traceId == null || traceId.isBlank()) ? "-" : traceId;
        }
    }

}
