/*
 * Runs desktop sync for one signed-in user against one or more servers. syncUntilCaughtUp holds a
 * per-server lock and repeats iterations that read the server cursor, push unsynced local
 * change-log entries, then pull and apply pages of server changes. The position reached is stored
 * per user and server in LocalSyncState rows (last seq, last timestamp, bootstrap baseline).
 * Hints, network status and locks live in maps keyed by server URL, and are trimmed by age and
 * count. Failures become RetryableSyncException retries with capped, jittered backoff inside a
 * total wait budget, and changes that fail deterministically are quarantined in memory and in a
 * repository so the cursor can move past them.
 */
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
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.DesktopPoisonedSyncChange;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.dto.sync.SyncCursorDTO;
import com.eldanix.exception.RetryableSyncException;
import com.eldanix.exception.VersionConflictException;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.fasterxml.jackson.core.type.TypeReference;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Desktop sync service: manages per-(user,serverUrl) last sync timestamp, last seq and bootstrap baseline seq,
 * and talks to the server for sync. SQLite busy retries and poison-change quarantine
 * protect retry progress. Active only under the "desktop" Spring profile.
 *
 * <p>Bootstrap baseline: {@code bootstrapBaselineSeq} can be set for a user and server. Once the
 * stored last seq reaches the baseline, the baseline is cleared.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class LocalSyncService {
    // --- Sync runtime state constants ---
    private static final int DEFAULT_MAX_ITERATIONS = 300;

    /**
     * Upper bound of a push batch; a server-recommended limit can only lower it. Traces: no
     * recommendation gives 200, a recommendation of 80 gives min(200, clampLimit(80)) = 80, and 20
     * is raised by clampLimit to 50.
     */
    private static final int CHANGES_PUSH_LIMIT = 200;
    /**
     * Pull page size used when the server has not recommended one; a page shorter than the
     * effective limit counts as the last page.
     */
    private static final int CHANGES_PULL_LIMIT = 500;
    /**
     * Entity types whose local change-log entries are marked synced without being sent; entries
     * are matched after trimming and upper-casing their type.
     */
    private static final Set<String> LOCAL_MIRROR_ONLY_ENTITY_TYPES = Set.of("USER");
    /**
     * In-memory copy of one quarantined remote change, keyed by poisonKey. lastSeenMs drives both
     * TTL expiry and the oldest-first pruning order, and failures counts how often the same key
     * failed.
     */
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
     * Page size the server recommended for each server URL, taken from cursor responses; stored
     * values always pass through clampLimit, so they stay within 50..500.
     */
    private final ConcurrentHashMap<String, Integer> serverRecommendedLimitByUrl = new ConcurrentHashMap<>();
    /**
     * Retry-after hint from the last cursor response; syncUntilCaughtUp consumes it once at start,
     * removing it before sleeping.
     */
    private final ConcurrentHashMap<String, Long> serverRetryAfterMsByUrl = new ConcurrentHashMap<>();
    /**
     * Quarantine index keyed by the server-prefixed poison key; rows from the repository are
     * loaded into it lazily, one server at a time.
     */
    private final ConcurrentHashMap<String, PoisonedRemoteChange> poisonedRemoteChanges = new ConcurrentHashMap<>();
    /**
     * Servers whose durable quarantine rows are already in memory; add() returns false for a
     * repeat, so each server is loaded once until pruneServerRuntimeState drops it.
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
    /**
     * Looked up lazily and only when a push gets HTTP 409, to restart bootstrap for that server.
     */
    private final ObjectProvider<DesktopSyncBootstrapService> bootstrapProvider;
    private final AccessManager accessManager;
    private final DesktopAttachmentUploadService attachmentUploadService;
    private final DesktopAttachmentDownloadService attachmentDownloadService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Optional; conflict notices are skipped when no NotificationService bean exists.
     */
    private final ObjectProvider<NotificationService> notificationServiceProvider;
    /**
     * Applies each pulled change; a VersionConflictException from it is ignored and the change
     * still counts as applied.
     */
    private final RemoteChangeApplier remoteChangeApplier;
    /**
     * Optional; when no registry is available every metric helper returns without recording.
     */
    private final ObjectProvider<MeterRegistry> meterRegistryProvider;
    /**
     * Network status per normalized URL; a missing entry reads as available, so only an explicit
     * false marks a server unreachable.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> networkStatusMap = new ConcurrentHashMap<>();
    private final DesktopWorkspaceAwarenessService workspaceAwarenessService;
    private final DesktopDownloadPolicyService downloadPolicyService;

    // Per-server locks
    private final ConcurrentHashMap<String, AtomicBoolean> syncLocks = new ConcurrentHashMap<>();

    /**
     * One entry per running iteration keyed by opId, present only while diagnostics or metrics are
     * on. Entries leave through endDesktopSyncOperation, the watchdog (age above five times the
     * stuck threshold) or trimActiveSyncOperationsIfNeeded.
     */
    private final ConcurrentHashMap<String, ActiveSyncOperation> activeSyncOperations = new ConcurrentHashMap<>();
    /**
     * Monotonic suffix that keeps opIds unique when the same server and iteration number repeat
     * across runs.
     */
    private final AtomicLong syncOpSeq = new AtomicLong(0);

    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();
    private static final Object OPERATING_SYSTEM_BEAN = ManagementFactory.getOperatingSystemMXBean();
    /**
     * Reflective handle for the platform bean's getProcessCpuTime, or null when the lookup fails;
     * readProcessCpuTimeNs then falls back to the typed bean below.
     */
    private static final Method PROCESS_CPU_TIME_METHOD = resolveProcessCpuTimeMethod();
    /**
     * Typed bean used as the fallback CPU-time source; null if the platform does not supply it.
     */
    private static final OperatingSystemMXBean SUN_OPERATING_SYSTEM_BEAN = resolveSunOperatingSystemBean();

    /**
     * Source of the current thread's blocked and waited times; the JDK reports blocked time as -1
     * unless contention monitoring is on, which the static block tries to switch on.
     */
    private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();

    /**
     * Retries after the first attempt in withSqliteRetry. Sleeps grow as 150 ms times the attempt
     * number: 150, 300, 450, 600 and 750 ms, so six attempts and 2250 ms of waiting come before
     * the error is rethrown.
     */
    private static final int SQLITE_MAX_RETRIES = 5;
    // Error message fragments treated as transient SQLite failures.
    private static final String[] SQLITE_RETRIABLE_PATTERNS;
    private static final long CONFLICT_NOTICE_COOLDOWN_MS = 3600000L;
    /**
     * Time of the last conflict notice per entity, used for a one-hour cooldown; the whole map is
     * cleared once it holds more than 512 entries.
     */
    private final ConcurrentHashMap<UUID, Long> conflictNoticeAtByEntity = new ConcurrentHashMap<>();
    /**
     * Captures a 36-character run of hex digits and hyphens after "failedEntityId=" in a rejected
     * push response body; findPoisonedByServerHint parses it as the failing entity id.
     */
    private static final Pattern PUSH_FAILED_ENTITY_PATTERN;
    /**
     * Fixed device id passed to entityManager when snapshot items are written by saveOrUpdateItem
     * and forceAdoptItemServerWins.
     */
    private static final UUID BOOTSTRAP_DEVICE_ID;
    /**
     * Fixed user id passed alongside BOOTSTRAP_DEVICE_ID to the same entityManager writes.
     */
    private static final UUID BOOTSTRAP_USER_ID;

    static {
        try {
            // Switches contention monitoring on once per JVM when it is supported but off; any
            // failure is swallowed and blocked time then stays -1, which safeDelta turns into a
            // zero delta.
            if (THREAD_BEAN.isThreadContentionMonitoringSupported() && !THREAD_BEAN.isThreadContentionMonitoringEnabled()) {
                THREAD_BEAN.setThreadContentionMonitoringEnabled(true);
            }
        } catch (Exception ignored) {
            // Best-effort.
        }
        // Lower-case fragments matched as substrings against each lower-cased message in an
        // exception's cause chain by isSqliteRetriable.
        SQLITE_RETRIABLE_PATTERNS = new String[]{"database is locked", "unable to commit", "no transaction is active",
                "busy"};
        PUSH_FAILED_ENTITY_PATTERN = Pattern.compile("failedEntityId=([0-9a-fA-F-]{36})");
        BOOTSTRAP_DEVICE_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
        BOOTSTRAP_USER_ID = UUID.fromString("00000000-0000-0000-0000-000000000002");
    }

    /**
     * When true, each pulled page is written to the log, one line per entry with seq, type,
     * operation, entity id and device id.
     */
    @Value("${desktop.sync.log-feed-entries:false}")
    private boolean logFeedEntries;

    /**
     * Enables sync phase diagnostics.
     */
    @Value("${desktop.sync.diagnostics.enabled:true}")
    private boolean syncDiagnosticsEnabled;

    /**
     * Threshold for slow-phase logs on ordinary phases and for logging a successful iteration end;
     * floored to 1 ms where used.
     */
    @Value("${desktop.sync.diagnostics.slow-phase-ms:1500}")
    private long desktopSlowPhaseMs;

    /**
     * Age after which the watchdog warns about an operation; operations older than five times
     * this, 300 s with the default, are dropped from tracking. Floored to 1000 ms.
     */
    @Value("${desktop.sync.watchdog.stuck-op-ms:60000}")
    private long desktopWatchdogStuckMs;

    /**
     * Minimum spacing of repeated watchdog warnings for one operation; half of it also sets the
     * sleep chunk in sleepWithDesktopWatchdog, clamped to 500..2000 ms.
     */
    @Value("${desktop.sync.watchdog.warn-interval-ms:15000}")
    private long desktopWatchdogWarnIntervalMs;

    /**
     * Gap between iterations at or above which a scheduler_or_pause_gap line is logged; also the
     * slow threshold of the inter_iteration_wait phase.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-slow-ms:1500}")
    private long desktopInterIterationSlowMs;

    /**
     * Slow threshold for phases whose name contains both "retry" and "wait", such as
     * retry_backoff_wait.
     */
    @Value("${desktop.sync.diagnostics.retry-sleep-slow-ms:1000}")
    private long desktopRetrySleepSlowMs;

    /**
     * Cap on tracked operations before the oldest are evicted; floored to 100.
     */
    @Value("${desktop.sync.runtime.max-active-ops:2000}")
    private int desktopMaxActiveOps;

    /**
     * Tracked operations started longer ago than this are dropped before a new one is added;
     * floored to 60 s.
     */
    @Value("${desktop.sync.runtime.max-op-age-ms:300000}")
    private long desktopMaxOpAgeMs;

    /**
     * Enables slow-query logs for local_sync_state reads and writes; metrics are recorded whatever
     * this says.
     */
    @Value("${desktop.sync.db.diag-enabled:true}")
    private boolean desktopDbDiagEnabled;

    /**
     * Duration at or above which a local_sync_state find or save is logged; floored to 1 ms.
     */
    @Value("${desktop.sync.db.slow-ms:120}")
    private long desktopDbSlowMs;

    /**
     * Cap of the general retry backoff, floored to 500 ms; it also bounds the rate-limited and
     * in-flight caps in resolveRetryCapMs.
     */
    @Value("${desktop.sync.retry.max-delay-ms:10000}")
    private long desktopRetryMaxDelayMs;

    /**
     * Cap on the retry-after hint slept at the start of a run, floored to 250 ms.
     */
    @Value("${desktop.sync.retry.hint.max-ms:10000}")
    private long desktopRetryHintMaxMs;

    /**
     * Cap of RATE_LIMITED retries, never above the general cap and never below 500 ms.
     */
    @Value("${desktop.sync.retry.ratelimited.max-delay-ms:6000}")
    private long desktopRetryRateLimitedMaxDelayMs;

    /**
     * Cap of IN_FLIGHT and QUARANTINED retries, bounded the same way as the rate-limited cap.
     */
    @Value("${desktop.sync.retry.inflight.max-delay-ms:4000}")
    private long desktopRetryInFlightMaxDelayMs;

    /**
     * Lowest delay of a RATE_LIMITED retry, floored to 100 ms.
     */
    @Value("${desktop.sync.retry.ratelimited.min-delay-ms:250}")
    private long desktopRetryRateLimitedMinDelayMs;

    /**
     * Growth per RATE_LIMITED retry when decorrelated backoff is off; values below 1.0 are raised
     * to 1.0.
     */
    @Value("${desktop.sync.retry.ratelimited.growth-factor:1.25}")
    private double desktopRetryRateLimitedGrowthFactor;

    /**
     * Lower jitter bound for RATE_LIMITED sleeps, as a fraction of the base; withBoundedJitter
     * swaps the two ratios if they are reversed and floors this one at 0.05.
     */
    @Value("${desktop.sync.retry.ratelimited.jitter-low-ratio:0.35}")
    private double desktopRetryRateLimitedJitterLowRatio;

    /**
     * Upper jitter bound for RATE_LIMITED sleeps, as a fraction of the base, still limited by the
     * retry cap.
     */
    @Value("${desktop.sync.retry.ratelimited.jitter-high-ratio:1.00}")
    private double desktopRetryRateLimitedJitterHighRatio;

    /**
     * Longest pause honoured when the cursor says not to sync, floored to 250 ms.
     */
    @Value("${desktop.sync.cursor.max-pause-ms:10000}")
    private long desktopCursorMaxPauseMs;

    /**
     * Total sleep allowed across one run for hinted, cursor and retry waits; zero or less disables
     * the budget.
     */
    @Value("${desktop.sync.retry.total-wait-budget-ms:20000}")
    private long desktopRetryTotalWaitBudgetMs;

    /**
     * Header that carries the per-iteration trace id on sync requests; a blank value falls back to
     * X-Sync-Trace-Id.
     */
    @Value("${desktop.sync.diag.trace-id.header-name:X-Sync-Trace-Id}")
    private String desktopSyncTraceIdHeaderName;

    /**
     * GC time between iterations, floored to 50 ms, at which a gap is attributed to GC.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-gc-likely-ms:200}")
    private long desktopInterIterationGcLikelyMs;

    /**
     * CPU percentage below which a gap counts as idle, floored to 1.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-low-cpu-pct:15}")
    private double desktopInterIterationLowCpuPct;

    /**
     * How far the measured gap may differ from the planned sleep and still count as
     * SYNC_WAIT_PATH; floored to 100 ms.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-sync-wait-tolerance-ms:300}")
    private long desktopInterIterationSyncWaitToleranceMs;

    /**
     * Minimum gap, floored to 1000 ms, for the RUNTIME_PAUSE_OR_OS_SUSPEND verdict.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-runtime-pause-likely-ms:5000}")
    private long desktopInterIterationRuntimePauseLikelyMs;

    /**
     * A summary of gap causes is logged on every N-th attributed gap, counted across all servers.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-cause-log-every:20}")
    private long desktopInterIterationCauseLogEvery;

    /**
     * Base pause after a fast iteration; zero or less disables it, and larger values are capped at
     * 50 ms.
     */
    @Value("${desktop.sync.iteration.cooldown-ms:5}")
    private long desktopIterationCooldownMs;

    /**
     * Iterations that take longer than this get no cooldown.
     */
    @Value("${desktop.sync.iteration.fast-threshold-ms:25}")
    private long desktopIterationFastThresholdMs;

    /**
     * Chooses random decorrelated growth, instead of the fixed growth factor, for RATE_LIMITED
     * backoff.
     */
    @Value("${desktop.sync.retry.ratelimited.decorrelated-enabled:true}")
    private boolean desktopRetryRateLimitedDecorrelatedEnabled;

    /**
     * Upper bound of the fixed per-device offset added to RATE_LIMITED sleeps.
     */
    @Value("${desktop.sync.retry.ratelimited.spread-ms:350}")
    private long desktopRetryRateLimitedSpreadMs;

    /**
     * The apply loop sleeps after every N-th applied change; zero or less turns yielding off.
     */
    @Value("${desktop.sync.apply.yield-every-changes:40}")
    private int desktopApplyYieldEveryChanges;

    /**
     * Base yield sleep, floored to 1 ms, which adaptive mode may raise.
     */
    @Value("${desktop.sync.apply.yield-ms:2}")
    private long desktopApplyYieldMs;

    /**
     * Lets measured process CPU scale both the apply yield and the iteration cooldown.
     */
    @Value("${desktop.sync.apply.adaptive.enabled:true}")
    private boolean desktopApplyAdaptiveEnabled;

    /**
     * CPU percentage at or below which the base yield and cooldown are used unchanged; floored to
     * 1.
     */
    @Value("${desktop.sync.apply.adaptive.target-cpu-pct:60}")
    private double desktopApplyAdaptiveTargetCpuPct;

    /**
     * CPU percentage at which the maximum yield applies; raised to at least target + 1 so the
     * interpolation never divides by zero.
     */
    @Value("${desktop.sync.apply.adaptive.high-cpu-pct:85}")
    private double desktopApplyAdaptiveHighCpuPct;

    /**
     * Largest adaptive yield; never below the base yield.
     */
    @Value("${desktop.sync.apply.adaptive.max-yield-ms:10}")
    private long desktopApplyAdaptiveMaxYieldMs;

    /**
     * Minimum spacing of fresh CPU samples; calls in between reuse the cached value.
     */
    @Value("${desktop.sync.apply.adaptive.sample-min-interval-ms:250}")
    private long desktopApplyAdaptiveSampleMinIntervalMs;

    /**
     * Turns quarantine of failing pulled changes on or off, including its lookup and loading.
     */
    @Value("${desktop.sync.poison-change.enabled:true}")
    private boolean desktopPoisonChangeEnabled;

    /**
     * Cap on quarantine entries, in memory and per server in the repository; floored to 16.
     */
    @Value("${desktop.sync.poison-change.max-entries:512}")
    private int desktopPoisonChangeMaxEntries;

    /**
     * Quarantine entries not seen failing for this long expire; floored to 60 s, and the default
     * is one day.
     */
    @Value("${desktop.sync.poison-change.ttl-ms:86400000}")
    private long desktopPoisonChangeTtlMs;

    /**
     * When off, push quarantine is neither loaded nor attempted, and a rejected batch only raises
     * SYNC_PUSH_REJECTED.
     */
    @Value("${desktop.sync.push-poison.enabled:false}")
    private boolean desktopPushPoisonEnabled;

    /**
     * Enables notifications when a pulled update or delete lands on an entity with pending local
     * changes.
     */
    @Value("${desktop.sync.conflict-notice.enabled:false}")
    private boolean desktopConflictNoticeEnabled;

    /**
     * Largest adaptive iteration cooldown; capped at 50 ms and never below the base cooldown.
     */
    @Value("${desktop.sync.iteration.adaptive-max-cooldown-ms:20}")
    private long desktopIterationAdaptiveMaxCooldownMs;

    /**
     * Cap on servers kept in runtime state, floored to 16; the least recently touched go first.
     */
    @Value("${desktop.sync.runtime.server-state.max-entries:128}")
    private int desktopServerStateMaxEntries;

    /**
     * Servers untouched for longer than this lose their runtime state; floored to 60 s.
     */
    @Value("${desktop.sync.runtime.server-state.max-age-ms:86400000}")
    private long desktopServerStateMaxAgeMs;

    /**
     * Window in which a local change to a page makes the local page mirror win over a server
     * snapshot.
     */
    @Value("${desktop.sync.local-write-protection-ms:120000}")
    private long desktopLocalWriteProtectionMs;

    /**
     * Blocked or waited thread time, floored to 100 ms, that marks a gap as LOCK_OR_MONITOR_WAIT.
     */
    @Value("${desktop.sync.diagnostics.inter-iteration-lockwait-likely-ms:500}")
    private long desktopInterIterationLockWaitLikelyMs;

    /**
     * Last time each normalized server URL was touched; the trim logic treats this map as the list
     * of live servers and drops their entries from the other maps.
     */
    private final ConcurrentHashMap<String, Long> serverRuntimeLastSeenMs = new ConcurrentHashMap<>();

    /**
     * Running count of each gap cause since startup; never reset.
     */
    private final ConcurrentHashMap<String, AtomicLong> interIterationCauseCounters = new ConcurrentHashMap<>();

    /**
     * Total attributed gaps, used to log a summary every desktopInterIterationCauseLogEvery
     * events.
     */
    private final AtomicLong interIterationCauseEvents = new AtomicLong(0);

    /**
     * Wall-clock nanoTime of the last CPU sample; zero means no sample yet.
     */
    private final AtomicLong adaptiveLastCpuSampleWallNs = new AtomicLong(0);
    /**
     * Process CPU nanoseconds at the last sample; -1 means none yet.
     */
    private final AtomicLong adaptiveLastCpuSampleProcessNs = new AtomicLong(-1);
    /**
     * Last computed CPU percentage times 100, so 42.37% is stored as 4237; -1 means not yet
     * computed.
     */
    private final AtomicLong adaptiveLastCpuScaledPct = new AtomicLong(-1);

    /**
     * Reading also refreshes the server's last-seen time, so a server being synced is not aged out
     * of runtime state.
     */
    private Integer getServerRecommendedLimit(String serverUrl) {
        touchServerRuntimeState(serverUrl);
        return serverRecommendedLimitByUrl.get(serverUrl);
    }

    /**
     * Null URL is ignored, a null limit removes the entry, and any other value is clamped to
     * 50..500 before storing.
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

    /**
     * Like the limit getter, refreshes the last-seen time before reading.
     */
    private Long getServerRetryAfterMs(String serverUrl) {
        touchServerRuntimeState(serverUrl);
        return serverRetryAfterMsByUrl.get(serverUrl);
    }

    /**
     * A null or non-positive value removes the hint instead of storing it.
     */
    private void setServerRetryAfterMs(String serverUrl, Long retryAfterMs) {
        if (serverUrl == null) return;
        touchServerRuntimeState(serverUrl);
        if (retryAfterMs == null || retryAfterMs <= 0) {
            serverRetryAfterMsByUrl.remove(serverUrl);
            return;
        }
        serverRetryAfterMsByUrl.put(serverUrl, retryAfterMs);
    }

    private static String normalizeServerUrl(String url) {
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
        // No recorded status counts as available; only an explicit false reports the server as
        // down.
        return status == null || status.get();
    }

    /**
     * A blank URL is ignored; otherwise an entry is created if needed and set to the given value.
     */
    public void setNetworkAvailable(String serverUrl, boolean available) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) {
            return;
        }
        touchServerRuntimeState(normalized);
        // The false used at creation is overwritten at once, so the stored value is always the
        // argument.
        networkStatusMap
                .computeIfAbsent(normalized, k -> new AtomicBoolean(false))
                .set(available);
    }

    /**
     * Keeps runtime state only for the given servers after normalizing them; a null or empty set
     * clears everything except locks that are held.
     */
    public void pruneServerRuntimeState(Set<String> activeServerUrls) {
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

        // Locks currently held survive even for inactive servers, so a running sync still releases
        // the same AtomicBoolean in its finally block.
        syncLocks.entrySet().removeIf(e ->
                !normalized.contains(e.getKey()) && e.getValue() != null && !e.getValue().get());
    }

    /**
     * Refreshes the server's last-seen time and then runs the trim pass on every touch.
     */
    private void touchServerRuntimeState(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return;

        long now = System.currentTimeMillis();
        serverRuntimeLastSeenMs.put(normalized, now);
        trimServerRuntimeStateIfNeeded(now);
    }

    /**
     * Trims in two passes: first by age, then by count, dropping the servers touched longest ago.
     */
    private void trimServerRuntimeStateIfNeeded(long nowMs) {
        long maxAgeMs = Math.max(60_000L, desktopServerStateMaxAgeMs);
        int maxEntries = Math.max(16, desktopServerStateMaxEntries);

        // Age pass: a server untouched for longer than maxAgeMs leaves the last-seen map.
        serverRuntimeLastSeenMs.entrySet().removeIf(e -> (nowMs - e.getValue()) > maxAgeMs);

        // Removes entries for servers no longer in the last-seen map, whatever the reason they
        // left it.
        serverRecommendedLimitByUrl.keySet().removeIf(url -> !serverRuntimeLastSeenMs.containsKey(url));
        serverRetryAfterMsByUrl.keySet().removeIf(url -> !serverRuntimeLastSeenMs.containsKey(url));
        networkStatusMap.keySet().removeIf(url -> !serverRuntimeLastSeenMs.containsKey(url));
        syncLocks.entrySet().removeIf(e ->
                !serverRuntimeLastSeenMs.containsKey(e.getKey()) && e.getValue() != null && !e.getValue().get());

        int current = serverRuntimeLastSeenMs.size();
        // Count pass: only runs when more servers remain than maxEntries; with 130 servers and a
        // cap of 128, the two oldest are evicted.
        if (current <= maxEntries) return;

        List<Map.Entry<String, Long>> oldestFirst = new ArrayList<>(serverRuntimeLastSeenMs.entrySet());
        oldestFirst.sort(Map.Entry.comparingByValue());
        int removeCount = current - maxEntries;
        for (int i = 0; i < removeCount && i < oldestFirst.size(); i++) {
            String url = oldestFirst.get(i).getKey();
            serverRuntimeLastSeenMs.remove(url);
            serverRecommendedLimitByUrl.remove(url);
            serverRetryAfterMsByUrl.remove(url);
            networkStatusMap.remove(url);
            AtomicBoolean lock = syncLocks.get(url);
            // A held lock is kept, so a running sync cannot lose the lock object it is about to
            // release.
            if (lock == null || !lock.get()) {
                syncLocks.remove(url);
            }
        }
    }
    
    private boolean testNetwork(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(normalized + "/health");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.connect();
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Syncs until caught up, bounded by the default iteration limit.
     */
    public void syncNow(String serverUrl, SyncMode mode) {
        // Uses DEFAULT_MAX_ITERATIONS (300) as the bound on iterations.
        syncUntilCaughtUp(serverUrl, mode, DEFAULT_MAX_ITERATIONS);
    }

    /**
     * Diagnostic record of one iteration. The watchdog can be reached from any thread's sleep
     * loop, so the fields it reads and writes are volatile.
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
            this.lastTouchMs = startedAtMs;
            // A null or blank trace id is stored as "-" so log lines keep a fixed shape.
            this.traceId = (traceId == null || traceId.isBlank()) ? "-" : traceId;
        }
    }

    /**
     * Outcome of computePauseFromCursor: the raw wait asked for, the capped wait used, and the
     * block deadline; all three are clamped to be non-negative.
     */
    private static final class CursorPauseDecision {
        private final long rawRetryMs;
        private final long cappedPauseMs;
        private final long blockUntilTs;

        private CursorPauseDecision(long rawRetryMs,
                                    long cappedPauseMs,
                                    long blockUntilTs) {
            this.rawRetryMs = Math.max(0L, rawRetryMs);
            this.cappedPauseMs = Math.max(0L, cappedPauseMs);
            this.blockUntilTs = Math.max(0L, blockUntilTs);
        }
    }

    /**
     * Snapshot of JVM counters at one instant; values that cannot be read are -1 for CPU and
     * thread times, and 0 for GC and heap.
     */
    private static final class RuntimeMarkers {
        private final long wallMs;
        private final long gcCount;
        private final long gcTimeMs;
        private final long processCpuNs;
        private final long threadBlockedMs;
        private final long threadWaitedMs;
        private final long heapUsedMb;

        private RuntimeMarkers(long wallMs,
                               long gcCount,
                               long gcTimeMs,
                               long processCpuNs,
                               long threadBlockedMs,
                               long threadWaitedMs,
                               long heapUsedMb) {
            this.wallMs = wallMs;
            this.gcCount = gcCount;
            this.gcTimeMs = gcTimeMs;
            this.processCpuNs = processCpuNs;
            this.threadBlockedMs = threadBlockedMs;
            this.threadWaitedMs = threadWaitedMs;
            this.heapUsedMb = heapUsedMb;
        }
    }

    /**
     * B3:
     * - Safe to call repeatedly for same serverUrl (no parallel runs)
     * - Loops while there are changes
     */
    public void syncUntilCaughtUp(String serverUrl, SyncMode mode, int maxIterations) {
        // Touches runtime state first so this server is not evicted while its lock is looked up.
        touchServerRuntimeState(serverUrl);

        // The lock is keyed by serverUrl as passed. A second caller for the same URL returns at
        // once instead of waiting, so runs never overlap.
        AtomicBoolean lock = syncLocks.computeIfAbsent(serverUrl, k -> new AtomicBoolean(false));
        if (!lock.compareAndSet(false, true)) {
            loggingService.logInfo("syncUntilCaughtUp already running for " + serverUrl);
            return;
        }

        loggingService.logInfo("syncUntilCaughtUp started for " + serverUrl + " mode=" + mode);

        long traceStartMs = System.currentTimeMillis();
        loggingService.logInfo("[TRACE-B3] START server=" + serverUrl
            + " mode=" + mode
            + " maxIterations=" + maxIterations);

        // Backoff starts at 500 ms, is reset to 500 after every successful iteration, and grows on
        // retries according to the error code.
        long backoffMs = 500L;
        long backoffMaxMs = Math.max(500L, desktopRetryMaxDelayMs);
        long totalWaitBudgetMs = Math.max(0L, desktopRetryTotalWaitBudgetMs);
        long totalWaitSpentMs = 0L;
        // A retry-after hint left by an earlier cursor response is removed, then slept once before
        // any request, capped by desktopRetryHintMaxMs and the wait budget.
        Long hintedRetry = getServerRetryAfterMs(serverUrl);
        if (hintedRetry != null && hintedRetry > 0L) {
            setServerRetryAfterMs(serverUrl, null);
            // Example: a 30000 ms hint with a 10000 ms cap gives 10000 ms, which jitter turns into
            // 8500..11500 ms before the budget check.
            long cappedHintMs = Math.min(Math.max(250L, desktopRetryHintMaxMs), hintedRetry);
            if (cappedHintMs < hintedRetry) {
                emitDesktopDiag("[SYNC-DIAG-DESKTOP] hinted-retry-clamped"
                    + " server=" + serverUrl
                    + " hintedMs=" + hintedRetry
                    + " cappedMs=" + cappedHintMs);
            }
            // No operation exists yet, so the budget check logs with opId "n/a".
            long hintedSleepMs = capWaitForBudget(null, "initial_hint_wait", serverUrl,
                withJitter(cappedHintMs), totalWaitSpentMs, totalWaitBudgetMs);
            safeSleep(hintedSleepMs);
            totalWaitSpentMs += hintedSleepMs;
        }

        // The outer try pairs with the finally that releases the lock, so every return or
        // exception, including these early ones, frees the server for the next run.
        try {
            Optional<AuthData> authDataOpt = authDataService.getAuthData(serverUrl);
            AuthData authData = authDataOpt.orElse(null);

            if (authData == null) {
                loggingService.logInfo("No auth data found for " + serverUrl);
                return;
            }
            if (authData.getToken() == null) {
                loggingService.logInfo("No valid token found for " + serverUrl);
                return;
            }
            // Authentication is checked and the token refreshed once per run; later iterations
            // only re-read the stored token.
            if (!isAuthenticated(authData, serverUrl)) return;
            if (!ensureTokenValid(authData, serverUrl)) return;

            String token = authData.getToken();
            UUID userUUID;
            try {
                // The stored user id must parse as a UUID, because it keys LocalSyncState rows and
                // every sync request.
                userUUID = UUID.fromString(authData.getUserId());
            } catch (Exception e) {
                loggingService.logInfo("Invalid userId in authData: " + authData.getUserId());
                return;
            }

            // Without a device id no push or pull can be addressed, so the run ends.
            UUID deviceUUID = getOrCreateDeviceIdSafe();
            if (deviceUUID == null) {
                loggingService.logInfo("No deviceId, cannot sync " + serverUrl);
                return;
            }

            int iter = 0;
            long lastIterationCompletedAtMs = -1L;
            RuntimeMarkers lastRuntimeMarkers = null;
            long expectedInterIterationWaitMs = 0L;
            // Iterations are numbered from 1; an interrupt, for example one restored by safeSleep,
            // ends the loop before the next iteration.
            while (iter++ < maxIterations && !Thread.currentThread().isInterrupted()) {
            // Each iteration gets a fresh trace id, sent as a header on its requests and used in
            // diagnostic lines.
            String traceId = buildSyncTraceId(serverUrl, iter);
            // opId is null when both diagnostics and metrics are off; every diagnostic helper
            // returns early on a null opId.
            String opId = beginDesktopSyncOperation(serverUrl, mode, iter, traceId);
            long iterStartedAtMs = System.currentTimeMillis();
            boolean iterSuccess = false;
            String iterReason = "ITERATION_RETRY";
            try {
                // The first iteration reports a gap of 0 because no earlier iteration finished.
                long interIterationMs = lastIterationCompletedAtMs <= 0L
                    ? 0L
                    : Math.max(0L, iterStartedAtMs - lastIterationCompletedAtMs);
                RuntimeMarkers currentRuntimeMarkers = captureRuntimeMarkers(iterStartedAtMs);
                // Compares runtime counters captured at the end of the previous iteration with
                // those captured now, together with the sleep the code itself scheduled, to name a
                // likely cause of the gap.
                InterIterationAttribution attribution = attributeInterIterationGap(
                    lastRuntimeMarkers,
                    currentRuntimeMarkers,
                    interIterationMs,
                    expectedInterIterationWaitMs
                );
                markDesktopSyncPhase(opId, "inter_iteration_wait", interIterationMs, iter);
                recordInterIterationCause(attribution, interIterationMs, serverUrl, traceId);
                if (lastIterationCompletedAtMs > 0L
                    && interIterationMs >= Math.max(1L, desktopInterIterationSlowMs)) {
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] scheduler_or_pause_gap"
                        + " opId=" + (opId == null ? "-" : opId)
                        + " traceId=" + traceId
                        + " server=" + serverUrl
                        + " iter=" + iter
                        + " gapMs=" + interIterationMs
                        + " expectedSyncWaitMs=" + attribution.expectedWaitMs
                        + " cause=" + attribution.cause
                        + " gcCountDelta=" + attribution.gcCountDelta
                        + " gcTimeDeltaMs=" + attribution.gcTimeDeltaMs
                        + " threadBlockedDeltaMs=" + attribution.threadBlockedDeltaMs
                        + " threadWaitedDeltaMs=" + attribution.threadWaitedDeltaMs
                        + " processCpuPct=" + attribution.processCpuPct
                        + " heapUsedMb=" + attribution.heapUsedMb);
                }
                // The planned wait has been used for this gap, so it restarts at zero for the next
                // one.
                expectedInterIterationWaitMs = 0L;
                // Warns about other iterations that have run too long; it does not stop them.
                checkDesktopWatchdogForStuckOperations();
                // The signed-in account can change while this runs: each round takes its current
                // token, and once another account (or none) is signed in, this run ends.
                AuthData current = authDataService.getAuthData(serverUrl).orElse(null);
                if (current == null || !current.isAuthenticated() || current.getToken() == null
                        || !userUUID.toString().equalsIgnoreCase(current.getUserId())) {
                    loggingService.logInfo("syncUntilCaughtUp finished: signed-in account changed for " + serverUrl);
                    iterSuccess = true;
                    iterReason = "ACCOUNT_CHANGED";
                    // A sign-in change counts as a successful end of the run, not a failure.
                    return;
                }
                // Takes the current stored token each round, so a token refreshed elsewhere is
                // used without restarting the run.
                token = current.getToken();
                // Reading the timestamp creates a LocalSyncState row with timestamp 0 when none
                // exists.
                Long lastSyncTs = getLocalLastSyncTimestamp(serverUrl, userUUID);
                // While a bootstrap baseline is stored, a short page does not end the run; it goes
                // on until a page applies nothing.
                boolean bootstrapCatchUp = getBootstrapBaselineSeq(userUUID, serverUrl) != null;

                Long preCursorNowSeq = null;

                long cursorPhaseStartNs = System.nanoTime();
                Optional<SyncCursorDTO> cursorOpt = fetchRemoteCursor(serverUrl, traceId);
                // Records the cursor phase with count 1 when a cursor came back and 0 otherwise.
                markDesktopSyncPhase(opId, "cursor", elapsedMillis(cursorPhaseStartNs), cursorOpt.isPresent() ? 1 : 0);
                if (cursorOpt.isPresent()) {
                    SyncCursorDTO c = cursorOpt.get();
                    // The server's current seq before pushing becomes the starting watermark that
                    // the pull may store once caught up.
                    preCursorNowSeq = c.getNowSeq();

                    // fetchRemoteCursor already stores these hints; storing them again here has
                    // the same effect.
                    if (c.getRecommendedLimit() != null) {
                        setServerRecommendedLimit(serverUrl, c.getRecommendedLimit());
                    }

                    if (c.getRetryAfterMs() != null) {
                        setServerRetryAfterMs(serverUrl, c.getRetryAfterMs());
                    }

                    // A cursor with shouldSync false, which fetchRemoteCursor also builds from
                    // HTTP 429, makes the run sleep for the pause and then end.
                    if (Boolean.FALSE.equals(c.getShouldSync())) {
                        CursorPauseDecision pause = computePauseFromCursor(c);
                        long pauseMs = pause.cappedPauseMs;

                        loggingService.logInfo("[sync] server asked to pause. directive=" + c.getDirective()
                            + " msg=" + c.getDirectiveMessage()
                            + " pauseMs=" + pauseMs
                            + " traceId=" + traceId);

                        emitDesktopDiag("[SYNC-DIAG-DESKTOP] cursor-pause"
                            + " opId=" + (opId == null ? "-" : opId)
                            + " traceId=" + traceId
                            + " server=" + serverUrl
                            + " deviceId=" + deviceUUID
                            + " directive=" + c.getDirective()
                            + " retryAfterMs_raw=" + pause.rawRetryMs
                            + " retryAfterMs_capped=" + pause.cappedPauseMs
                            + " blockUntilTs=" + pause.blockUntilTs);

                        // The pause is jittered and then limited by what remains of the wait
                        // budget.
                        long cursorSleepMs = capWaitForBudget(opId, "cursor_pause_wait", serverUrl,
                            withJitter(pauseMs), totalWaitSpentMs, totalWaitBudgetMs);
                        sleepWithDesktopWatchdog(opId, "cursor_pause_wait", cursorSleepMs);
                        totalWaitSpentMs += cursorSleepMs;
                        iterSuccess = true;
                        iterReason = "CURSOR_PAUSE";
                        return;
                    }
                }

                // Starts from the pre-push nowSeq and may be raised by the push acknowledgement
                // below.
                Long watermarkNowSeq = preCursorNowSeq;

                if (mode == SyncMode.PUSH_ONLY || mode == SyncMode.PUSH_THEN_PULL) {
                    long pushPhaseStartNs = System.nanoTime();
                    // Returns null when nothing was pushed, 0 when the push had no usable
                    // acknowledgement, or the highest acknowledged seq.
                    Long pushedUpToSeq = pushLocalChanges(serverUrl, token, userUUID, deviceUUID, lastSyncTs, traceId);
                    markDesktopSyncPhase(opId, "push", elapsedMillis(pushPhaseStartNs), pushedUpToSeq == null ? 0 : 1);

                    // Push reported no sequence: take the server's current one from a fresh cursor
                    if (pushedUpToSeq != null && pushedUpToSeq == 0L) {
                        // A fresh cursor stands in for a missing acknowledgement; any failure here
                        // is ignored and the watermark stays as it was.
                        long postPushCursorStartedAtNs = System.nanoTime();
                        try {
                            Optional<SyncCursorDTO> postCursorOpt = fetchRemoteCursor(serverUrl, traceId);
                            if (postCursorOpt.isPresent()) {
                                long nowSeq = postCursorOpt.get().getNowSeq();
                                // Only a positive nowSeq replaces the 0, so a cursor without a
                                // sequence leaves the watermark untouched.
                                if (nowSeq > 0L) {
                                    pushedUpToSeq = nowSeq;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        markDesktopSyncPhase(opId, "post_push_cursor", elapsedMillis(postPushCursorStartedAtNs), 0);
                    }

                    // Example: a cursor nowSeq of 120 and an acknowledged seq of 125 give a
                    // watermark of 125.
                    if (pushedUpToSeq != null && pushedUpToSeq > 0L) {
                        watermarkNowSeq = watermarkNowSeq == null ? pushedUpToSeq : Math.max(watermarkNowSeq, pushedUpToSeq);
                    }
                }

                try {
                    // Nudges the attachment uploader on every iteration in every mode; its
                    // failures never stop the sync.
                    attachmentUploadService.kick(serverUrl);
                } catch (Exception ignored) {
                }

                int applied = 0;
                if (mode == SyncMode.PULL_ONLY || mode == SyncMode.PUSH_THEN_PULL) {
                    long pullApplyPhaseStartNs = System.nanoTime();
                    // Returns the entries applied, or at least the page limit when more pages
                    // remain, so the checks below know whether to loop.
                    applied = fetchAndApplyServerChanges(serverUrl, token, userUUID, deviceUUID, lastSyncTs, watermarkNowSeq, traceId);
                    markDesktopSyncPhase(opId, "pull_apply", elapsedMillis(pullApplyPhaseStartNs), applied);
                    loggingService.logInfo("[TRACE-B3] APPLIED server=" + serverUrl + " iter=" + iter + " applied=" + applied);
                }

                // Reaching here means the iteration made progress, so the next retry starts from
                // the base delay again.
                backoffMs = 500L;

                // PUSH_ONLY ends after one successful push, whatever remains on the server.
                if (mode == SyncMode.PUSH_ONLY) {
                    loggingService.logInfo("syncUntilCaughtUp finished: PUSH_ONLY. iterations=" + iter);
                    loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
                        + " reason=PUSH_ONLY iterations=" + iter
                        + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
                    iterSuccess = true;
                    iterReason = "PUSH_ONLY";
                    return;
                }

                // Nothing applied means caught up: the workspace awareness service is reconciled
                // with the stored last seq, ignoring any error, and the run ends.
                if (applied <= 0) {
                    loggingService.logInfo("syncUntilCaughtUp finished: no more changes. iterations=" + iter);
                    try {
                        Long localLastSeq = getLocalLastSyncSeq(userUUID, serverUrl);
                        workspaceAwarenessService.reconcileAfterSuccessfulSync(serverUrl, localLastSeq);
                    } catch (Exception ignored) {
                    }
                    loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
                        + " reason=NO_MORE_CHANGES iterations=" + iter
                        + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
                    iterSuccess = true;
                    iterReason = "NO_MORE_CHANGES";
                    return;
                }

                // Same limit the pull used, so a page exactly as long as the limit keeps the loop
                // going.
                Integer rec = getServerRecommendedLimit(serverUrl);
                int effectiveLimit = rec != null ? clampLimit(rec) : CHANGES_PULL_LIMIT;

                // Example: limit 500 and 120 applied without a baseline ends the run as LAST_PAGE;
                // with a baseline the loop continues. A full page falls through to the next
                // iteration.
                if (!bootstrapCatchUp && applied < effectiveLimit) {
                    loggingService.logInfo("syncUntilCaughtUp finished: last page (" + applied + " < " + effectiveLimit + "). iterations=" + iter);
                    try {
                        Long localLastSeq = getLocalLastSyncSeq(userUUID, serverUrl);
                        workspaceAwarenessService.reconcileAfterSuccessfulSync(serverUrl, localLastSeq);
                    } catch (Exception ignored) {
                    }
                    loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
                        + " reason=LAST_PAGE iterations=" + iter
                        + " applied=" + applied
                        + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
                    iterSuccess = true;
                    iterReason = "LAST_PAGE";
                    return;
                }

            } catch (RetryableSyncException re) {
                // A network failure marks the server unreachable for callers that check
                // isNetworkAvailable.
                if ("NETWORK".equalsIgnoreCase(re.getCode())) {
                    try {
                        setNetworkAvailable(serverUrl, false);
                    } catch (Exception ignored) {
                    }
                }
                // Codes are compared upper-case; a missing code becomes UNKNOWN and takes the
                // general cap and doubling.
                String retryCode = re.getCode() == null ? "UNKNOWN" : re.getCode().trim().toUpperCase(Locale.ROOT);
                // Example with defaults: RATE_LIMITED caps at 6000 ms, IN_FLIGHT and QUARANTINED
                // at 4000 ms, every other code at 10000 ms.
                long retryCapMs = resolveRetryCapMs(retryCode, backoffMaxMs);
                long hinted = re.getRetryAfterMs() == null ? 0L : re.getRetryAfterMs();
                // The server's hint never exceeds the cap for this code; a clamp is logged.
                long cappedHint = hinted > 0L ? Math.min(hinted, retryCapMs) : 0L;
                if (hinted > 0L && cappedHint < hinted) {
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] retry-hint-clamped"
                        + " server=" + serverUrl
                        + " code=" + retryCode
                        + " hintedMs=" + hinted
                        + " cappedMs=" + cappedHint);
                }
                // Example: backoff 500, hint 3000 and cap 10000 give max(250, min(10000, 3000)) =
                // 3000 ms.
                long baseDelayMs = Math.max(250L, Math.min(retryCapMs, Math.max(cappedHint, backoffMs)));

                long nextBackoffMs = backoffMs;
                long spreadMs = 0L;
                // Default sleep: 85..115% of the base delay, never above the cap.
                long sleepMs = withJitter(baseDelayMs, retryCapMs);
                if ("RATE_LIMITED".equals(retryCode)) {
                    long minDelayMs = Math.max(100L, desktopRetryRateLimitedMinDelayMs);
                    if (desktopRetryRateLimitedDecorrelatedEnabled) {
                        // Decorrelated growth draws at random from [min, min(cap, 3 × previous)];
                        // for a previous 500, min 250 and cap 6000 that is 250..1500 ms.
                        nextBackoffMs = computeDecorrelatedRetryDelayMs(backoffMs, retryCapMs, minDelayMs);
                    } else {
                        double growth = Math.max(1.0d, desktopRetryRateLimitedGrowthFactor);
                        // Fixed growth: with backoff 500, min 250 and factor 1.25, ceil(500 ×
                        // 1.25) = 625 ms.
                        long grown = (long) Math.ceil(Math.max(minDelayMs, backoffMs) * growth);
                        nextBackoffMs = Math.min(retryCapMs, Math.max(minDelayMs, grown));
                    }
                    // A stable per server, device and code offset, so devices hitting the same
                    // limit do not wake in step.
                    spreadMs = computeDeterministicRetrySpreadMs(serverUrl, deviceUUID, retryCode, desktopRetryRateLimitedSpreadMs);
                    // Draws the rate-limited sleep between the jitter ratios of the new backoff,
                    // never below the minimum or above the cap.
                    sleepMs = withBoundedJitter(
                        Math.max(minDelayMs, nextBackoffMs),
                        retryCapMs,
                        desktopRetryRateLimitedJitterLowRatio,
                        desktopRetryRateLimitedJitterHighRatio,
                        minDelayMs);
                    if (spreadMs > 0L) {
                        // The offset is added after the jitter and the sum is clamped back into
                        // [min, cap].
                        sleepMs = Math.min(retryCapMs, Math.max(minDelayMs, sleepMs + spreadMs));
                    }
                } else if ("IN_FLIGHT".equals(retryCode) || "QUARANTINED".equals(retryCode)) {
                    // Server-side contention grows linearly: 500 becomes 750, then 1000, up to the
                    // cap.
                    nextBackoffMs = Math.min(retryCapMs, Math.max(500L, backoffMs + 250L));
                } else {
                    // Other codes double, capped by the general cap: 500, 1000, 2000, 4000, 8000,
                    // 10000 ms.
                    nextBackoffMs = Math.min(backoffMaxMs, backoffMs * 2);
                }

                // Once the wait budget is spent, each later sleep shrinks to at most 250 ms
                // instead of stopping the run.
                sleepMs = capWaitForBudget(opId, "retry_backoff_wait", serverUrl, sleepMs, totalWaitSpentMs, totalWaitBudgetMs);
                loggingService.logInfo("Retryable sync error, sleeping " + sleepMs + "ms. code=" + retryCode
                    + " reason=" + re.getMessage() + " capMs=" + retryCapMs);
                iterReason = "RETRYABLE_" + retryCode;
                sleepWithDesktopWatchdog(opId, "retry_backoff_wait", sleepMs);
                totalWaitSpentMs += sleepMs;
                // The planned sleep is remembered so the next gap can be recognised as
                // SYNC_WAIT_PATH rather than a pause.
                expectedInterIterationWaitMs += sleepMs;
                // The rate-limited backoff is floored at 250 ms and capped before the next
                // iteration; continue still runs the finally block.
                if ("RATE_LIMITED".equals(retryCode)) {
                    backoffMs = Math.max(250L, Math.min(retryCapMs, nextBackoffMs));
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] retry-rate-limited"
                        + " server=" + serverUrl
                        + " code=" + retryCode
                        + " sleepMs=" + sleepMs
                        + " baseDelayMs=" + baseDelayMs
                        + " capMs=" + retryCapMs
                        + " spreadMs=" + spreadMs
                        + " decorrelated=" + desktopRetryRateLimitedDecorrelatedEnabled
                        + " nextBackoffMs=" + backoffMs);
                    continue;
                }
                backoffMs = nextBackoffMs;
            } finally {
                // Runs for every outcome of the iteration, including returns and exceptions other
                // than RetryableSyncException, which leave the loop through the outer finally.
                endDesktopSyncOperation(opId, iterSuccess, iterReason, System.currentTimeMillis() - iterStartedAtMs);
                long iterCompletedAtMs = System.currentTimeMillis();
                lastIterationCompletedAtMs = iterCompletedAtMs;
                // These markers are the baseline for attributing the gap before the next
                // iteration.
                lastRuntimeMarkers = captureRuntimeMarkers(iterCompletedAtMs);
                long iterDurationMs = Math.max(0L, iterCompletedAtMs - iterStartedAtMs);
                // Only iterations no slower than desktopIterationFastThresholdMs get a cooldown,
                // so tight loops over small pages do not spin.
                long cooldownSleepMs = resolveIterationCooldownMs(iterDurationMs);
                if (cooldownSleepMs > 0L) {
                    safeSleep(cooldownSleepMs);
                }
                if (cooldownSleepMs > 0L) {
                    // The cooldown counts as planned waiting when the next gap is attributed.
                    expectedInterIterationWaitMs += cooldownSleepMs;
                }
            }
        }

        // Reached only when every iteration fetched a full page or retried; the remaining changes
        // wait for the next run.
        loggingService.logInfo("syncUntilCaughtUp stop by maxIterations=" + maxIterations);
        loggingService.logInfo("[TRACE-B3] END server=" + serverUrl
            + " reason=MAX_ITERATIONS maxIterations=" + maxIterations
            + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
        } finally {
            loggingService.logInfo("[TRACE-B3] FINALLY server=" + serverUrl
                + " tookMs=" + (System.currentTimeMillis() - traceStartMs));
            // Releases the per-server lock on every path out of the run.
            lock.set(false);
        }
    }

    /**
     * Restores the interrupt flag instead of clearing it, so the loop condition in
     * syncUntilCaughtUp sees the interrupt and stops.
     */
    private void safeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * nanoTime differences are immune to wall-clock jumps; the result is clamped at zero.
     */
    private long elapsedMillis(long startNs) {
        return Math.max(0L, (System.nanoTime() - startNs) / 1_000_000L);
    }

    /**
     * Linearly interpolates the yield between base and max as CPU goes from target to high.
     * Example: base 2, max 10, target 60, high 85 and CPU 72.5% give ratio 0.5 and 2 + round(0.5 ×
     * 8) = 6 ms.
     */
    private long resolveAdaptiveApplyYieldMs(long baseYieldMs) {
        long safeBaseMs = Math.max(1L, baseYieldMs);
        if (!desktopApplyAdaptiveEnabled) {
            return safeBaseMs;
        }
        long maxYieldMs = Math.max(safeBaseMs, desktopApplyAdaptiveMaxYieldMs);
        double cpuPct = sampleProcessCpuPct();
        // An unavailable CPU reading falls back to the base yield.
        if (cpuPct < 0.0) {
            return safeBaseMs;
        }

        double targetPct = Math.max(1.0, desktopApplyAdaptiveTargetCpuPct);
        double highPct = Math.max(targetPct + 1.0, desktopApplyAdaptiveHighCpuPct);
        if (cpuPct <= targetPct) {
            return safeBaseMs;
        }
        if (cpuPct >= highPct) {
            return maxYieldMs;
        }

        double ratio = (cpuPct - targetPct) / (highPct - targetPct);
        long adaptive = safeBaseMs + Math.round(ratio * (maxYieldMs - safeBaseMs));
        return Math.max(safeBaseMs, Math.min(maxYieldMs, adaptive));
    }

    /**
     * Cooldown is 0 when disabled or when the iteration was slow, the base value when CPU is low
     * or unknown, and rises toward the max as CPU rises. Example: base 5, max 20, target 60, high
     * 85 and CPU 70% give 5 + round(0.4 × 15) = 11 ms.
     */
    private long resolveIterationCooldownMs(long iterationDurationMs) {
        if (desktopIterationCooldownMs <= 0L) {
            return 0L;
        }
        // The base is clamped to 1..50 ms whatever is configured.
        long safeBaseMs = Math.min(50L, Math.max(1L, desktopIterationCooldownMs));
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

        long maxCooldownMs = Math.max(safeBaseMs, Math.min(50L, desktopIterationAdaptiveMaxCooldownMs));
        double highPct = Math.max(targetPct + 1.0, desktopApplyAdaptiveHighCpuPct);
        // The ratio is capped at 1, so CPU above the high mark gives the max cooldown, not more.
        double ratio = Math.min(1.0, (cpuPct - targetPct) / (highPct - targetPct));
        long adaptive = safeBaseMs + Math.round(ratio * (maxCooldownMs - safeBaseMs));
        return Math.max(safeBaseMs, Math.min(maxCooldownMs, adaptive));
    }

    // Process CPU usage across all cores in percent; cached value is stored as percent * 100.
    private double sampleProcessCpuPct() {
        // Returns -1 when no CPU-time source works, which callers treat as unknown.
        long processCpuNs = readProcessCpuTimeNs();
        if (processCpuNs < 0L) {
            return -1.0;
        }

        long nowNs = System.nanoTime();
        long minIntervalNs = Math.max(1L, desktopApplyAdaptiveSampleMinIntervalMs) * 1_000_000L;
        long previousWallNs = adaptiveLastCpuSampleWallNs.get();
        long previousCpuNs = adaptiveLastCpuSampleProcessNs.get();
        // A fresh percentage needs an earlier sample and a forward-moving clock; otherwise the
        // else path below re-seeds the sample.
        if (previousWallNs > 0L && previousCpuNs >= 0L && nowNs > previousWallNs) {
            long wallDeltaNs = nowNs - previousWallNs;
            // Samples closer together than the minimum interval reuse the cached percentage, so
            // many calls in a tight apply loop cost one reading.
            if (wallDeltaNs < minIntervalNs) {
                return scaledCpuPctToDouble(adaptiveLastCpuScaledPct.get());
            }
            long cpuDeltaNs = Math.max(0L, processCpuNs - previousCpuNs);
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            // CPU time over wall time times cores, clamped to 0..100. Example: 400 ms CPU over 500
            // ms wall on 2 cores is 400 / (500 × 2) = 40%.
            double pct = Math.max(0.0, Math.min(100.0, (cpuDeltaNs / ((double) wallDeltaNs * cores)) * 100.0));
            adaptiveLastCpuSampleWallNs.set(nowNs);
            adaptiveLastCpuSampleProcessNs.set(processCpuNs);
            adaptiveLastCpuScaledPct.set(Math.round(pct * 100.0));
            return pct;
        }

        // The first call only seeds the baseline and returns the cached value, which is -1 until a
        // real sample has been computed.
        adaptiveLastCpuSampleWallNs.set(nowNs);
        adaptiveLastCpuSampleProcessNs.set(processCpuNs);
        return scaledCpuPctToDouble(adaptiveLastCpuScaledPct.get());
    }

    /**
     * Negative stored values mean no sample and map back to -1.
     */
    private double scaledCpuPctToDouble(long scaledPct) {
        if (scaledPct < 0L) {
            return -1.0;
        }
        return scaledPct / 100.0;
    }

    private MeterRegistry meterRegistry() {
        // Null when no MeterRegistry bean exists; every metric helper checks for it.
        return meterRegistryProvider == null ? null : meterRegistryProvider.getIfAvailable();
    }

    /**
     * Records phase timings tagged by mode and phase name; durations are clamped at zero.
     */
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

    /**
     * Records iteration duration and count, with result "ok" for success or "retry" for anything
     * else.
     */
    private void recordDesktopIterationMetric(ActiveSyncOperation op, boolean success, long totalMs) {
        MeterRegistry registry = meterRegistry();
        if (registry == null || op == null) {
            return;
        }
        String mode = normalizeMetricTag(op.mode, "unknown");
        String result = success ? "ok" : "retry";
        registry.timer("desktop.sync.iteration.duration", "mode", mode, "result", result)
                .record(Math.max(0L, totalMs), TimeUnit.MILLISECONDS);
        registry.counter("desktop.sync.iteration.total", "mode", mode, "result", result).increment();
    }

    /**
     * Counts each gap cause as a Micrometer counter tag.
     */
    private void incrementDesktopInterIterationCauseMetric(String cause) {
        MeterRegistry registry = meterRegistry();
        if (registry == null) {
            return;
        }
        String normalizedCause = normalizeMetricTag(cause, "unknown");
        registry.counter("desktop.sync.inter_iteration.cause", "cause", normalizedCause).increment();
    }

    /**
     * Keeps tag values small and safe: lower-case, any character outside a-z, 0-9, _, - and .
     * becomes _, and at most 64 characters. Example: "PUSH_THEN_PULL" becomes "push_then_pull" and
     * "a b" becomes "a_b".
     */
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
        return normalized.length() > 64 ? normalized.substring(0, 64) : normalized;
    }

    private String buildSyncTraceId(String serverUrl, int iteration) {
        String base = normalizeServerUrl(serverUrl).replace("http://", "").replace("https://", "");
        return "desk-" + base + "-iter" + iteration + "-" + UUID.randomUUID();
    }

    /**
     * Nothing is set for a blank trace id; otherwise it is trimmed and cut to 128 characters.
     */
    private void applyTraceIdHeader(HttpHeaders headers, String traceId) {
        if (headers == null || traceId == null || traceId.isBlank()) {
            return;
        }
        String headerName = desktopSyncTraceIdHeaderName;
        if (headerName == null || headerName.isBlank()) {
            headerName = "X-Sync-Trace-Id";
        }
        String normalized = traceId.trim();
        if (normalized.length() > 128) {
            normalized = normalized.substring(0, 128);
        }
        headers.set(headerName, normalized);
    }

    /**
     * Limits a requested wait to what remains of the run's budget. Example: budget 20000, 18000
     * used and 3000 requested give 2000; with 20000 used a request becomes min(250, requested), so
     * progress continues slowly.
     */
    private long capWaitForBudget(String opId, String phase, String serverUrl, long requestedMs, long consumedMs, long budgetMs) {
        long normalized = Math.max(0L, requestedMs);
        // A budget of zero or less means no limit.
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
            return normalized > 0L ? Math.min(250L, normalized) : 0L;
        }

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

    /**
     * Sleeps in chunks and runs the watchdog between them, so long waits still surface other stuck
     * operations.
     */
    private void sleepWithDesktopWatchdog(String opId, String phase, long totalMs) {
        long targetMs = Math.max(0L, totalMs);
        if (targetMs <= 0L) {
            // A zero wait still records the phase, so the phase history shows the wait was
            // skipped.
            markDesktopSyncPhase(opId, phase, 0L, 0);
            return;
        }
        long startedAtMs = System.currentTimeMillis();
        // Chunk size is half the warn interval clamped to 500..2000 ms; the default 15000 gives
        // 2000, and a 5000 ms wait sleeps 2000, 2000 and 1000.
        long chunkMs = Math.max(200L, Math.min(2000L, Math.max(500L, desktopWatchdogWarnIntervalMs / 2L)));
        long remainingMs = targetMs;

        while (remainingMs > 0L) {
            long sleepForMs = Math.min(chunkMs, remainingMs);
            // An interrupt cuts this and every later chunk short, and the loop still subtracts
            // each full chunk.
            safeSleep(sleepForMs);
            remainingMs -= sleepForMs;
            checkDesktopWatchdogForStuckOperations();
        }

        // Records the real time slept, which can differ from the target.
        markDesktopSyncPhase(opId, phase, System.currentTimeMillis() - startedAtMs, 0);
    }

    /**
     * Jitter with no cap of its own.
     */
    private long withJitter(long ms) {
        return withJitter(ms, Long.MAX_VALUE);
    }

    /**
     * Multiplies by a random factor in [0.85, 1.15) with a 50 ms floor. Example: 1000 ms becomes
     * 850..1149 ms; a cap of zero or less means none.
     */
    private long withJitter(long ms, long capMs) {
        long baseMs = Math.max(50L, ms);
        long safeCapMs = capMs <= 0L ? Long.MAX_VALUE : Math.max(50L, capMs);
        double jitter = 0.85d + ThreadLocalRandom.current().nextDouble() * 0.30d;
        long jitteredMs = Math.max(50L, (long) (baseMs * jitter));
        return Math.min(safeCapMs, jitteredMs);
    }

    /**
     * Draws uniformly between base × low and base × high, inclusive, never below minDelayMs or
     * above the cap. Example: base 2000, cap 6000, ratios 0.35 and 1.0, min 250 give 700..2000 ms.
     */
    private long withBoundedJitter(long baseMs, long capMs, double lowRatio, double highRatio, long minDelayMs) {
        long safeBaseMs = Math.max(50L, baseMs);
        long safeCapMs = capMs <= 0L ? safeBaseMs : Math.max(50L, capMs);
        double low = Math.max(0.05d, Math.min(lowRatio, highRatio));
        double high = Math.max(low, Math.max(highRatio, lowRatio));

        long lowerBound = Math.max(Math.max(50L, minDelayMs), (long) Math.floor(safeBaseMs * low));
        long upperBound = Math.min(safeCapMs, Math.max(lowerBound, (long) Math.ceil(safeBaseMs * high)));
        // When the bounds meet or cross, the lower bound is returned so the minimum delay always
        // holds.
        if (upperBound <= lowerBound) {
            return lowerBound;
        }
        return ThreadLocalRandom.current().nextLong(lowerBound, upperBound + 1L);
    }

    /**
     * Decorrelated backoff: a random value in [min, min(cap, 3 × previous)], never below the
     * minimum. Example: previous 500, min 250, cap 6000 give 250..1500 ms.
     */
    private long computeDecorrelatedRetryDelayMs(long previousDelayMs, long capMs, long minDelayMs) {
        long safeCapMs = Math.max(250L, capMs);
        long safeMinMs = Math.max(100L, Math.min(minDelayMs, safeCapMs));
        long previous = Math.max(safeMinMs, previousDelayMs);
        long upper = Math.min(safeCapMs, Math.max(safeMinMs, previous * 3L));
        if (upper <= safeMinMs) {
            return safeMinMs;
        }
        return ThreadLocalRandom.current().nextLong(safeMinMs, upper + 1L);
    }

    // Stable per server/device/code offset in [0, maxSpreadMs].
    private long computeDeterministicRetrySpreadMs(String serverUrl, UUID deviceId, String retryCode, long maxSpreadMs) {
        // A maximum of zero or less disables the offset.
        long safeMax = Math.max(0L, maxSpreadMs);
        if (safeMax <= 0L) {
            return 0L;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        String normalizedDevice = deviceId == null ? "-" : deviceId.toString();
        String normalizedCode = retryCode == null ? "UNKNOWN" : retryCode.trim().toUpperCase(Locale.ROOT);
        String seed = normalizedServer + "|" + normalizedDevice + "|" + normalizedCode;
        // String.hashCode read as unsigned, then reduced modulo max + 1, so the same server,
        // device and code always give the same offset.
        long hash = Integer.toUnsignedLong(seed.hashCode());
        return hash % (safeMax + 1L);
    }

    /**
     * Picks the retry cap for a code; the special caps never exceed the general one and never fall
     * below 500 ms.
     */
    private long resolveRetryCapMs(String retryCode, long defaultCapMs) {
        long fallbackCapMs = Math.max(500L, defaultCapMs);
        if ("RATE_LIMITED".equals(retryCode)) {
            return Math.max(500L, Math.min(fallbackCapMs, desktopRetryRateLimitedMaxDelayMs));
        }
        if ("IN_FLIGHT".equals(retryCode) || "QUARANTINED".equals(retryCode)) {
            return Math.max(500L, Math.min(fallbackCapMs, desktopRetryInFlightMaxDelayMs));
        }
        return fallbackCapMs;
    }

    /**
     * True after every N-th applied change: with N = 40, after the 40th, 80th and so on.
     */
    private boolean shouldYieldAfterApply(int appliedCount) {
        int every = Math.max(0, desktopApplyYieldEveryChanges);
        if (every <= 0) {
            return false;
        }
        return appliedCount > 0 && appliedCount % every == 0;
    }

    private void recordInterIterationCause(
            InterIterationAttribution attribution,
            long gapMs,
            String serverUrl,
            String traceId
    ) {
        // Cause tracking only runs with diagnostics enabled.
        if (!syncDiagnosticsEnabled || attribution == null) {
            return;
        }

        // A blank cause is counted as UNKNOWN.
        String cause = (attribution.cause == null || attribution.cause.isBlank())
                ? "UNKNOWN"
                : attribution.cause;
        incrementDesktopInterIterationCauseMetric(cause);
        long count = interIterationCauseCounters.computeIfAbsent(cause, key -> new AtomicLong(0L)).incrementAndGet();
        long totalEvents = interIterationCauseEvents.incrementAndGet();
        long logEvery = Math.max(1L, desktopInterIterationCauseLogEvery);
        // Only every N-th gap logs a summary; the counters and metric above grow on every gap.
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

    /**
     * Sums all collectors' counts and times; negative readings, which mean unsupported, are
     * skipped rather than subtracted.
     */
    private RuntimeMarkers captureRuntimeMarkers(long wallMs) {
        long gcCount = 0;
        long gcTimeMs = 0;
        for (GarbageCollectorMXBean gcBean : GC_BEANS) {
            if (gcBean == null) {
                continue;
            }
            long c = gcBean.getCollectionCount();
            if (c >= 0) {
                gcCount += c;
            }
            long t = gcBean.getCollectionTime();
            if (t >= 0) {
                gcTimeMs += t;
            }
        }
        long processCpuNs = readProcessCpuTimeNs();
        long threadBlockedMs = -1L;
        long threadWaitedMs = -1L;
        // Thread times stay -1 when ThreadInfo is unavailable; safeDelta turns that into a zero
        // delta.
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
            // Heap use is reported in whole megabytes, rounded down.
            if (usage != null && usage.getUsed() > 0) {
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
        // With no earlier snapshot, for example on the first iteration, nothing is attributed.
        if (previous == null || current == null) {
            return new InterIterationAttribution("FIRST_ITERATION_OR_UNKNOWN", 0L, 0L, 0L, 0L, "n/a", 0L, expectedWaitMs);
        }
        // A gap of at least 1 ms avoids dividing by zero in the CPU share below.
        long safeGapMs = Math.max(1L, gapMs);
        long gcCountDelta = safeDelta(current.gcCount, previous.gcCount);
        long gcTimeDeltaMs = safeDelta(current.gcTimeMs, previous.gcTimeMs);
        long threadBlockedDeltaMs = safeDelta(current.threadBlockedMs, previous.threadBlockedMs);
        long threadWaitedDeltaMs = safeDelta(current.threadWaitedMs, previous.threadWaitedMs);

        double processCpuPct = -1.0d;
        // CPU share over the gap is only computed when both readings exist and CPU time did not go
        // backwards; otherwise it stays -1 and prints as "n/a".
        if (previous.processCpuNs >= 0 && current.processCpuNs >= previous.processCpuNs) {
            long cpuDeltaNs = current.processCpuNs - previous.processCpuNs;
            double wallNs = safeGapMs * 1_000_000d;
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            if (wallNs > 0d) {
                processCpuPct = Math.max(0d, Math.min(100d, (cpuDeltaNs / (wallNs * cores)) * 100d));
            }
        }

        // Checks run in a fixed order and the first match wins: planned wait, lock wait, runtime
        // pause, GC, idle CPU; CPU_CONTENTION_OR_BLOCKING is the fallback.
        String cause = "CPU_CONTENTION_OR_BLOCKING";
        long safeExpectedWaitMs = Math.max(0L, expectedWaitMs);
        long waitToleranceMs = Math.max(100L, desktopInterIterationSyncWaitToleranceMs);
        long gcLikelyMs = Math.max(50L, desktopInterIterationGcLikelyMs);
        double lowCpuPct = Math.max(1d, desktopInterIterationLowCpuPct);
        long runtimePauseLikelyMs = Math.max(1000L, desktopInterIterationRuntimePauseLikelyMs);
        long lockWaitLikelyMs = Math.max(100L, desktopInterIterationLockWaitLikelyMs);
        // Example: a 2100 ms gap against a planned 2000 ms is within the 300 ms tolerance, so the
        // gap is the sync's own sleep.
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
     * An unavailable reading (negative) or a counter that went backwards yields 0 rather than a
     * negative delta.
     */
    private long safeDelta(long now, long before) {
        if (now < 0 || before < 0) {
            return 0L;
        }
        return Math.max(0L, now - before);
    }

    /**
     * Resolved once at class load; any failure, including the setAccessible call, leaves it null.
     */
    private static Method resolveProcessCpuTimeMethod() {
        try {
            Method method = OPERATING_SYSTEM_BEAN.getClass().getMethod("getProcessCpuTime");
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
     * Tries the reflective method first, then the typed bean, and returns -1 when neither yields a
     * reading.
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
            // A non-numeric return value counts as unavailable.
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

    /**
     * Returns null and tracks nothing when diagnostics and metrics are both off.
     */
    private String beginDesktopSyncOperation(String serverUrl, SyncMode mode, int iteration, String traceId) {
        if (!(syncDiagnosticsEnabled || meterRegistry() != null)) {
            return null;
        }
        // Old or excess entries are trimmed before adding, keeping the map bounded.
        trimActiveSyncOperationsIfNeeded();
        long now = System.currentTimeMillis();
        String opId = normalizeServerUrl(serverUrl) + "|iter-" + iteration + "|" + syncOpSeq.incrementAndGet();
        ActiveSyncOperation op = new ActiveSyncOperation(opId, normalizeServerUrl(serverUrl), mode.name(), iteration, now, normalizeTraceId(traceId));
        activeSyncOperations.put(opId, op);
        return opId;
    }

    /**
     * Updates the operation's last phase for the watchdog, records the phase metric, and logs when
     * the duration reaches that phase's threshold.
     */
    private void markDesktopSyncPhase(String opId, String phase, long durationMs, int count) {
        if (opId == null) {
            return;
        }
        ActiveSyncOperation op = activeSyncOperations.get(opId);
        // The watchdog or trimming may already have dropped the operation, in which case the phase
        // is not recorded.
        if (op == null) {
            return;
        }
        long now = System.currentTimeMillis();
        op.lastTouchMs = now;
        op.lastPhase = phase;
        op.lastCount = count;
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

    /**
     * Removes the operation and records the iteration metric; failures and slow successes are also
     * logged.
     */
    private void endDesktopSyncOperation(String opId, boolean success, String reason, long totalMs) {
        if (opId == null) {
            return;
        }
        ActiveSyncOperation op = activeSyncOperations.remove(opId);
        if (op == null) {
            return;
        }
        recordDesktopIterationMetric(op, success, totalMs);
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

    /**
     * Warns about any operation older than the stuck threshold, at most once per warn interval,
     * and stops tracking it once older than five times that threshold.
     */
    private void checkDesktopWatchdogForStuckOperations() {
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
            // After removal, later mark and end calls for that opId find nothing and do nothing.
            return ageMs > (stuckMs * 5);
        });
    }

    /**
     * First drops operations past the maximum age, then the oldest ones beyond the count cap.
     */
    private void trimActiveSyncOperationsIfNeeded() {
        if (activeSyncOperations.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long maxAgeMs = Math.max(60_000L, desktopMaxOpAgeMs);
        activeSyncOperations.entrySet().removeIf(e -> now - e.getValue().startedAtMs > maxAgeMs);
        int maxOps = Math.max(100, desktopMaxActiveOps);
        int size = activeSyncOperations.size();
        if (size <= maxOps) {
            return;
        }
        List<ActiveSyncOperation> sorted = new ArrayList<>(activeSyncOperations.values());
        sorted.sort(Comparator.comparingLong(o -> o.startedAtMs));
        int toRemove = size - maxOps;
        for (int i = 0; i < toRemove && i < sorted.size(); i++) {
            ActiveSyncOperation op = sorted.get(i);
            activeSyncOperations.remove(op.opId);
        }
        if (syncDiagnosticsEnabled) {
            emitDesktopDiag("[SYNC-WATCHDOG-DESKTOP] trimmed-active-ops removed=" + toRemove + " remaining=" + activeSyncOperations.size() + " maxActive=" + maxOps);
        }
    }

    /**
     * Picks the slow threshold by phase name, compared in lower case.
     */
    private long phaseThresholdMs(String phase) {
        if (phase == null) {
            return Math.max(1L, desktopSlowPhaseMs);
        }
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

    /**
     * Null or blank becomes "-"; longer ids are cut to 128 characters.
     */
    private String normalizeTraceId(String traceId) {
        if (traceId == null) {
            return "-";
        }
        String normalized = traceId.trim();
        if (normalized.isEmpty()) {
            return "-";
        }
        return normalized.length() > 128 ? normalized.substring(0, 128) : normalized;
    }

    /**
     * A missing or unauthenticated record is logged and stops the run.
     */
    private boolean isAuthenticated(AuthData authData, String serverUrl) {
        if (authData != null && authData.isAuthenticated()) {
            return true;
        }
        loggingService.logInfo("Not authenticated for " + serverUrl);
        return false;
    }

    /**
     * Refreshes an expired token before syncing; when the refresh fails the run stops. A missing
     * stored password gets a plain log line, while other failures log the exception.
     */
    private boolean ensureTokenValid(AuthData authData, String serverUrl) {
        if (tokenCheckService.isTokenExpired(authData)) {
            try {
                authDataService.refreshToken(authData);
                loggingService.logInfo("Token refreshed for " + serverUrl);
            } catch (Exception e) {
                String message = e.getMessage();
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

    /**
     * Any failure is logged and turned into null so the caller can stop without throwing.
     */
    private UUID getOrCreateDeviceIdSafe() {
        try {
            return deviceIdResolver.resolve(null);
        } catch (Exception e) {
            loggingService.logException(e);
            return null;
        }
    }

    /**
     * Pushes a batch of unsynced local changes to the server.
     * Returns null when nothing was pushed, otherwise the highest acknowledged seq or 0.
     */
    private Long pushLocalChanges(String serverUrl, String token, UUID userUUID, UUID deviceUUID, Long lastSyncTs, String traceId) {
        // With several servers signed in, only the active one receives pushes.
        if (!isPushAllowedForServer(serverUrl)) {
            return null;
        }

        Integer rec = getServerRecommendedLimit(serverUrl);
        // Server recommendation can shrink the batch but never raise it above CHANGES_PUSH_LIMIT.
        int eff = (rec != null) ? Math.min(CHANGES_PUSH_LIMIT, clampLimit(rec)) : CHANGES_PUSH_LIMIT;
        Set<UUID> pushQuarantinedEntities = loadPushQuarantinedEntityIds(serverUrl);
        // With quarantined entities, five times the batch, at most 1000, is read so that skipping
        // them still leaves a full batch; 200 becomes 1000.
        int fetchLimit = pushQuarantinedEntities.isEmpty() ? eff : Math.min(1000, eff * 5);
        List<ChangeLogEntry> unsynced = changeLogService.getUnsyncedChanges(deviceUUID, fetchLimit);
        if (unsynced.isEmpty()) {
            loggingService.logInfo("No local unsynced changes to push.");
            return null;
        }

        if (pushQuarantinedEntities.isEmpty()) {
            // No quarantined entities left, so a stale SYNC_PUSH_QUARANTINED warning is cleared.
            clearPushWarningIfCode(userUUID, serverUrl, "SYNC_PUSH_QUARANTINED");
        } else {
            List<ChangeLogEntry> quarantinedNow = unsynced.stream()
                    .filter(c -> c.getEntityId() != null && pushQuarantinedEntities.contains(c.getEntityId()))
                    .toList();
            if (!quarantinedNow.isEmpty()) {
                // Changes for quarantined entities stay unsynced and are left out of this batch.
                unsynced = excludeChanges(unsynced, quarantinedNow);
                loggingService.logInfo("Skipped push for quarantined entities. changes=" + quarantinedNow.size() + " entities=" + pushQuarantinedEntities.size());
            }
            if (unsynced.size() > eff) {
                // Trimmed back to the batch size after the over-fetch.
                unsynced = new ArrayList<>(unsynced.subList(0, eff));
            }
            if (unsynced.isEmpty()) {
                return null;
            }
        }

        // Attachment UPDATE entries are never sent as metadata; they become content upload jobs.
        List<ChangeLogEntry> attachmentContentUpdates = extractAttachmentContentUpdatesForUpload(unsynced);
        List<ChangeLogEntry> changesForPush = excludeChanges(unsynced, attachmentContentUpdates);
        // Mirror-only entries are marked synced here and never sent.
        List<ChangeLogEntry> localMirrorOnlyChanges = extractLocalMirrorOnlyChanges(changesForPush);
        if (!localMirrorOnlyChanges.isEmpty()) {
            changeLogService.markChangesAsSynced(localMirrorOnlyChanges);
            loggingService.logInfo("Marked desktop local mirror-only changes as synced. count=" + localMirrorOnlyChanges.size());
            changesForPush = excludeChanges(changesForPush, localMirrorOnlyChanges);
        }
        // Attachment creates whose local bytes cannot be read are held back; they stay unsynced
        // and are looked at again on the next push.
        List<ChangeLogEntry> attachmentCreatesWithoutContent = attachmentUploadService.findAttachmentCreatesWithoutReadableContent(changesForPush);
        if (!attachmentCreatesWithoutContent.isEmpty()) {
            changesForPush = excludeChanges(changesForPush, attachmentCreatesWithoutContent);
            loggingService.logInfo("Skipped attachment metadata push because local bytes are unavailable. count="
                    + attachmentCreatesWithoutContent.size());
        }

        // Nothing left to send: content uploads are still queued, entries the uploader accepted
        // are marked synced, and 0 makes the caller fetch a fresh cursor.
        if (changesForPush.isEmpty()) {
            List<ChangeLogEntry> queued = attachmentUploadService.enqueueLocalAttachmentContentUploads(serverUrl, attachmentContentUpdates);
            if (!queued.isEmpty()) {
                changeLogService.markChangesAsSynced(queued);
                loggingService.logInfo("Queued attachment content uploads without metadata push. count=" + queued.size());
            }
            return 0L;
        }

        // Entries are sent in the order they came from getUnsyncedChanges.
        List<ChangeLogEntryDTO> payload = buildChangeLogDTOs(changesForPush);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        applyTraceIdHeader(headers, traceId);
        HttpEntity<List<ChangeLogEntryDTO>> request = new HttpEntity<>(payload, headers);

        // Optional tightening: if we have a local last_seq, include it as cursorSeq
        Long lastSeq = getLocalLastSyncSeq(userUUID, serverUrl);

        // lastKnownTs falls back to 0 when no timestamp is stored.
        UriComponentsBuilder b = UriComponentsBuilder
                .fromUriString(serverUrl + "/v1/sync/push")
                .queryParam("userId", userUUID)
                .queryParam("deviceId", deviceUUID)
                .queryParam("lastKnownTs", (lastSyncTs != null ? lastSyncTs : 0L))
                .queryParam("limit", eff);

        // cursorSeq is sent only when a last seq is stored.
        if (lastSeq != null) {
            b.queryParam("cursorSeq", lastSeq);
        }

        String url = b.toUriString();
        try {
            ResponseEntity<ChangeLogEntryDTO[]> resp = restTemplate.exchange(
                    url, HttpMethod.POST, request, ChangeLogEntryDTO[].class
            );

            // Entries of a failed push stay unsynced, so the same batch is tried again next time.
            if (!resp.getStatusCode().is2xxSuccessful()) {
                loggingService.logInfo("Failed to push local changes: " + resp.getStatusCode());
                return 0L;
            }

            // ---- PARSE ACK: highest SEQ ----
            Long maxAckSeq = null;
            // Takes the highest seq in the acknowledgement; null entries and entries without seq
            // are ignored.
            ChangeLogEntryDTO[] ack = resp.getBody();
            if (ack != null) {
                for (ChangeLogEntryDTO dto : ack) {
                    if (dto == null) continue;
                    if (dto.getSeq() != null) {
                        maxAckSeq = (maxAckSeq == null)
                                ? dto.getSeq()
                                : Math.max(maxAckSeq, dto.getSeq());
                    }
                }
            }

            // Success => mark ALL pushed entries as synced
            changeLogService.markChangesAsSynced(changesForPush);
            // A successful push lifts an earlier SYNC_PUSH_REJECTED warning.
            clearPushRejectedWarning(userUUID, serverUrl);
            try {
                // Uploader follow-up errors are logged only; the push result stands.
                attachmentUploadService.onPushedChanges(serverUrl, changesForPush);
            } catch (Exception enq) {
                loggingService.logException(enq);
            }
            try {
                // Content uploads are queued only after the metadata push succeeded; only entries
                // the uploader returns are marked synced.
                List<ChangeLogEntry> queued = attachmentUploadService.enqueueLocalAttachmentContentUploads(serverUrl, attachmentContentUpdates);
                if (!queued.isEmpty()) {
                    changeLogService.markChangesAsSynced(queued);
                    loggingService.logInfo("Queued attachment content uploads after metadata push. count=" + queued.size());
                }
            } catch (Exception enq) {
                loggingService.logException(enq);
            }

            loggingService.logInfo("Local changes pushed OK. batch="
                    + changesForPush.size()
                    + (maxAckSeq != null ? " maxAckSeq=" + maxAckSeq : ""));

            // 0 rather than null tells the caller something was pushed but no positive seq came
            // back, which triggers the fresh-cursor lookup.
            return (maxAckSeq != null && maxAckSeq > 0L) ? maxAckSeq : 0L;

        } catch (HttpClientErrorException e) {
            // HTTP 429 becomes a RATE_LIMITED retry using Retry-After in seconds, or 0 when the
            // header is absent or unreadable.
            if (e.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                long retryMs = retryAfterToMs(e.getResponseHeaders());
                throw new RetryableSyncException(
                        "RATE_LIMITED",
                        retryMs,
                        "HTTP 429 on push",
                        e
                );
            }

            // HTTP 409 clears last seq and baseline, marks the phase REBOOTSTRAP_REQUIRED, starts
            // bootstrap, then asks for a retry after 500 ms; each step is best-effort.
            if (e.getStatusCode() == HttpStatus.CONFLICT) {
                // REBOOTSTRAP_REQUIRED
                try {
                    LocalSyncState st = findLocalSyncState(userUUID, serverUrl, "pushConflictRebootstrap").orElseGet(LocalSyncState::new);
                    st.setUserId(userUUID);
                    st.setServerUrl(serverUrl);
                    st.setLastSyncPhase("REBOOTSTRAP_REQUIRED");
                    st.setLastSeq(null);
                    st.setBootstrapBaselineSeq(null);
                    st.setLastUpdateDate(new Date());
                    saveLocalSyncState(st, "pushConflictRebootstrap");
                } catch (Exception ignore) {
                    // best-effort
                }
                try {
                    // Clears the same fields again in case the save above failed.
                    resetLastSeq(userUUID, serverUrl);
                } catch (Exception ignore) {
                    // best-effort
                }
                try {
                    // Bootstrap is resolved lazily and skipped when no bean is available.
                    DesktopSyncBootstrapService boot = bootstrapProvider.getIfAvailable();
                    if (boot != null) {
                        boot.startAfterLogin(serverUrl);
                    }
                } catch (Exception ignore) {
                    // best-effort
                }
                // Convert CONFLICT -> Retryable
                throw new RetryableSyncException(
                        "REBOOTSTRAP_REQUIRED",
                        500L,
                        "HTTP 409 on push (rebootstrap required)",
                        e
                );
            }

            loggingService.logException(e);
            loggingService.logInfo("Error pushing local changes");

            // For 5xx, treat as transient and retry later
            if (e.getStatusCode().is5xxServerError()) {
                throw new RetryableSyncException(
                        "REMOTE_PUSH_FAILED",
                        0L,
                        "HTTP " + e.getStatusCode().value() + " on push",
                        e
                );
            }

            // Other client errors except 401 either isolate and quarantine the failing entity or
            // raise a sticky SYNC_PUSH_REJECTED warning; a 401 only returns 0.
            if (e.getStatusCode().value() != 401) {
                boolean isolated = false;
                if (desktopPushPoisonEnabled) {
                    isolated = tryIsolateAndQuarantinePush(
                            serverUrl,
                            token,
                            userUUID,
                            deviceUUID,
                            lastSyncTs,
                            traceId,
                            changesForPush,
                            e
                    );
                }
                // The warning is raised only when isolation did not quarantine anything.
                if (!isolated) {
                    markPushRejectedWarning(userUUID, serverUrl, e.getStatusCode().value(), changesForPush.size());
                }
            }

            // Non-429, non-409 => don't explode; let caller keep going
            return 0L;

        } catch (HttpServerErrorException e) {
            loggingService.logException(e);
            loggingService.logInfo("Remote server error while pushing local changes");

            // After a server error, CREATE entries that already exist on the server are marked
            // synced and a quick retry (100 ms) follows, so they are not sent twice.
            int recovered = markAlreadyAppliedRemoteCreates(serverUrl, token, changesForPush);
            if (recovered > 0) {
                loggingService.logInfo("Recovered already-applied remote creates after failed push. count=" + recovered);
                throw new RetryableSyncException(
                        "REMOTE_PUSH_PARTIAL_APPLIED",
                        100L,
                        "HTTP " + e.getStatusCode().value() + " on push; recovered=" + recovered,
                        e
                );
            }

            throw new RetryableSyncException(
                    "REMOTE_PUSH_FAILED",
                    0L,
                    "HTTP " + e.getStatusCode().value() + " on push",
                    e
            );

        } catch (ResourceAccessException e) {
            // A network failure marks the server unreachable and asks for a retry with no hint.
            try {
                setNetworkAvailable(serverUrl, false);
            } catch (Exception ignore) {
                // best-effort
            }
            throw new RetryableSyncException(
                    "NETWORK",
                    0L,
                    "Network timeout on push",
                    e
            );

        } catch (Exception e) {
            // Any other failure is logged and reported as 0, so the pull in the same iteration
            // still runs.
            loggingService.logException(e);
            loggingService.logInfo("Error pushing local changes");
            return 0L;
        }
    }

    /**
     * Reads Retry-After as whole seconds; "3" becomes 3000 ms, while a date form, garbage or no
     * header gives 0.
     */
    private long retryAfterToMs(HttpHeaders headers) {
        try {
            if (headers == null) return 0L;
            String ra = headers.getFirst("Retry-After");
            if (ra == null) return 0L;
            long seconds = Long.parseLong(ra.trim());
            return Math.max(0L, seconds * 1000L);
        } catch (Exception ignore) {
            return 0L;
        }
    }

    /**
     * Picks attachment entries whose operation is UPDATE, ignoring case.
     */
    private List<ChangeLogEntry> extractAttachmentContentUpdatesForUpload(List<ChangeLogEntry> changes) {
        List<ChangeLogEntry> out = new ArrayList<>();
        if (changes == null || changes.isEmpty()) return out;
        for (ChangeLogEntry c : changes) {
            if (c == null) continue;
            if (!"ATTACHMENT".equalsIgnoreCase(c.getEntityType())) continue;
            if (!"UPDATE".equalsIgnoreCase(c.getOperation())) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * Removes entries by change id; entries without an id are never removed, and the source list
     * itself comes back when there is nothing to remove.
     */
    private List<ChangeLogEntry> excludeChanges(List<ChangeLogEntry> source, List<ChangeLogEntry> excluded) {
        if (source == null || source.isEmpty()) return List.of();
        if (excluded == null || excluded.isEmpty()) return source;

        Set<UUID> excludedIds = new HashSet<>();
        for (ChangeLogEntry c : excluded) {
            if (c != null && c.getId() != null) excludedIds.add(c.getId());
        }
        if (excludedIds.isEmpty()) return source;

        List<ChangeLogEntry> out = new ArrayList<>(source.size());
        for (ChangeLogEntry c : source) {
            if (c != null && c.getId() != null && excludedIds.contains(c.getId())) {
                continue;
            }
            out.add(c);
        }
        return out;
    }

    /**
     * Selects USER entries and role or permission entries on items with no parent type; both kinds
     * are marked synced without pushing.
     */
    private List<ChangeLogEntry> extractLocalMirrorOnlyChanges(List<ChangeLogEntry> changes) {
        if (changes == null || changes.isEmpty()) return List.of();

        List<ChangeLogEntry> out = new ArrayList<>();
        for (ChangeLogEntry c : changes) {
            if (c == null) continue;
            String entityType = c.getEntityType();
            if (entityType == null) continue;
            if (LOCAL_MIRROR_ONLY_ENTITY_TYPES.contains(entityType.trim().toUpperCase(Locale.ROOT))) {
                out.add(c);
                continue;
            }
            if (isLocalMirrorOnlyAclChange(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * The ACL payload must name a workspaceItemId (camel or snake case) whose parent type is null
     * or NONE; unreadable payloads or ids count as not mirror-only.
     */
    private boolean isLocalMirrorOnlyAclChange(ChangeLogEntry change) {
        if (change == null || change.getEntityType() == null || change.getData() == null) return false;
        String entityType = change.getEntityType().trim().toUpperCase(Locale.ROOT);
        if (!"ROLE".equals(entityType) && !"PERMISSION".equals(entityType)) {
            return false;
        }
        try {
            Map<String, Object> payload = objectMapper.readValue(change.getData(), new TypeReference<Map<String, Object>>() {});
            if (payload == null) return false;
            Object rawWorkspaceItemId = payload.get("workspaceItemId");
            if (rawWorkspaceItemId == null) {
                rawWorkspaceItemId = payload.get("workspace_item_id");
            }
            if (rawWorkspaceItemId == null) {
                return false;
            }
            UUID workspaceItemId = UUID.fromString(String.valueOf(rawWorkspaceItemId));
            ParentType parentType = entityManager.detectParentType(workspaceItemId);
            return parentType == null || parentType == ParentType.NONE;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Only CREATE entries with a known lookup path are checked, one GET each; those that exist
     * remotely are marked synced and counted.
     */
    private int markAlreadyAppliedRemoteCreates(String serverUrl, String token, List<ChangeLogEntry> changes) {
        if (changes == null || changes.isEmpty()) return 0;
        List<ChangeLogEntry> applied = new ArrayList<>();
        Set<UUID> appliedEntityIds = new HashSet<>();
        for (ChangeLogEntry change : changes) {
            if (change == null || change.getEntityId() == null || change.getOperation() == null) continue;
            if (!"CREATE".equalsIgnoreCase(change.getOperation())) continue;
            if (remoteEntityExists(serverUrl, token, change.getEntityType(), change.getEntityId())) {
                applied.add(change);
                appliedEntityIds.add(change.getEntityId());
            }
        }
        if (applied.isEmpty()) return 0;
        changeLogService.markChangesAsSynced(applied);
        return applied.size();
    }

    private UUID readAclWorkspaceItemId(ChangeLogEntry change) {
        if (change == null || change.getEntityType() == null || change.getData() == null) return null;
        String entityType = change.getEntityType().trim().toUpperCase(Locale.ROOT);
        if (!"ROLE".equals(entityType) && !"PERMISSION".equals(entityType)) {
            return null;
        }
        try {
            Map<String, Object> payload = objectMapper.readValue(change.getData(), new TypeReference<Map<String, Object>>() {});
            if (payload == null) return null;
            Object rawWorkspaceItemId = payload.get("workspaceItemId");
            if (rawWorkspaceItemId == null) {
                rawWorkspaceItemId = payload.get("workspace_item_id");
            }
            return rawWorkspaceItemId == null ? null : UUID.fromString(String.valueOf(rawWorkspaceItemId));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * A 2xx response means the entity exists; any error, including 404, counts as absent.
     */
    private boolean remoteEntityExists(String serverUrl, String token, String entityType, UUID entityId) {
        String path = remoteEntityLookupPath(entityType, entityId);
        if (path == null) return false;
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            ResponseEntity<String> response = restTemplate.exchange(
                    serverUrl + path,
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    String.class
            );
            return response.getStatusCode().is2xxSuccessful();
        } catch (HttpClientErrorException ignore) {
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Entity types are compared trimmed and upper-case; types without a mapping return null and
     * are never recovered.
     */
    private String remoteEntityLookupPath(String entityType, UUID entityId) {
        if (entityType == null || entityId == null) return null;
        return switch (entityType.trim().toUpperCase(Locale.ROOT)) {
            case "PROJECT" -> "/v1/project/" + entityId;
            case "SPRINT" -> "/v1/project/sprint/" + entityId;
            case "PROJECTTASK" -> "/v1/project/task/" + entityId;
            case "FORM" -> "/v1/forms/" + entityId;
            case "FLOW" -> "/v1/flows/" + entityId;
            case "FOLDER" -> "/v1/folders/" + entityId;
            case "PAGE" -> "/v1/pages/" + entityId;
            default -> null;
        };
    }
    /**
     * Entities (for the desktop) come from the local ChangeLogEntry table, not from the domain repositories.
     */
    private List<ChangeLogEntryDTO> buildChangeLogDTOs(List<ChangeLogEntry> changes) {
        List<ChangeLogEntryDTO> dtoList = new ArrayList<>();

        for (ChangeLogEntry entry : changes) {
            ChangeLogEntryDTO dto = new ChangeLogEntryDTO();
            dto.setEntityId(entry.getEntityId());
            dto.setEntityType(entry.getEntityType());
            dto.setOperation(entry.getOperation());
            // A missing timestamp is sent as 0.
            dto.setTimestamp(entry.getTimestamp() != null ? entry.getTimestamp() : 0L);
            dto.setVersion(entry.getVersion());
            dto.setData(entry.getData());
            dto.setUserId(entry.getUserId());
            dto.setDeviceId(entry.getDeviceId());
            dto.setSeq(entry.getSeq());
            // The local change id becomes clientOpId when present; otherwise a random one is
            // generated per call.
            dto.setClientOpId(entry.getId() != null ? entry.getId().toString() : UUID.randomUUID().toString());
            dtoList.add(dto);
        }

        return dtoList;
    }
    /**
     * Fetches the remote cursor without a trace id.
     */
    public Optional<SyncCursorDTO> fetchRemoteCursor(String serverUrl) {
    	// Same as the traced form, with no trace header.
    	return fetchRemoteCursor(serverUrl, null);
    }

    /**
     * Uses the stored token and user id, not the caller's, and stores the server's limit and retry
     * hints from a successful reply.
     */
    public java.util.Optional<SyncCursorDTO> fetchRemoteCursor(String serverUrl, String traceId) {
        try {
            Optional<AuthData> authOpt = authDataService.getAuthData(serverUrl);
            if (authOpt.isEmpty()) return Optional.empty();
            AuthData auth = authOpt.get();
            // Empty means no usable sign-in, so callers must treat an empty result as no guidance.
            if (!auth.isAuthenticated() || auth.getToken() == null || auth.getUserId() == null) {
                return Optional.empty();
            }
            String token = auth.getToken();
            UUID deviceUUID = getOrCreateDeviceIdSafe();
            if (deviceUUID == null) return Optional.empty();

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            applyTraceIdHeader(headers, traceId);

            String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "sync", "cursor")
                    .queryParam("userId", auth.getUserId())
                    .queryParam("deviceId", deviceUUID)
                    .toUriString();
            ResponseEntity<SyncCursorDTO> resp = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), SyncCursorDTO.class);
            // A non-2xx status or empty body yields empty rather than an error.
            if (!resp.getStatusCode().is2xxSuccessful() || resp.getBody() == null) return Optional.empty();
            SyncCursorDTO body = resp.getBody();
            if (body.getRecommendedLimit() != null) {
                setServerRecommendedLimit(serverUrl, body.getRecommendedLimit());
            }
            if (body.getRetryAfterMs() != null) {
                setServerRetryAfterMs(serverUrl, body.getRetryAfterMs());
            }
            return Optional.of(body);
        } catch (HttpClientErrorException e) {
            // HTTP 429 is turned into a synthetic cursor with shouldSync false, so
            // syncUntilCaughtUp pauses instead of failing.
            if (e.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                long retryMs = retryAfterToMs(e.getResponseHeaders());
                setServerRetryAfterMs(serverUrl, retryMs);
                SyncCursorDTO out = new SyncCursorDTO();
                out.setShouldSync(false);
                out.setRetryAfterMs(retryMs);
                try {
                    String bodyStr = e.getResponseBodyAsString();
                    if (bodyStr != null && !bodyStr.isBlank()) {
                        // The error body supplies directive, message, block deadline and retry
                        // delay; an unreadable or blank body gives a plain RATE_LIMITED directive.
                        var err = objectMapper.readValue(bodyStr, com.eldanix.dto.sync.SyncErrorResponseDTO.class);
                        out.setDirective(mapErrorCodeToDirective(err.getCode()));
                        out.setDirectiveMessage(err.getMessage());
                        if (err.getBlockUntilTs() != null) out.setBlockUntilTs(err.getBlockUntilTs());
                        // A retry delay in the body overrides the one taken from the Retry-After
                        // header.
                        if (err.getRetryAfterMs() != null) out.setRetryAfterMs(err.getRetryAfterMs());
                    } else {
                        out.setDirective(com.eldanix.dto.sync.SyncDirective.RATE_LIMITED);
                        out.setDirectiveMessage("Rate limited");
                    }
                } catch (Exception ignore) {
                    out.setDirective(com.eldanix.dto.sync.SyncDirective.RATE_LIMITED);
                    out.setDirectiveMessage("Rate limited");
                }
                return Optional.of(out);
            }
            // HTTP 401 or 403 disables this server's auth until the next login, and the cursor
            // comes back empty.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED || e.getStatusCode() == HttpStatus.FORBIDDEN) {
                authDataService.markServerAuthFailed(serverUrl, "sync_cursor_" + e.getStatusCode().value());
                loggingService.logInfo("[sync] cursor fetch auth failed for " + serverUrl + " status=" + e.getStatusCode().value() + "; server auth disabled until login");
                return Optional.empty();
            }
            loggingService.logException(e);
            return Optional.empty();
        } catch (org.springframework.web.client.ResourceAccessException e) {
            // Network failures mark the server unreachable and return empty.
            try { setNetworkAvailable(serverUrl, false); } catch (Exception ignore) {}
            loggingService.logInfo("[sync] cursor fetch failed (network) for " + serverUrl + ": " + e.getMessage());
            return Optional.empty();
        } catch (Exception e) {
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * Known error codes map to their directive; null and unknown codes map to RATE_LIMITED.
     */
    private com.eldanix.dto.sync.SyncDirective mapErrorCodeToDirective(String code) {
        if (code == null) return com.eldanix.dto.sync.SyncDirective.RATE_LIMITED;
        return switch (code) {
            case "QUARANTINED" -> com.eldanix.dto.sync.SyncDirective.QUARANTINED;
            case "IN_FLIGHT" -> com.eldanix.dto.sync.SyncDirective.IN_FLIGHT;
            case "RATE_LIMITED" -> com.eldanix.dto.sync.SyncDirective.RATE_LIMITED;
            default -> com.eldanix.dto.sync.SyncDirective.RATE_LIMITED;
        };
    }

    /**
     * The pause is at least 1000 ms, longer if the cursor asks, and reaches a future block
     * deadline. Example: retryAfter 500 and a deadline 30000 ms away give 30000 raw, capped to
     * 10000 by default.
     */
    private CursorPauseDecision computePauseFromCursor(SyncCursorDTO cursor) {
        long now = System.currentTimeMillis();
        long retryMsRaw = 1000L;
        long blockUntilTs = 0L;
        if (cursor != null) {
            if (cursor.getRetryAfterMs() != null && cursor.getRetryAfterMs() > 0L) {
                retryMsRaw = Math.max(retryMsRaw, cursor.getRetryAfterMs());
            }
            if (cursor.getBlockUntilTs() != null && cursor.getBlockUntilTs() > now) {
                blockUntilTs = cursor.getBlockUntilTs();
                retryMsRaw = Math.max(retryMsRaw, cursor.getBlockUntilTs() - now);
            }
        }
        long cappedPauseMs = Math.min(retryMsRaw, Math.max(250L, desktopCursorMaxPauseMs));
        if (cappedPauseMs < retryMsRaw) {
            emitDesktopDiag("[SYNC-DIAG-DESKTOP] cursor-pause-clamped requestedMs=" + retryMsRaw + " cappedMs=" + cappedPauseMs);
        }
        // The capped pause is also floored at 250 ms.
        return new CursorPauseDecision(retryMsRaw, Math.max(250L, cappedPauseMs), blockUntilTs);
    }

    /**
     * Example: 20 becomes 50, 800 becomes 500, and 200 stays 200.
     */
    private int clampLimit(int v) {
        if (v < 50) return 50;
        if (v > 500) return 500;
        return v;
    }

    /**
     * Pulls one page of the change log, applies it in order and advances the stored cursor.
     * Returns the number of applied entries, or at least the page limit when the page is not the
     * last one, so the caller goes on. Poisoned entries are not counted but
     * still move the cursor past them.
     */
    private int fetchAndApplyServerChanges(String serverUrl, String token, UUID userUUID, UUID deviceUUID, Long lastKnownTs, Long preCursorNowSeq, String traceId) {
        long sinceTs = lastKnownTs != null ? lastKnownTs : 0L;
        Long watermarkNowSeq = preCursorNowSeq;
        Long baselineSeq = getBootstrapBaselineSeq(userUUID, serverUrl);
        Long lastSeq = getLocalLastSyncSeq(userUUID, serverUrl);
        // A stored bootstrap baseline overrides last seq as the cursor until
        // updateLocalLastSyncSeq clears it.
        Long effectiveCursorSeq = baselineSeq != null ? baselineSeq : lastSeq;
        boolean baselineUsed = baselineSeq != null;
        Integer rec = getServerRecommendedLimit(serverUrl);
        int limit = rec != null ? clampLimit(rec) : CHANGES_PULL_LIMIT;
        var builder = UriComponentsBuilder.fromUriString(serverUrl + "/v1/sync/changes")
                .queryParam("userId", userUUID)
                .queryParam("deviceId", deviceUUID)
                .queryParam("limit", limit);
        // A seq cursor is preferred; the timestamp is sent only when no seq is known.
        if (effectiveCursorSeq != null) {
            builder.queryParam("cursorSeq", effectiveCursorSeq);
        } else {
            builder.queryParam("lastKnownTs", sinceTs);
        }
        HttpEntity<Void> request = buildVoidRequestEntity(token, traceId);
        try {
            ResponseEntity<ChangeLogEntryDTO[]> resp = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, request, ChangeLogEntryDTO[].class);
            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
                ChangeLogEntryDTO[] serverChanges = resp.getBody();
                // The seq (or timestamp) the server's scan reached when it stopped short of its
                // log's end: the page is not the last one, and the cursor moves on to it.
                String scanSeqHeader = resp.getHeaders().getFirst(com.eldanix.controller.SyncController.SCAN_SEQ_HEADER);
                // Either header present means the server stopped scanning before the end of its
                // log.
                String scanTsHeader = resp.getHeaders().getFirst(com.eldanix.controller.SyncController.SCAN_TS_HEADER);
                Long scanSeq = scanSeqHeader == null ? null : Long.valueOf(scanSeqHeader);
                Long scanTs = scanTsHeader == null ? null : Long.valueOf(scanTsHeader);
                // The page ends early whenever a scan header is present, whatever its length.
                boolean scanStopped = scanSeq != null || scanTs != null;
                // Dumps the fetched page, in the order it was received, before sorting.
                if (logFeedEntries) {
                    StringBuilder sb = new StringBuilder("[desktop-sync] лента: записей=")
                            .append(serverChanges.length)
                            .append(" курсор=").append(effectiveCursorSeq);
                    for (ChangeLogEntryDTO c : serverChanges) {
                        sb.append("\n  ")
                                .append(c.getSeq())
                                .append(' ')
                                .append(c.getEntityType())
                                .append(' ')
                                .append(c.getOperation())
                                .append(" id=")
                                .append(c.getEntityId())
                                .append(" устройство=")
                                .append(c.getDeviceId());
                    }
                    loggingService.logInfo(sb.toString());
                }
                // An empty page with a scan stop still advances the cursor to the scan point and
                // returns the limit, so the caller fetches again.
                if (serverChanges.length == 0 && scanStopped) {
                    if (scanSeq != null) updateLocalLastSyncSeq(userUUID, serverUrl, scanSeq);
                    if (scanTs != null) updateLocalLastSyncTimestamp(serverUrl, userUUID, scanTs);
                    return limit;
                }
                // An empty page with no scan stop means caught up.
                if (serverChanges.length == 0) {
                    loggingService.logInfo("No new server changes.");
                    // Caught up, so the watermark from the cursor or push becomes the stored seq.
                    if (watermarkNowSeq != null && watermarkNowSeq > 0) {
                        updateLocalLastSyncSeq(userUUID, serverUrl, watermarkNowSeq);
                        return 0;
                    }
                    // Storing the baseline as last seq clears the baseline in
                    // updateLocalLastSyncSeq, since last seq now equals it.
                    if (baselineUsed && effectiveCursorSeq != null) {
                        updateLocalLastSyncSeq(userUUID, serverUrl, effectiveCursorSeq);
                    }
                    return 0;
                }
                // Last page: fewer entries than the limit and no scan stop.
                boolean lastPage = serverChanges.length < limit && !scanStopped;
                boolean allHaveSeq = true;
                // Applying in order matters; entries are sorted by seq when all have one,
                // otherwise by timestamp and then entity id text.
                for (ChangeLogEntryDTO c : serverChanges) {
                    if (c.getSeq() == null) {
                        allHaveSeq = false;
                        break;
                    }
                }
                if (allHaveSeq) {
                    Arrays.sort(serverChanges, Comparator.comparingLong(ChangeLogEntryDTO::getSeq));
                } else {
                    Arrays.sort(serverChanges, Comparator.comparingLong(ChangeLogEntryDTO::getTimestamp)
                            .thenComparing(c -> c.getEntityId() != null ? c.getEntityId().toString() : ""));
                }
                // The timestamp cursor starts at the scan timestamp when it is later than the one
                // sent.
                long maxTs = scanTs != null ? Math.max(sinceTs, scanTs) : sinceTs;
                Long maxSeq = null;
                int appliedCount = 0;
                int yieldedCount = 0;
                long yieldedSleepTotalMs = 0L;
                long yieldedSleepMaxMs = 0L;
                int poisonedCount = 0;
                // Collected while applying, so each touched item's ACL cache is invalidated once
                // after the page.
                java.util.Set<UUID> aclTouchedItemIds = new java.util.HashSet<>();
                for (ChangeLogEntryDTO change : serverChanges) {
                    if (change == null) continue;
                    // Collect workspace items whose role/permission data changed, for ACL cache invalidation.
                    try {
                        if (change.getEntityType() != null) {
                            String t = change.getEntityType().toUpperCase(java.util.Locale.ROOT);
                            // Only role or permission entries with a payload are parsed; parse
                            // failures are ignored.
                            if (("ROLE".equals(t) || "PERMISSION".equals(t)) && change.getData() != null && !change.getData().isBlank()) {
                                @SuppressWarnings("unchecked")
                                Map<?, ?> m = objectMapper.readValue(change.getData(), Map.class);
                                Object wsItemIdObj = null;
                                if (m != null) {
                                    wsItemIdObj = m.get("workspaceItemId");
                                    if (wsItemIdObj == null) wsItemIdObj = m.get("workspace_item_id");
                                }
                                if (wsItemIdObj != null) {
                                    try {
                                        aclTouchedItemIds.add(UUID.fromString(String.valueOf(wsItemIdObj)));
                                    } catch (Exception parseIgnore) {
                                    }
                                }
                            }
                        }
                    } catch (Exception ignoreAclParse) {
                    }
                    // A still-quarantined change is skipped, but its seq and timestamp still move
                    // the cursor past it.
                    if (isPoisonedRemoteChange(serverUrl, change)) {
                        poisonedCount++;
                        maxTs = Math.max(maxTs, change.getTimestamp());
                        if (change.getSeq() != null) {
                            maxSeq = (maxSeq == null) ? change.getSeq() : Math.max(maxSeq, change.getSeq());
                        }
                        continue;
                    }
                    try {
                        // Version conflicts are ignored, and the change still counts as applied
                        // for the cursor.
                        remoteChangeApplier.apply(change);
                    } catch (VersionConflictException ignored) {
                        // Version conflicts are skipped without failing the pull.
                    } catch (Exception e) {
                        loggingService.logException(e);
                        loggingService.logInfo("Failed to apply server change: " + change.getOperation() + " " + change.getEntityType() + " " + change.getEntityId());
                        // A deterministic failure is quarantined and skipped; any other failure
                        // aborts the page with APPLY_FAILED, and since the cursor is only written
                        // after the loop, the whole page is fetched again on retry.
                        if (desktopPoisonChangeEnabled && isPoisonQuarantinable(e)) {
                            recordPoisonedRemoteChange(serverUrl, change, e);
                            poisonedCount++;
                            maxTs = Math.max(maxTs, change.getTimestamp());
                            if (change.getSeq() != null) {
                                maxSeq = (maxSeq == null) ? change.getSeq() : Math.max(maxSeq, change.getSeq());
                            }
                            continue;
                        }
                        throw new RetryableSyncException("APPLY_FAILED", 1000L, "Failed to apply server change: " + change.getEntityType() + " " + change.getEntityId(), e);
                    }
                    try {
                        // Notice and attachment follow-ups are logged on failure and never stop
                        // the apply.
                        maybeNotifyRemoteOverwriteConflict(userUUID, change);
                    } catch (Exception notifyIgnore) {
                        loggingService.logException(notifyIgnore);
                    }
                    try {
                        maybeEnqueueAttachmentDownload(serverUrl, change);
                    } catch (Exception attachErr) {
                        loggingService.logException(attachErr);
                    }
                    appliedCount++;
                    maxTs = Math.max(maxTs, change.getTimestamp());
                    if (change.getSeq() != null) {
                        maxSeq = (maxSeq == null) ? change.getSeq() : Math.max(maxSeq, change.getSeq());
                    }
                    // Sleeping every N applied changes lets other work use the CPU during large
                    // pages.
                    if (shouldYieldAfterApply(appliedCount)) {
                        yieldedCount++;
                        long yieldMs = resolveAdaptiveApplyYieldMs(Math.max(1L, desktopApplyYieldMs));
                        yieldedSleepTotalMs += yieldMs;
                        yieldedSleepMaxMs = Math.max(yieldedSleepMaxMs, yieldMs);
                        safeSleep(yieldMs);
                    }
                }
                // The timestamp cursor only moves forward.
                if (maxTs > sinceTs) {
                    updateLocalLastSyncTimestamp(serverUrl, userUUID, maxTs);
                }
                // Seq to store, in order: the page's highest seq, else the baseline; then raised
                // to the watermark on the last page and to the scan seq. Example: max 480, last
                // page, watermark 500 gives 500.
                Long seqToStore = null;
                if (maxSeq != null) {
                    seqToStore = maxSeq;
                } else if (baselineUsed && effectiveCursorSeq != null) {
                    seqToStore = effectiveCursorSeq;
                }
                // The watermark is only used on the last page, when the server reported no further
                // entries below it.
                if (lastPage && watermarkNowSeq != null && watermarkNowSeq > 0) {
                    seqToStore = (seqToStore == null) ? watermarkNowSeq : Math.max(seqToStore, watermarkNowSeq);
                }
                if (scanSeq != null) {
                    seqToStore = (seqToStore == null) ? scanSeq : Math.max(seqToStore, scanSeq);
                }
                if (seqToStore != null) {
                    updateLocalLastSyncSeq(userUUID, serverUrl, seqToStore);
                }
                // Raises the quarantine warning once per page.
                if (poisonedCount > 0) {
                    markPoisonedChangeWarning(userUUID, serverUrl, poisonedCount);
                }
                // ACL invalidation runs after the cursor is saved; each failure is logged and the
                // rest still run.
                if (!aclTouchedItemIds.isEmpty()) {
                    for (UUID itemId : aclTouchedItemIds) {
                        if (itemId == null) continue;
                        try {
                            accessManager.onInheritFlagsChanged(itemId);
                        } catch (Exception ex) {
                            loggingService.logException(ex);
                        }
                    }
                    loggingService.logInfo("ACL invalidation from /changes done. touchedItems=" + aclTouchedItemIds.size());
                }
                loggingService.logInfo("Applied " + appliedCount + " changes. maxTs=" + maxTs + ", maxSeq=" + maxSeq + ", poisoned=" + poisonedCount);
                if (yieldedCount > 0) {
                    long avgYieldMs = Math.max(1L, yieldedSleepTotalMs / yieldedCount);
                    emitDesktopDiag("[SYNC-DIAG-DESKTOP] apply-yield server=" + serverUrl
                            + " applied=" + appliedCount
                            + " yields=" + yieldedCount
                            + " avgYieldMs=" + avgYieldMs
                            + " maxYieldMs=" + yieldedSleepMaxMs
                            + " adaptive=" + desktopApplyAdaptiveEnabled);
                }
                // Example: limit 500 with three quarantined changes applies 497; because the page
                // is not the last, 500 is returned so the caller keeps going.
                return lastPage ? appliedCount : Math.max(appliedCount, limit);
            } else {
                // A non-2xx status without an exception returns 0, which ends the run as caught
                // up.
                loggingService.logInfo("Failed to fetch server changes: " + resp.getStatusCode());
                return 0;
            }
        } catch (HttpClientErrorException e) {
            // HTTP 429 becomes a RATE_LIMITED retry.
            if (e.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                long retryMs = retryAfterToMs(e.getResponseHeaders());
                throw new RetryableSyncException("RATE_LIMITED", retryMs, "HTTP 429 on changes", e);
            }
            // A 409 whose body says REBOOTSTRAP_REQUIRED clears last seq and baseline and asks for
            // a retry after 2000 ms; other client errors propagate unchanged and end the run.
            if (e.getStatusCode() == HttpStatus.CONFLICT && e.getResponseBodyAsString() != null) {
                try {
                    var body = objectMapper.readValue(e.getResponseBodyAsString(), com.eldanix.dto.sync.RebootstrapRequiredDTO.class);
                    if ("REBOOTSTRAP_REQUIRED".equalsIgnoreCase(body.getCode())) {
                        loggingService.logInfo("REBOOTSTRAP_REQUIRED from server. minSeq=" + body.getMinAvailableSeq() + " nowSeq=" + body.getNowSeq() + " -> restarting bootstrap");
                        var st = findLocalSyncState(userUUID, serverUrl, "changesConflictRebootstrap")
                                .orElseGet(LocalSyncState::new);
                        st.setUserId(userUUID);
                        st.setServerUrl(serverUrl);
                        st.setLastSyncPhase("REBOOTSTRAP_REQUIRED");
                        st.setBootstrapBaselineSeq(null);
                        st.setLastSeq(null);
                        st.setLastUpdateDate(new Date());
                        saveLocalSyncState(st, "changesConflictRebootstrap");
                        throw new RetryableSyncException("REBOOTSTRAP_REQUIRED", 2000L, "REBOOTSTRAP_REQUIRED", e);
                    }
                } catch (RetryableSyncException re) {
                    throw re;
                } catch (Exception parseIgnore) {
                }
            }
            throw e;
        } catch (org.springframework.web.client.ResourceAccessException e) {
            // Network failures mark the server unreachable and retry after 2000 ms.
            try { setNetworkAvailable(serverUrl, false); } catch (Exception ignore) {}
            throw new RetryableSyncException("NETWORK", 2000L, "Network error on changes", e);
        }
    }


    /**
     * Bearer token plus trace header for bodiless requests.
     */
    private HttpEntity<Void> buildVoidRequestEntity(String token, String traceId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        applyTraceIdHeader(headers, traceId);
        return new HttpEntity<>(headers);
    }

    /**
     * Every LocalSyncState read goes through here so it is timed and counted.
     */
    private Optional<LocalSyncState> findLocalSyncState(UUID userUUID, String serverUrl, String context) {
        long startedAt = System.currentTimeMillis();
        Optional<LocalSyncState> out = localSyncStateRepository.findByUserIdAndServerUrl(userUUID, serverUrl);
        recordLocalSyncStateDbMetric("find", context, startedAt, out.isPresent() ? 1 : 0);
        return out;
    }

    /**
     * Saves retry on transient database errors, up to SQLITE_MAX_RETRIES.
     */
    private void saveLocalSyncState(LocalSyncState state, String context) {
        long startedAt = System.currentTimeMillis();
        withSqliteRetry(() -> localSyncStateRepository.save(state));
        recordLocalSyncStateDbMetric("save", context, startedAt, 1);
    }

    /**
     * Metrics are always recorded when a registry exists; the slow log also needs
     * desktopDbDiagEnabled and a duration at or above desktopDbSlowMs.
     */
    private void recordLocalSyncStateDbMetric(String operation, String context, long startedAtMs, int rows) {
        long took = Math.max(0L, System.currentTimeMillis() - startedAtMs);
        MeterRegistry registry = meterRegistry();
        if (registry != null) {
            String opTag = normalizeMetricTag(operation, "unknown");
            registry.timer("desktop.sync.db.local_sync_state.duration", "operation", opTag)
                    .record(took, TimeUnit.MILLISECONDS);
            registry.counter("desktop.sync.db.local_sync_state.rows", "operation", opTag)
                    .increment(Math.max(0, rows));
        }
        if (!desktopDbDiagEnabled) {
            return;
        }
        if (took < Math.max(1L, desktopDbSlowMs)) {
            return;
        }
        loggingService.logInfo("[SYNC-DB-DESKTOP] table=local_sync_state op=" + operation
                + " context=" + (context == null ? "-" : context)
                + " durationMs=" + took + " rows=" + Math.max(0, rows));
    }

    /**
     * Reading creates the row with timestamp 0 when none exists, so later updates always find a
     * row.
     */
    private Long getLocalLastSyncTimestamp(String serverUrl, UUID userUUID) {
        Optional<LocalSyncState> opt = findLocalSyncState(userUUID, serverUrl, "getLocalLastSyncTimestamp");
        if (opt.isPresent()) {
            LocalSyncState state = opt.get();
            return state.getLastSyncTimestamp() != null ? state.getLastSyncTimestamp() : 0L;
        } else {
            LocalSyncState s = new LocalSyncState();
            s.setUserId(userUUID);
            s.setServerUrl(serverUrl);
            s.setLastSyncTimestamp(0L);
            s.setLastUpdateDate(new Date());
            saveLocalSyncState(s, "getLocalLastSyncTimestamp:create");
            return 0L;
        }
    }

    /**
     * Monotonic: an older timestamp than the stored one is ignored.
     */
    private void updateLocalLastSyncTimestamp(String serverUrl, UUID userUUID, long newLastSync) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "updateLocalLastSyncTimestamp")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        Long old = state.getLastSyncTimestamp();
        if (old == null || newLastSync > old) {
            state.setLastSyncTimestamp(newLastSync);
        }
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "updateLocalLastSyncTimestamp");
    }

    /**
     * Sets or overwrites the bootstrap baseline seq for this user and server.
     */
    public void setBootstrapBaselineSeq(UUID userUUID, String serverUrl, Long baselineSeq) {
        // A null baseline is ignored; use clearBootstrapBaselineSeq to remove one.
        if (baselineSeq == null) {
            return;
        }
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "setBootstrapBaselineSeq")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        // Avoid a NULL last sync timestamp on rows created here.
        if (state.getLastSyncTimestamp() == null) {
            state.setLastSyncTimestamp(0L);
        }
        state.setBootstrapBaselineSeq(baselineSeq);
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "setBootstrapBaselineSeq");
    }

    /**
     * Clears the bootstrap baseline fence without removing the last known sync position.
     */
    public void clearBootstrapBaselineSeq(UUID userUUID, String serverUrl) {
        // Nothing is written when there is no row or no baseline.
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "clearBootstrapBaselineSeq")
                .orElse(null);
        if (state == null) {
            return;
        }
        if (state.getBootstrapBaselineSeq() == null) {
            return;
        }
        state.setBootstrapBaselineSeq(null);
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "clearBootstrapBaselineSeq");
    }

    /** Returns the bootstrap baseline seq if set. */
    public Long getBootstrapBaselineSeq(UUID userUUID, String serverUrl) {
        // Null when no row or no baseline is stored.
        return findLocalSyncState(userUUID, serverUrl, "getBootstrapBaselineSeq")
                .map(LocalSyncState::getBootstrapBaselineSeq)
                .orElse(null);
    }

    /**
     * Null when no row exists or no seq is stored.
     */
    Long getLocalLastSyncSeq(UUID userUUID, String serverUrl) {
        return findLocalSyncState(userUUID, serverUrl, "getLocalLastSyncSeq")
                .map(LocalSyncState::getLastSeq)
                .orElse(null);
    }

    Optional<LocalSyncState> getLocalSyncState(UUID userUUID, String serverUrl) {
        return findLocalSyncState(userUUID, serverUrl, "getLocalSyncState");
    }

    /**
     * Last seq only moves forward, and the baseline is cleared once last seq reaches it. Example:
     * baseline 1000, stored 950, new 1000 leaves last seq 1000 and no baseline.
     */
    private void updateLocalLastSyncSeq(UUID userUUID, String serverUrl, long newSeq) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "updateLocalLastSyncSeq")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        // Keep the last sync timestamp non-null.
        if (state.getLastSyncTimestamp() == null) {
            state.setLastSyncTimestamp(0L);
        }
        Long old = state.getLastSeq();
        if (old == null || newSeq > old) {
            state.setLastSeq(newSeq);
        }
        // Once we've pulled from at or above the bootstrap baseline, clear it so future pulls use normal incremental sync.
        if (state.getBootstrapBaselineSeq() != null && state.getLastSeq() != null && state.getLastSeq() >= state.getBootstrapBaselineSeq()) {
            state.setBootstrapBaselineSeq(null);
        }
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "updateLocalLastSyncSeq");
    }

    /**
     * Retries only transient database errors, with growing sleeps; every other failure, or the
     * last retry, is rethrown wrapped in RuntimeException.
     */
    private void withSqliteRetry(ThrowingRunnable r) {
        int attempts = 0;
        for (;;) {
            try {
                r.run();
                return;
            } catch (Exception e) {
                if (isSqliteRetriable(e) && attempts++ < SQLITE_MAX_RETRIES) {
                    // An interrupt during backoff restores the flag and rethrows the original
                    // error.
                    try { Thread.sleep(150L * attempts); } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @FunctionalInterface
    private interface ThrowingRunnable { void run() throws Exception; }

    /**
     * True when any message in the cause chain contains one of the retriable fragments, compared
     * in lower case.
     */
    static boolean isSqliteRetriable(Throwable t) {
        while (t != null) {
            String msg = t.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                for (String p : SQLITE_RETRIABLE_PATTERNS) {
                    if (lower.contains(p)) return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * True only for failures that look deterministic, so retrying the same change would fail
     * again. SQLite contention, the request's query budget, network and HTTP exceptions anywhere
     * in the cause chain (4xx included), and timeout, connection or rate-limit messages all return
     * false, which keeps transient outages from quarantining good changes.
     */
    static boolean isPoisonQuarantinable(Throwable t) {
        // A null error is never quarantined.
        if (t == null) {
            return false;
        }
        if (isSqliteRetriable(t)) {
            return false;
        }
        Throwable current = t;
        while (current != null) {
            // Network, query-budget and HTTP exceptions anywhere in the chain count as transient.
            if (current instanceof ResourceAccessException
                    || current instanceof com.eldanix.metrics.db.DbQueryBudgetExceededException
                    || current instanceof HttpClientErrorException
                    || current instanceof HttpServerErrorException) {
                return false;
            }
            String msg = current.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("timeout")
                        || lower.contains("timed out")
                        || lower.contains("connection")
                        || lower.contains("refused")
                        || lower.contains("reset")
                        || lower.contains("too many")
                        || lower.contains("rate limit")
                        || lower.contains("database is locked")
                        || lower.contains("busy")) {
                    return false;
                }
            }
            current = current.getCause();
        }
        // Reached only when no part of the chain looked transient.
        return true;
    }

    /**
     * Maps an entity type to a UI surface. Hyphens become underscores and case is ignored; types
     * written without separators are matched in a second pass. Example: "project-task" and
     * "ProjectTask" both map to "projects", while unknown types map to "workspace".
     */
    static String desktopSurfaceForEntityType(String entityType) {
        if (entityType == null || entityType.isBlank()) {
            return "workspace";
        }
        String type = entityType.trim()
                .replace("-", "_")
                .toUpperCase(Locale.ROOT);
        String compactType = type.replace("_", "");
        return switch (type) {
            case "PAGE", "VERSION_HISTORY", "COMMENT" -> "pages";
            case "PROJECT", "PROJECT_TASK", "TASK", "ITEM_STATUS", "PROJECT_TASK_STATUS",
                 "SPRINT", "SPRINT_STATUS", "TASK_TYPE", "PROJECT_TASK_TYPE", "PRIORITY",
                 "PROJECT_TASK_PRIORITY", "TAG", "PROJECT_TASK_TAG", "CUSTOM_FIELD",
                 "TASK_ATTRIBUTE_VALUE" -> "projects";
            case "FORM", "FORM_FIELD", "FIELD_OPTION", "FORM_RESPONSE", "FORM_DATA" -> "forms";
            case "FLOW", "FLOW_NODE", "FLOW_EDGE" -> "flow";
            case "ATTACHMENT", "FOLDER", "FILE" -> "disk";
            default -> switch (compactType) {
                case "VERSIONHISTORY", "WORKSPACEITEMCOMMENT" -> "pages";
                case "PROJECTTASK", "SPRINTSTATUS", "PROJECTTASKSTATUS", "TASKTYPE",
                     "PROJECTTASKTYPE", "PROJECTTASKPRIORITY", "PROJECTTASKTAG",
                     "CUSTOMFIELD", "TASKATTRIBUTEVALUE" -> "projects";
                case "FORMFIELD", "FIELDOPTION", "FORMRESPONSE", "FORMDATA" -> "forms";
                case "FLOWNODE", "FLOWEDGE" -> "flow";
                default -> "workspace";
            };
        };
    }

    /**
     * True while the change has a quarantine entry younger than the TTL, counted from its last
     * failure.
     */
    private boolean isPoisonedRemoteChange(String serverUrl, ChangeLogEntryDTO change) {
        if (!desktopPoisonChangeEnabled || change == null) {
            return false;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        // The first check for a server loads its stored quarantine rows.
        ensurePoisonedRemoteChangesLoaded(normalizedServer);
        String key = poisonKey(normalizedServer, change);
        PoisonedRemoteChange poisoned = poisonedRemoteChanges.get(key);
        if (poisoned == null) {
            return false;
        }
        long ttlMs = Math.max(60_000L, desktopPoisonChangeTtlMs);
        if (System.currentTimeMillis() - poisoned.lastSeenMs() > ttlMs) {
            // Expired entries are removed from memory, only if unchanged meanwhile, and from the
            // repository.
            poisonedRemoteChanges.remove(poisoned.key(), poisoned);
            deleteDurablePoisonedRemoteChange(poisoned.key());
            return false;
        }
        return true;
    }

    /**
     * Loads each server's quarantine rows once; it also deletes expired rows for every server,
     * then copies the remaining unexpired rows with a key into memory.
     */
    private void ensurePoisonedRemoteChangesLoaded(String serverUrl) {
        if (!desktopPoisonChangeEnabled) {
            return;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        // add() returning false means this server was already loaded.
        if (normalizedServer.isBlank() || !loadedPoisonedChangeServers.add(normalizedServer)) {
            return;
        }
        long now = System.currentTimeMillis();
        long ttlMs = Math.max(60_000L, desktopPoisonChangeTtlMs);
        Instant threshold = Instant.ofEpochMilli(now - ttlMs);
        try {
            withSqliteRetry(() -> {
                poisonedSyncChangeRepository.deleteByLastSeenAtBefore(threshold);
                for (DesktopPoisonedSyncChange row : poisonedSyncChangeRepository.findByServerUrl(normalizedServer)) {
                    Instant lastSeenAt = row.getLastSeenAt();
                    if (lastSeenAt == null || lastSeenAt.isBefore(threshold)) {
                        continue;
                    }
                    String key = row.getPoisonKey();
                    if (key == null || key.isBlank()) {
                        continue;
                    }
                    poisonedRemoteChanges.put(key, new PoisonedRemoteChange(
                            key,
                            safeSurface(row.getSurface()),
                            row.getEntityType(),
                            row.getEntityId(),
                            row.getSeq(),
                            toEpochMillisOrNow(row.getFirstSeenAt(), now),
                            toEpochMillisOrNow(lastSeenAt, now),
                            Math.max(1, row.getFailures()),
                            row.getErrorMessage()));
                }
            });
        } catch (RuntimeException e) {
            // A load failure is logged and does not stop the pull.
            emitDesktopDiag("[SYNC-POISON-DESKTOP] durable quarantine load failed server="
                    + normalizedServer
                    + " error=" + safeThrowableMessage(e));
        }
    }

    /**
     * Prunes the index, then stores or updates the entry, keeping its first-seen time and adding
     * one to its failure count, and saves it to the repository.
     */
    private void recordPoisonedRemoteChange(String serverUrl,
                                             ChangeLogEntryDTO change,
                                             Throwable error) {
        if (change == null) {
            return;
        }
        prunePoisonedRemoteChanges();
        long now = System.currentTimeMillis();
        String normalizedServer = normalizeServerUrl(serverUrl);
        String key = poisonKey(normalizedServer, change);
        String surface = desktopSurfaceForEntityType(change.getEntityType());
        String message = safeThrowableMessage(error);
        poisonedRemoteChanges.compute(key, (k, existing) -> new PoisonedRemoteChange(
                k,
                surface,
                change.getEntityType(),
                change.getEntityId(),
                change.getSeq(),
                existing == null ? now : existing.firstSeenMs(),
                now,
                existing == null ? 1 : existing.failures() + 1,
                message));
        saveDurablePoisonedRemoteChange(normalizedServer, key, surface, change, message, now);
        emitDesktopDiag("[SYNC-POISON-DESKTOP] quarantined server=" + normalizedServer
                + " surface=" + surface
                + " entityType=" + change.getEntityType()
                + " entityId=" + change.getEntityId()
                + " seq=" + change.getSeq()
                + " op=" + change.getOperation()
                + " error=" + message);
    }

    /**
     * Upserts the repository row by poison key and then prunes this server's rows; failures are
     * logged only.
     */
    private void saveDurablePoisonedRemoteChange(String serverUrl,
                                                 String key,
                                                 String surface,
                                                 ChangeLogEntryDTO change,
                                                 String message,
                                                 long nowMs) {
        if (serverUrl == null || serverUrl.isBlank() || key == null || key.isBlank()) {
            return;
        }
        Instant now = Instant.ofEpochMilli(nowMs);
        try {
            withSqliteRetry(() -> {
                DesktopPoisonedSyncChange row = poisonedSyncChangeRepository.findByPoisonKey(key)
                        .orElseGet(DesktopPoisonedSyncChange::new);
                row.setPoisonKey(key);
                row.setServerUrl(serverUrl);
                row.setSurface(surface);
                row.setEntityType(change.getEntityType());
                row.setEntityId(change.getEntityId());
                row.setSeq(change.getSeq());
                row.setOperation(change.getOperation());
                if (row.getFirstSeenAt() == null) {
                    row.setFirstSeenAt(now);
                }
                row.setLastSeenAt(now);
                row.setFailures(Math.max(1, row.getFailures() + 1));
                // Error messages are stored cut to 1024 characters.
                row.setErrorMessage(truncate(message, 1024));
                poisonedSyncChangeRepository.save(row);
                pruneDurablePoisonedRemoteChanges(serverUrl);
            });
        } catch (RuntimeException e) {
            emitDesktopDiag("[SYNC-POISON-DESKTOP] durable quarantine save failed server="
                    + serverUrl
                    + " key=" + key
                    + " error=" + safeThrowableMessage(e));
        }
    }

    /**
     * At the cap, removes enough of the oldest entries to leave room for one more. Example: cap
     * 512 with 512 entries removes 1.
     */
    private void prunePoisonedRemoteChanges() {
        int maxEntries = Math.max(16, desktopPoisonChangeMaxEntries);
        if (poisonedRemoteChanges.size() < maxEntries) {
            return;
        }
        int removeCount = Math.max(1, poisonedRemoteChanges.size() - maxEntries + 1);
        poisonedRemoteChanges.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparingLong(PoisonedRemoteChange::lastSeenMs)))
                .limit(removeCount)
                .forEach(entry -> poisonedRemoteChanges.remove(entry.getKey(), entry.getValue()));
    }

    /**
     * Deletes the stored row for a key, if any; failures are logged only.
     */
    private void deleteDurablePoisonedRemoteChange(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        try {
            withSqliteRetry(() -> poisonedSyncChangeRepository.findByPoisonKey(key)
                    .ifPresent(poisonedSyncChangeRepository::delete));
        } catch (RuntimeException e) {
            emitDesktopDiag("[SYNC-POISON-DESKTOP] durable quarantine delete failed key="
                    + key
                    + " error=" + safeThrowableMessage(e));
        }
    }

    /**
     * Keeps at most the cap of this server's stored rows, dropping the oldest and their in-memory
     * copies.
     */
    private void pruneDurablePoisonedRemoteChanges(String serverUrl) {
        int maxEntries = Math.max(16, desktopPoisonChangeMaxEntries);
        List<DesktopPoisonedSyncChange> rows = poisonedSyncChangeRepository
                .findByServerUrlOrderByLastSeenAtAsc(serverUrl);
        int removeCount = rows.size() - maxEntries;
        if (removeCount <= 0) {
            return;
        }
        for (int i = 0; i < removeCount && i < rows.size(); i++) {
            DesktopPoisonedSyncChange row = rows.get(i);
            String key = row.getPoisonKey();
            if (key != null) {
                poisonedRemoteChanges.remove(key);
            }
            poisonedSyncChangeRepository.delete(row);
        }
    }

    /**
     * A missing instant is treated as now.
     */
    private static long toEpochMillisOrNow(Instant instant, long nowMs) {
        return instant == null ? nowMs : instant.toEpochMilli();
    }

    /**
     * Blank surfaces fall back to "workspace".
     */
    private static String safeSurface(String surface) {
        return surface == null || surface.isBlank() ? "workspace" : surface;
    }

    /**
     * Null stays null; a maxLength of zero or less means no cut.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        if (maxLength <= 0 || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    private String poisonKey(String serverUrl, ChangeLogEntryDTO change) {
        String base = normalizeServerUrl(serverUrl);
        if (change.getSeq() != null) {
            return base + ":seq:" + change.getSeq();
        }
        return base + ":change:" + change.getEntityType() + ":" + change.getEntityId()
                + ":" + change.getOperation() + ":" + change.getVersion() + ":" + change.getTimestamp();
    }

    /**
     * Push local change-log entries only to the server that is currently active in the desktop shell.
     */
    private boolean isPushAllowedForServer(String serverUrl) {
        // One or no signed-in server means every push is allowed.
        try {
            List<AuthData> authenticated = authDataService.getAllAuthData().stream()
                    .filter(a -> a != null && a.isAuthenticated())
                    .filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank())
                    .toList();
            // Single-server mode: push allowed.
            if (authenticated.size() <= 1) {
                return true;
            }

            String active = authDataService.getActiveAuthenticatedAuthData()
                    .map(a -> normalizeServerUrl(a.getServerUrl()))
                    .orElse(null);
            // If we cannot resolve the active server, allow the push.
            if (active == null) {
                return true;
            }
            boolean allowed = active.equals(normalizeServerUrl(serverUrl));
            if (!allowed) {
                loggingService.logInfo("Skipped push for non-active server while multiple servers are authenticated. server="
                        + serverUrl + " active=" + active);
            }
            return allowed;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * OK: the probe batch was accepted; REJECTED: it was refused outright; RETRY: a transient or
     * auth failure that aborts isolation.
     */
    private enum PushProbeResult {
        OK,
        REJECTED,
        RETRY
    }

    /**
     * Notifies once per hour per entity when a remote update or delete from another device lands
     * on an entity that still has unsynced local changes.
     */
    private void maybeNotifyRemoteOverwriteConflict(UUID userUUID, ChangeLogEntryDTO change) {
        if (!desktopConflictNoticeEnabled) {
            return;
        }
        if (userUUID == null || change == null || change.getEntityId() == null) {
            return;
        }
        String op = change.getOperation();
        if (op == null || (!"UPDATE".equalsIgnoreCase(op) && !"DELETE".equalsIgnoreCase(op))) {
            return;
        }
        UUID entityId = change.getEntityId();
        UUID ourDevice = deviceIdResolver.resolve(null);
        // Changes made by this device itself overwrote nothing local.
        if (ourDevice != null && ourDevice.equals(change.getDeviceId())) {
            return;
        }
        // Only notify when local changes for this entity are still waiting to sync.
        if (!changeLogRepository.existsByEntityIdAndSyncedFalseAndLocalOnlyFalse(entityId)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = conflictNoticeAtByEntity.get(entityId);
        // One-hour cooldown per entity.
        if (last != null && (now - last) < 60 * 60 * 1000L) {
            return;
        }
        conflictNoticeAtByEntity.put(entityId, now);
        // The cooldown map is bounded by clearing it completely past 512 entries.
        if (conflictNoticeAtByEntity.size() > 512) {
            conflictNoticeAtByEntity.clear();
        }
        NotificationService notifications = notificationServiceProvider.getIfAvailable();
        if (notifications == null) {
            return;
        }
        String entityName = extractEntityDisplayName(change.getData());
        String label = conflictEntityLabel(change.getEntityType());
        String description = "A newer server version overwrote this " + label
                + (entityName != null ? " \"" + entityName + "\"" : "")
                + " while your local changes were still waiting to sync."
                + " Check version history if something is missing.";
        notifications.addNotification(userUUID,
                conflictCategory(change.getEntityType()),
                "Sync conflict",
                description,
                conflictEntityLink(change.getEntityType(), entityId),
                entityId,
                entityName);
        emitDesktopDiag("[SYNC-CONFLICT] remote overwrite over pending local changes entity="
                + entityId + " type=" + change.getEntityType() + " op=" + op);
    }

    /**
     * Uses "title", then "name", trimmed and cut to 120 characters; missing, blank or unreadable
     * data gives null.
     */
    private String extractEntityDisplayName(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            Map<String, Object> payload = objectMapper.readValue(data, new TypeReference<Map<String, Object>>() {});
            Object title = payload.get("title");
            if (title == null) {
                title = payload.get("name");
            }
            if (title == null) {
                return null;
            }
            String s = String.valueOf(title).trim();
            if (s.isBlank()) {
                return null;
            }
            return s.length() > 120 ? s.substring(0, 120) : s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower-cased entity type to a user-facing noun; unknown types become "item".
     */
    private static String conflictEntityLabel(String entityType) {
        if (entityType == null) {
            return "item";
        }
        return switch (entityType.toLowerCase(Locale.ROOT)) {
            case "page" -> "page";
            case "form" -> "form";
            case "flow" -> "flow";
            case "folder" -> "folder";
            case "projecttask" -> "task";
            case "sprint" -> "sprint";
            case "attachment" -> "file";
            default -> "item";
        };
    }

    /**
     * Notification category from the parent type; 0 for unknown types or failures.
     */
    private static int conflictCategory(String entityType) {
        if (entityType == null) {
            return 0;
        }
        try {
            return switch (entityType.toLowerCase(Locale.ROOT)) {
                case "page" -> ParentType.PAGE.getValue();
                case "form" -> ParentType.FORM.getValue();
                case "flow" -> ParentType.FLOW.getValue();
                case "folder" -> ParentType.FOLDER.getValue();
                case "projecttask", "sprint", "project" -> ParentType.PROJECT.getValue();
                default -> 0;
            };
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * UI link only for pages, forms and folders; null otherwise.
     */
    private static String conflictEntityLink(String entityType, UUID entityId) {
        if (entityType == null || entityId == null) {
            return null;
        }
        return switch (entityType.toLowerCase(Locale.ROOT)) {
            case "page" -> "/pages/" + entityId;
            case "form" -> "/forms/" + entityId;
            case "folder" -> "/folders/" + entityId;
            default -> null;
        };
    }

    /**
     * Find the entry the server rejects (from the server's hint or by bisecting the batch),
     * then quarantine it together with its unsynced dependents.
     */
    private boolean tryIsolateAndQuarantinePush(String serverUrl,
                                               String token,
                                               UUID userUUID,
                                               UUID deviceUUID,
                                               Long lastSyncTs,
                                               String traceId,
                                               List<ChangeLogEntry> rejectedBatch,
                                               HttpClientErrorException error) {
        // Returns true only when at least one entity was quarantined; any error returns false and
        // the caller raises a rejection warning.
        try {
            if (rejectedBatch == null || rejectedBatch.isEmpty()) {
                return false;
            }
            // The id the server names in its error body is tried first; bisection is the fallback.
            ChangeLogEntry poisoned = findPoisonedByServerHint(rejectedBatch, error);
            if (poisoned == null) {
                poisoned = isolatePoisonedPushEntry(serverUrl, token, userUUID, deviceUUID, lastSyncTs, traceId, rejectedBatch);
            }
            if (poisoned == null || poisoned.getEntityId() == null) {
                return false;
            }
            // Quarantine the poisoned entity together with its unsynced dependents.
            Set<UUID> quarantined = quarantinePushEntities(serverUrl, deviceUUID, poisoned,
                    error.getStatusCode().value(), error.getMessage());
            if (quarantined.isEmpty()) {
                return false;
            }
            markPushQuarantinedWarning(userUUID, serverUrl, quarantined.size(), error.getStatusCode().value());
            return true;
        } catch (Exception ex) {
            loggingService.logException(ex);
            return false;
        }
    }

    /** Quarantine the poisoned entity plus all unsynced dependents; returns entity ids marked. */
    private Set<UUID> quarantinePushEntities(String serverUrl, UUID deviceUUID, ChangeLogEntry poisoned,
            int statusCode, String detail) {
        // Quarantines the failing entity and, breadth-first, unsynced changes that point to it as
        // parent, stopping at 64 entities.
        Set<UUID> quarantined = new HashSet<>();
        if (poisoned == null || poisoned.getEntityId() == null) {
            return quarantined;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        List<ChangeLogEntry> allUnsynced;
        try {
            // If unsynced changes cannot be read, only the failing entity itself is quarantined.
            allUnsynced = changeLogService.getUnsyncedChanges(deviceUUID);
        } catch (Exception e) {
            allUnsynced = List.of();
        }
        ArrayDeque<ChangeLogEntry> queue = new ArrayDeque<>();
        queue.add(poisoned);
        while (!queue.isEmpty() && quarantined.size() < 64) {
            ChangeLogEntry entry = queue.poll();
            UUID entityId = entry.getEntityId();
            // An entity already quarantined is skipped, so a cycle of parent references ends.
            if (entityId == null || !quarantined.add(entityId)) {
                continue;
            }
            recordPushPoisonedEntity(normalizedServer, entry, statusCode, detail);
            // Any unsynced change whose data carries "parentId":"<id>" is a dependent to take down too.
            String marker = "\"parentId\":\"" + entityId + "\"";
            for (ChangeLogEntry candidate : allUnsynced) {
                if (candidate.getEntityId() == null || quarantined.contains(candidate.getEntityId())) {
                    continue;
                }
                String data = candidate.getData();
                // Dependents are found by exact text, so the JSON must contain "parentId":"<id>"
                // with no spaces.
                if (data != null && data.contains(marker)) {
                    queue.add(candidate);
                }
            }
        }
        return quarantined;
    }

    /**
     * Writes one push quarantine row keyed "<server>:push-entity:<entityId>" with surface PUSH;
     * failures are logged and the diagnostic line is still written.
     */
    private void recordPushPoisonedEntity(String normalizedServer, ChangeLogEntry entry,
            int statusCode, String detail) {
        Instant now = Instant.now();
        String key = normalizedServer + ":push-entity:" + entry.getEntityId();
        String message = truncate("HTTP " + statusCode + (detail != null && !detail.isBlank() ? " " + detail : ""), 1024);
        try {
            withSqliteRetry(() -> {
                DesktopPoisonedSyncChange row = poisonedSyncChangeRepository.findByPoisonKey(key)
                        .orElseGet(DesktopPoisonedSyncChange::new);
                row.setPoisonKey(key);
                row.setServerUrl(normalizedServer);
                row.setSurface("PUSH");
                row.setEntityType(entry.getEntityType());
                row.setEntityId(entry.getEntityId());
                row.setSeq(entry.getSeq());
                row.setOperation(entry.getOperation());
                if (row.getFirstSeenAt() == null) {
                    row.setFirstSeenAt(now);
                }
                row.setLastSeenAt(now);
                row.setFailures(Math.max(1, row.getFailures() + 1));
                row.setErrorMessage(message);
                poisonedSyncChangeRepository.save(row);
            });
        } catch (RuntimeException e) {
            loggingService.logException(e);
        }
        emitDesktopDiag("[SYNC-POISON-PUSH] quarantined entity=" + entry.getEntityId()
                + " type=" + entry.getEntityType() + " op=" + entry.getOperation()
                + " " + message);
    }

    /**
     * Entities with a push quarantine record seen within the TTL.
     */
    private Set<UUID> loadPushQuarantinedEntityIds(String serverUrl) {
        // With push quarantine off, no entity is ever skipped.
        if (!desktopPushPoisonEnabled) {
            return java.util.Set.of();
        }
        try {
            String normalizedServer = normalizeServerUrl(serverUrl);
            java.time.Instant threshold = java.time.Instant.now()
                    .minusMillis(Math.max(60_000L, desktopPoisonChangeTtlMs));
            java.util.Set<UUID> out = new java.util.HashSet<>();
            for (DesktopPoisonedSyncChange row : poisonedSyncChangeRepository
                    .findByServerUrlAndSurface(normalizedServer, "PUSH")) {
                if (row.getEntityId() == null) {
                    continue;
                }
                java.time.Instant lastSeenAt = row.getLastSeenAt();
                // Rows with no last-seen time are kept; only rows older than the TTL are dropped.
                if (lastSeenAt != null && lastSeenAt.isBefore(threshold)) {
                    continue;
                }
                out.add(row.getEntityId());
            }
            return out;
        } catch (Exception e) {
            return java.util.Set.of();
        }
    }

    /**
     * Finds the batch entry whose entity id the server named after failedEntityId=; null when
     * absent, unparsable or not in this batch.
     */
    private ChangeLogEntry findPoisonedByServerHint(List<ChangeLogEntry> batch,
            HttpClientErrorException error) {
        try {
            String body = error.getResponseBodyAsString();
            if (body == null || body.isBlank()) {
                return null;
            }
            Matcher m = PUSH_FAILED_ENTITY_PATTERN.matcher(body);
            if (!m.find()) {
                return null;
            }
            UUID entityId = UUID.fromString(m.group(1));
            for (ChangeLogEntry c : batch) {
                if (entityId.equals(c.getEntityId())) {
                    return c;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bisects the batch by pushing the first half. Example with 8 entries: if the first 4 are
     * accepted they are marked synced and the search moves to the last 4; if the next 2 are
     * rejected it narrows to them, and so on.
     */
    private ChangeLogEntry isolatePoisonedPushEntry(String serverUrl,
                                                    String token,
                                                    UUID userUUID,
                                                    UUID deviceUUID,
                                                    Long lastSyncTs,
                                                    String traceId,
                                                    List<ChangeLogEntry> rejectedBatch) {
        List<ChangeLogEntry> suspects = new ArrayList<>(rejectedBatch);
        while (suspects.size() > 1) {
            List<ChangeLogEntry> head = new ArrayList<>(suspects.subList(0, suspects.size() / 2));
            List<ChangeLogEntry> tail = new ArrayList<>(suspects.subList(suspects.size() / 2, suspects.size()));

            PushProbeResult result = pushBatchRaw(serverUrl, token, userUUID, deviceUUID, lastSyncTs, traceId, head);
            if (result == PushProbeResult.OK) {
                // Accepted halves are marked synced and handed to the uploader, so isolation also
                // pushes the good entries.
                changeLogService.markChangesAsSynced(head);
                try {
                    attachmentUploadService.onPushedChanges(serverUrl, head);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
                suspects = tail;
                continue;
            }
            if (result == PushProbeResult.REJECTED) {
                suspects = head;
                continue;
            }
            // RETRY or unknown transient failure: abort isolation.
            return null;
        }
        // One suspect left is the failing entry.
        return suspects.isEmpty() ? null : suspects.get(0);
    }

    /**
     * Pushes one probe batch. HTTP 401, 409 or 429 and any other failure mean RETRY, other client
     * errors mean REJECTED, and any non-2xx reply without an exception is RETRY.
     */
    private PushProbeResult pushBatchRaw(String serverUrl,
                                         String token,
                                         UUID userUUID,
                                         UUID deviceUUID,
                                         Long lastSyncTs,
                                         String traceId,
                                         List<ChangeLogEntry> entries) {
        try {
            List<ChangeLogEntryDTO> payload = buildChangeLogDTOs(entries);
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            headers.setContentType(MediaType.APPLICATION_JSON);
            applyTraceIdHeader(headers, traceId);
            String url = UriComponentsBuilder.fromUriString(serverUrl + "/v1/sync/push")
                .queryParam("userId", userUUID)
                .queryParam("deviceId", deviceUUID)
                .queryParam("lastKnownTs", lastSyncTs != null ? lastSyncTs : 0L)
                .queryParam("limit", 1)
                .toUriString();
            ResponseEntity<ChangeLogEntryDTO[]> resp = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(payload, headers),
                    ChangeLogEntryDTO[].class
            );
            return resp.getStatusCode().is2xxSuccessful() ? PushProbeResult.OK : PushProbeResult.RETRY;
        } catch (HttpClientErrorException e) {
            int code = e.getStatusCode().value();
            if (code == 401 || code == 409 || code == 429) {
                return PushProbeResult.RETRY;
            }
            return PushProbeResult.REJECTED;
        } catch (Exception e) {
            return PushProbeResult.RETRY;
        }
    }

    /** Persist a visible warning for quarantined local changes. */
    private void markPushQuarantinedWarning(UUID userUUID, String serverUrl, int entityCount, int statusCode) {
        // A failure to store the warning is ignored.
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markPushQuarantinedWarning").orElseGet(LocalSyncState::new);
            state.setUserId(userUUID);
            state.setServerUrl(serverUrl);
            state.setLastAttemptAt(new Date());
            state.setLastErrorCode("SYNC_PUSH_QUARANTINED");
            state.setLastErrorMessage("Quarantined local changes for " + entityCount + " item(s) the server rejects (HTTP " + statusCode + "); other changes keep syncing");
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "markPushQuarantinedWarning");
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the error only when it still carries the given code, so other warnings survive.
     */
    private void clearPushWarningIfCode(UUID userUUID, String serverUrl, String code) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "clearPushWarningIfCode").orElse(null);
            if (state == null) {
                return;
            }
            if (!code.equals(state.getLastErrorCode())) {
                return;
            }
            state.setLastErrorCode(null);
            state.setLastErrorMessage(null);
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "clearPushWarningIfCode");
        } catch (Exception ignored) {
        }
    }

    /**
     * Sticky warning: markSyncPhase leaves it in place until a successful push clears it.
     */
    private void markPushRejectedWarning(UUID userUUID, String serverUrl, int statusCode, int batchSize) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markPushRejectedWarning").orElseGet(LocalSyncState::new);
            state.setUserId(userUUID);
            state.setServerUrl(serverUrl);
            state.setLastAttemptAt(new Date());
            state.setLastErrorCode("SYNC_PUSH_REJECTED");
            state.setLastErrorMessage("Server rejected " + batchSize + " queued local change(s) with HTTP "
                    + statusCode + "; outgoing changes are blocked");
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "markPushRejectedWarning");
        } catch (Exception ignored) {
        }
    }

    /** Whether the error code is one of the sticky warning codes. */
    public static boolean isStickyWarningCode(String errorCode) {
        // Codes that markSyncPhase keeps when a phase completes.
        return "SYNC_PUSH_REJECTED".equals(errorCode)
                || "SYNC_PUSH_QUARANTINED".equals(errorCode)
                || "DEEP_SYNC_PARTIAL".equals(errorCode);
    }

    /** Record that deep sync finished but skipped some items. */
    public void markDeepSyncPartial(UUID userUUID, String serverUrl, int skippedCount) {
        // Marks deep sync done while keeping a sticky partial warning.
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markDeepSyncPartial")
                    .orElseGet(LocalSyncState::new);
            state.setUserId(userUUID);
            state.setServerUrl(serverUrl);
            state.setLastSyncPhase("DEEP_SYNC_DONE");
            state.setLastAttemptAt(new Date());
            state.setLastErrorCode("DEEP_SYNC_PARTIAL");
            state.setLastErrorMessage("Skipped " + skippedCount + " item(s) during deep sync; some content may be missing");
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "markDeepSyncPartial");
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears only SYNC_PUSH_REJECTED, leaving any other error in place.
     */
    private void clearPushRejectedWarning(UUID userUUID, String serverUrl) {
        try {
            LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "clearPushRejectedWarning")
                    .orElse(null);
            if (state == null || !"SYNC_PUSH_REJECTED".equals(state.getLastErrorCode())) {
                return;
            }
            state.setLastErrorCode(null);
            state.setLastErrorMessage(null);
            state.setLastUpdateDate(new Date());
            saveLocalSyncState(state, "clearPushRejectedWarning");
        } catch (Exception ignore) {
            // Warning cleanup never fails the caller.
        }
    }

    /**
     * Unlike the helpers above, a failure here is not caught. The code is not sticky, so a later
     * completed phase clears it; the failure count and retry time are reset so the warning does
     * not slow retries.
     */
    private void markPoisonedChangeWarning(UUID userUUID, String serverUrl, int poisonedCount) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markPoisonedChangeWarning")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        state.setLastSyncPhase("SYNC_PARTIAL");
        state.setLastAttemptAt(new Date());
        state.setLastErrorCode("POISON_CHANGE_QUARANTINED");
        state.setLastErrorMessage("Quarantined " + poisonedCount
                + " incompatible remote change(s); sync continues in background");
        state.setConsecutiveFailures(0);
        state.setNextRetryAt(null);
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "markPoisonedChangeWarning");
    }

    /**
     * Uses the first non-blank message in the cause chain, with line breaks turned into spaces and
     * cut to 240 characters; otherwise the class name, or "unknown" for null.
     */
    private static String safeThrowableMessage(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null && !message.isBlank()) {
                String trimmed = message.replace('\n', ' ').replace('\r', ' ').trim();
                return trimmed.length() > 240 ? trimmed.substring(0, 240) : trimmed;
            }
        }
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }




	/**
	 * A phase ending in _DONE, or SYNCED, resets failure tracking and clears the error unless it
	 * is sticky.
	 */
	public void markSyncPhase(UUID userUUID, String serverUrl, String phase) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "markSyncPhase")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        state.setLastSyncPhase(phase);
        state.setLastUpdateDate(new Date());
        if (phase != null && (phase.endsWith("_DONE") || "SYNCED".equals(phase))) {
            String errCode = state.getLastErrorCode();
            if (!isStickyWarningCode(errCode)) {
                state.setLastErrorCode(null);
                state.setLastErrorMessage(null);
            }
            state.setConsecutiveFailures(0);
            state.setNextRetryAt(null);
        }
        saveLocalSyncState(state, "markSyncPhase");
	}

    /**
     * Public monotonic timestamp update; an older value is ignored.
     */
    public void updateLastSyncTimestampMonotonic(UUID userUUID, String serverUrl, long ts) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "updateLastSyncTimestampMonotonic")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        Long old = state.getLastSyncTimestamp();
        if (old == null || ts > old) {
            state.setLastSyncTimestamp(ts);
        }
        state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "updateLastSyncTimestampMonotonic");
    }

	/**
	 * Clears last seq and baseline so the next pull falls back to the timestamp cursor; the
	 * timestamp itself is kept.
	 */
	public void resetLastSeq(UUID userUUID, String serverUrl) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "resetLastSeq")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
		state.setLastSeq(null);
		state.setBootstrapBaselineSeq(null);
		state.setLastUpdateDate(new Date());
        saveLocalSyncState(state, "resetLastSeq");
	}

    /**
     * Writes a snapshot item locally by trying an update and falling back to a create on a version
     * conflict; a PAGE is left alone while the local mirror should win.
     */
    public void saveOrUpdateItem(Map<String, Object> item, UUID userId, UUID deviceId) {
        if (item == null) {
            return;
        }
        Object typeObj = item.get("type");
        Object idObj = item.get("id");
        if (typeObj == null || idObj == null) {
            return;
        }

        String type = String.valueOf(typeObj);
        UUID id;
        try {
            id = (idObj instanceof UUID)
                    ? (UUID) idObj
                    : UUID.fromString(String.valueOf(idObj));
        } catch (Exception e) {
            loggingService.logInfo("saveOrUpdateItem: invalid id: " + idObj);
            return;
        }

        // Version parsing falls back to 0.
        Long version = toLongOrZero(item.get("version"));
        if ("PAGE".equalsIgnoreCase(type) && shouldPreferLocalPageMirror(id, item)) {
            return;
        }

        String data;
        try {
            data = objectMapper.writeValueAsString(item);
        } catch (Exception e) {
            loggingService.logException(e);
            return;
        }

        try {
            // Try UPDATE first, wrapped in the sqlite retry.
            withSqliteRetry(() ->
              entityManager.applyUpdateChange(type, id, data,
                                              BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
} catch (RuntimeException ex) {
    // Only a version conflict anywhere in the cause chain triggers the create; other failures are
    // rethrown.
    VersionConflictException vce = findCause(ex, VersionConflictException.class);
    if (vce == null) throw ex;
    // Fall back to CREATE on a version conflict.
    withSqliteRetry(() ->
      entityManager.applyCreateChange(type, id, data,
                                      BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
}
    }

    /**
     * Adopts the server snapshot of an item; pending local changes for the entity are
     * marked as synced first (server wins).
     */
    public void forceAdoptItemServerWins(Map<String, Object> item) {
        // Unlike saveOrUpdateItem, this skips the local-mirror check and first marks pending
        // changes for the entity as synced.
        if (item == null) return;

        Object typeObj = item.get("type");
        Object idObj = item.get("id");
        if (typeObj == null || idObj == null) return;

        String type = String.valueOf(typeObj);
        UUID id;
        try {
            id = (idObj instanceof UUID) ? (UUID) idObj : UUID.fromString(String.valueOf(idObj));
        } catch (Exception e) {
            loggingService.logInfo("forceAdoptItemServerWins: invalid id: " + idObj);
            return;
        }

        // Neutralize all pending local changes for this entity (server wins).
        try {
            // Looks at the newest 500 non-local-only entries by seq; only the unsynced ones among
            // them are marked synced.
            List<ChangeLogEntry> entityChanges = changeLogRepository
                    .findByEntityIdAndLocalOnlyFalseOrderBySeqDesc(id, PageRequest.of(0, 500));
            List<ChangeLogEntry> pending = new ArrayList<>();
            for (ChangeLogEntry c : entityChanges) {
                if (!c.isSynced()) pending.add(c);
            }
            if (!pending.isEmpty()) {
                changeLogService.markChangesAsSynced(pending);
                loggingService.logInfo("forceAdoptItemServerWins: neutralized " + pending.size() + " pending change(s) for entity=" + id);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            // Continue: attempt to adopt snapshot anyway.
        }

        String data;
        try {
            data = objectMapper.writeValueAsString(item);
        } catch (Exception e) {
            loggingService.logException(e);
            return;
        }

        // Version parsing falls back to 0.
        Long version = toLongOrZero(item.get("version"));

        try {
            withSqliteRetry(() ->
                    entityManager.applyUpdateChange(type, id, data,
                            BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
        } catch (RuntimeException ex) {
            VersionConflictException vce = findCause(ex, VersionConflictException.class);
            if (vce == null) throw ex;
            withSqliteRetry(() ->
                    entityManager.applyCreateChange(type, id, data,
                            BOOTSTRAP_USER_ID, BOOTSTRAP_DEVICE_ID, version));
        }
    }

    /**
     * Returns the first throwable in the chain of the given type, or null.
     */
    private <T extends Throwable> T findCause(Throwable t, Class<T> clazz) {
        Throwable cur = t;
        while (cur != null) {
            if (clazz.isInstance(cur)) return clazz.cast(cur);
            cur = cur.getCause();
        }
        return null;
    }

	/**
	 * Numbers and numeric strings give their long value; null, blank or unparsable input gives 0.
	 * Example: "12 " gives 12.
	 */
	private Long toLongOrZero(Object v) {
		if (v == null) return 0L;
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof String s) {
			try { return Long.parseLong(s.trim()); } catch (Exception ignore) { return 0L; }
		}
		return 0L;
	}

    /**
     * Keeps the local PAGE mirror when either:
     * - a recent local change exists for this entity, or
     * - the incoming remote snapshot is older than the local row.
     */
    public boolean shouldPreferLocalPageMirror(UUID pageId, Map<String, Object> remoteItem) {
        // Without an id the remote snapshot wins.
        if (pageId == null) {
            return false;
        }
        if (hasRecentLocalDomainChange(pageId)) {
            loggingService.logInfo("[desktop-sync] keep local PAGE mirror because a recent local change exists. pageId="
                    + pageId);
            return true;
        }
        // With no parseable remote updatedAt, only a recent local change can keep the mirror.
        Date remoteUpdatedAt = parseRemoteUpdatedAt(remoteItem);
        if (remoteUpdatedAt == null) {
            return false;
        }

        try {
            Optional<Page> local = pageRepository.findExistingById(pageId);
            if (local.isEmpty() || local.get().getUpdatedAt() == null) {
                return false;
            }
            Date localUpdatedAt = local.get().getUpdatedAt();
            // The local row wins only when the remote time is strictly earlier; equal times let
            // the remote snapshot through.
            if (!remoteUpdatedAt.before(localUpdatedAt)) {
                return false;
            }
            loggingService.logInfo("[desktop-sync] keep local PAGE mirror because remote snapshot is stale. pageId="
                    + pageId + " localUpdatedAt=" + localUpdatedAt + " remoteUpdatedAt=" + remoteUpdatedAt);
            return true;
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    /**
     * True when a non-local-only change to the entity has a timestamp within the protection
     * window; errors are logged and give false.
     */
    public boolean hasRecentLocalDomainChange(UUID entityId) {
        if (entityId == null) {
            return false;
        }
        try {
            long guardMs = Math.max(0L, desktopLocalWriteProtectionMs);
            long cutoff = System.currentTimeMillis() - guardMs;
            return changeLogRepository.existsByEntityIdAndLocalOnlyFalseAndTimestampGreaterThan(entityId, cutoff);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    /**
     * Accepts a Date, epoch milliseconds, or an ISO-8601 instant string; anything else gives null.
     */
    private Date parseRemoteUpdatedAt(Map<String, Object> item) {
        if (item == null) {
            return null;
        }
        Object raw = item.get("updatedAt");
        if (raw == null) {
            return null;
        }
        if (raw instanceof Date date) {
            return date;
        }
        if (raw instanceof Number number) {
            return new Date(number.longValue());
        }
        try {
            return Date.from(Instant.parse(String.valueOf(raw)));
        } catch (Exception ignored) {
            return null;
        }
    }

	/**
	 * Hands non-delete attachment changes to the download policy, with a file name from the
	 * payload or the id as fallback.
	 */
	private void maybeEnqueueAttachmentDownload(String serverUrl, ChangeLogEntryDTO change) {
		if (change == null) return;
	String entityType = change.getEntityType();
		if (entityType == null) return;
		if (!"ATTACHMENT".equalsIgnoreCase(entityType)) return;

		// Skip delete notifications
		String op = change.getOperation();
		// Any operation whose name contains DELETE is skipped.
		if (op != null && op.toUpperCase(Locale.ROOT).contains("DELETE")) return;

	UUID attachmentId;
		String fileName = null;
		try {
			attachmentId = UUID.fromString(String.valueOf(change.getEntityId()));
		} catch (Exception e) {
			return;
		}

		try {
			String data = change.getData();
			if (data != null && !data.isBlank()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = objectMapper.readValue(data, Map.class);
				Object v = map.get("fileName");
				if (v == null) v = map.get("filename");
				if (v == null) v = map.get("file_name");
				if (v != null) fileName = String.valueOf(v);
			}
		} catch (Exception ignore) {
			// ignore - fileName optional
		}

	// Falls back to the attachment id when no file name was found.
	if (fileName == null || fileName.isBlank()) {
		fileName = attachmentId.toString();
	}

	// Hand the attachment over to the download policy.
	downloadPolicyService.onAttachmentChangedFromSync(serverUrl, attachmentId, fileName);
}

	/**
	 * Result of attributeInterIterationGap for logging; the CPU share is preformatted with two
	 * decimals or "n/a", and the planned wait is clamped at zero.
	 */
	private static final class InterIterationAttribution {
		private final String cause;
		private final long gcCountDelta;
		private final long gcTimeDeltaMs;
		private final long threadBlockedDeltaMs;
		private final long threadWaitedDeltaMs;
		private final String processCpuPct;
		private final long heapUsedMb;
		private final long expectedWaitMs;

		private InterIterationAttribution(String cause, long gcCountDelta, long gcTimeDeltaMs,
				long threadBlockedDeltaMs, long threadWaitedDeltaMs, String processCpuPct, long heapUsedMb,
				long expectedWaitMs) {
			this.cause = cause;
			this.gcCountDelta = gcCountDelta;
			this.gcTimeDeltaMs = gcTimeDeltaMs;
			this.threadBlockedDeltaMs = threadBlockedDeltaMs;
			this.threadWaitedDeltaMs = threadWaitedDeltaMs;
			this.processCpuPct = processCpuPct;
			this.heapUsedMb = heapUsedMb;
			this.expectedWaitMs = Math.max(0L, expectedWaitMs);
		}
	}













}
