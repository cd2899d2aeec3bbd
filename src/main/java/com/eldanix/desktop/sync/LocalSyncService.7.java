package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopPoisonedSyncChange;
import com.eldanix.desktop.model.DesktopPoisonedSyncChangeRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.log.LoggingService;

import io.micrometer.core.instrument.MeterRegistry;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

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
public class LocalSyncService {
    private final LoggingService loggingService;
    private final LocalSyncStateRepository localSyncStateRepository;

    @Value("${desktop.sync.db.diag-enabled:true}")
    private boolean desktopDbDiagEnabled;
    @Value("${desktop.sync.db.slow-ms:120}")
    private long desktopDbSlowMs;

    @Value("${desktop.sync.poison-change.enabled:true}")
    private boolean desktopPoisonChangeEnabled;
    @Value("${desktop.sync.poison-change.max-entries:512}")
    private int desktopPoisonChangeMaxEntries;
    @Value("${desktop.sync.poison-change.ttl-ms:86400000}")
    private long desktopPoisonChangeTtlMs;
    private final DesktopPoisonedSyncChangeRepository poisonedSyncChangeRepository;

    private final ConcurrentHashMap<String, PoisonedRemoteChange> poisonedRemoteChanges =
            new ConcurrentHashMap<String, PoisonedRemoteChange>();
    private final Set<String> loadedPoisonedChangeServers = ConcurrentHashMap.newKeySet();
    private record PoisonedRemoteChange(String key,
                                        String surface,
                                        String entityType,
                                        UUID entityId,
                                        Long seq,
                                        long firstSeenMs,
                                        long lastSeenMs,
                                        int failures,
                                        String error) {
    }


    private HttpEntity<Void> buildVoidRequestEntity(String token, String traceId) {
        HttpHeaders headers = new HttpHeaders();
        // Body-less request carrying the bearer token and, when applicable, the trace id header.
        headers.setBearerAuth(token);
        applyTraceIdHeader(headers, traceId);
        return new HttpEntity<>(headers);
    }

    private Optional<LocalSyncState> findLocalSyncState(UUID userUUID, String serverUrl, String context) {
        long startedAt = System.currentTimeMillis();
        Optional<LocalSyncState> out = localSyncStateRepository.findByUserIdAndServerUrl(userUUID, serverUrl);
        recordLocalSyncStateDbMetric("find", context, startedAt, out.isPresent() ? 1 : 0);
        return out;
    }

    private void saveLocalSyncState(LocalSyncState state, String context) {
        long startedAt = System.currentTimeMillis();
        // Only saves go through the SQLite retry; finds run once.
        withSqliteRetry(() -> localSyncStateRepository.save(state));
        recordLocalSyncStateDbMetric("save", context, startedAt, 1);
    }

    private void recordLocalSyncStateDbMetric(String operation, String context, long startedAtMs, int rows) {
        // Clamped to zero so a clock step backwards never records a negative duration.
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
        // The threshold is floored at 1 ms, and the default is 120 ms. Metrics above are recorded
        // on every call, but only slow calls are logged, and only when diagnostics are enabled.
        if (took < Math.max(1L, desktopDbSlowMs)) {
            return;
        }
        loggingService.logInfo("[SYNC-DB-DESKTOP] table=local_sync_state op=" + operation
                + " context=" + (context == null ? "-" : context)
                + " durationMs=" + took + " rows=" + Math.max(0, rows));
    }

    private Long getLocalLastSyncTimestamp(String serverUrl, UUID userUUID) {
        Optional<LocalSyncState> opt = findLocalSyncState(userUUID, serverUrl, "getLocalLastSyncTimestamp");
        if (opt.isPresent()) {
            LocalSyncState state = opt.get();
            // A stored null reads as 0. The first read for a user and server creates the row with
            // timestamp 0.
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

    private void updateLocalLastSyncTimestamp(String serverUrl, UUID userUUID, long newLastSync) {
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "updateLocalLastSyncTimestamp")
                .orElseGet(LocalSyncState::new);
        state.setUserId(userUUID);
        state.setServerUrl(serverUrl);
        Long old = state.getLastSyncTimestamp();
        // The timestamp only moves forward. An older value is ignored, yet the row is still saved
        // with a fresh update date.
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
        // A null is ignored rather than clearing the baseline; clearBootstrapBaselineSeq does the
        // clearing. Any existing baseline is overwritten, even by a lower value.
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
        LocalSyncState state = findLocalSyncState(userUUID, serverUrl, "clearBootstrapBaselineSeq")
                .orElse(null);
        // Never creates a row, and skips the save when no baseline is set.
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
        // Null both when no row exists and when no baseline is set.
        return findLocalSyncState(userUUID, serverUrl, "getBootstrapBaselineSeq")
                .map(LocalSyncState::getBootstrapBaselineSeq)
                .orElse(null);
    }

    Long getLocalLastSyncSeq(UUID userUUID, String serverUrl) {
        return findLocalSyncState(userUUID, serverUrl, "getLocalLastSyncSeq")
                .map(LocalSyncState::getLastSeq)
                .orElse(null);
    }

    Optional<LocalSyncState> getLocalSyncState(UUID userUUID, String serverUrl) {
        return findLocalSyncState(userUUID, serverUrl, "getLocalSyncState");
    }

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
        // The seq only moves forward, so a late or replayed pull cannot rewind it.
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

    private static final String[] SQLITE_RETRIABLE_PATTERNS;

    private void withSqliteRetry(ThrowingRunnable r) {
        int attempts = 0;
        for (;;) {
            try {
                r.run();
                return;
            } catch (Exception e) {
                // Retries only while the cause chain looks like SQLite contention, at most 5 times
                // after the first try. Sleeps grow linearly: 150, 300, 450, 600, 750 ms, about
                // 2.25 s in total. The sixth failure, or any non-retriable one, is rethrown
                // wrapped in a RuntimeException.
                if (isSqliteRetriable(e) && attempts++ < 5) {
                    try { Thread.sleep(150L * attempts); } catch (InterruptedException e1) {}
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @FunctionalInterface
    private interface ThrowingRunnable { void run() throws Exception; }

    static boolean isSqliteRetriable(Throwable t) {
        while (t != null) {
            String msg = t.getMessage();
            if (msg != null) {
                // Locale.ROOT keeps lowercasing independent of the default locale. Every cause in
                // the chain is checked, so a wrapped SQLite error still counts.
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
     * again. SQLite contention, network and HTTP exceptions anywhere in the cause chain (4xx
     * included), and timeout, connection or rate-limit messages all return false, which keeps
     * transient outages from quarantining good changes.
     */
    static boolean isPoisonQuarantinable(Throwable t) {
        if (t == null) {
            return false;
        }
        if (isSqliteRetriable(t)) {
            return false;
        }
        Throwable current = t;
        while (current != null) {
            if (current instanceof ResourceAccessException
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
        return true;
    }

    static String desktopSurfaceForEntityType(String entityType) {
        // Null or blank types fall back to the same "workspace" surface as unknown types.
        if (entityType == null || entityType.isBlank()) {
            return "workspace";
        }
        String type = entityType.trim()
                .replace("-", "_")
                .toUpperCase(Locale.ROOT);
        String compactType = type.replace("_", "");
        // Hyphens become underscores before matching, so "project-task" matches PROJECT_TASK. The
        // compact fallback below strips underscores to catch camel-case names, for example
        // "projectTask" becomes PROJECTTASK and maps to projects.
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

    private boolean isPoisonedRemoteChange(String serverUrl, ChangeLogEntryDTO change) {
        // With quarantine disabled, no change is ever treated as poisoned, and nothing is loaded.
        if (!desktopPoisonChangeEnabled || change == null) {
            return false;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        ensurePoisonedRemoteChangesLoaded(normalizedServer);
        String key = poisonKey(normalizedServer, change);
        PoisonedRemoteChange poisoned = poisonedRemoteChanges.get(key);
        if (poisoned == null) {
            return false;
        }
        // The TTL is floored at one minute; the default 86400000 ms is 24 hours. Expiry counts
        // from lastSeenMs, so each new failure of the same change extends its quarantine.
        long ttlMs = Math.max(60_000L, desktopPoisonChangeTtlMs);
        if (System.currentTimeMillis() - poisoned.lastSeenMs() > ttlMs) {
            // The two-argument remove deletes only this exact entry, so a concurrent re-record is
            // not lost.
            poisonedRemoteChanges.remove(poisoned.key(), poisoned);
            deleteDurablePoisonedRemoteChange(poisoned.key());
            return false;
        }
        return true;
    }

    private void ensurePoisonedRemoteChangesLoaded(String serverUrl) {
        if (!desktopPoisonChangeEnabled) {
            return;
        }
        String normalizedServer = normalizeServerUrl(serverUrl);
        // add() returns false once a server is marked, so the durable quarantine is read at most
        // once per server per process. The mark is set before reading, so a load that fails is not
        // attempted again.
        if (normalizedServer.isBlank() || !loadedPoisonedChangeServers.add(normalizedServer)) {
            return;
        }
        long now = System.currentTimeMillis();
        long ttlMs = Math.max(60_000L, desktopPoisonChangeTtlMs);
        Instant threshold = Instant.ofEpochMilli(now - ttlMs);
        try {
            withSqliteRetry(() -> {
                // This purge uses the time threshold alone, so expired rows of every server go,
                // not only this one.
                poisonedSyncChangeRepository.deleteByLastSeenAtBefore(threshold);
                for (DesktopPoisonedSyncChange row : poisonedSyncChangeRepository.findByServerUrl(normalizedServer)) {
                    Instant lastSeenAt = row.getLastSeenAt();
                    // Skips rows with no last seen time or key, and rows that expired after the
                    // purge's threshold was computed.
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
            // A failed load is only logged, and sync continues with the in-memory quarantine.
            emitDesktopDiag("[SYNC-POISON-DESKTOP] durable quarantine load failed server="
                    + normalizedServer
                    + " error=" + safeThrowableMessage(e));
        }
    }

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
        // compute keeps firstSeenMs and increments failures atomically per key. Surface, seq and
        // error always come from the latest failure.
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

    private void saveDurablePoisonedRemoteChange(String serverUrl,
                                                 String key,
                                                 String surface,
                                                 ChangeLogEntryDTO change,
                                                 String message,
                                                 long nowMs) {
        // Without a server or key the change stays quarantined in memory only.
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
                // The durable counter is kept apart from the in-memory one. Rows read with 0 count
                // as 1 here and on load.
                row.setFailures(Math.max(1, row.getFailures() + 1));
                row.setErrorMessage(truncate(message, 1024));
                poisonedSyncChangeRepository.save(row);
                // Runs inside the same retry block as the save, so each retry of the save also
                // repeats the prune.
                pruneDurablePoisonedRemoteChanges(serverUrl);
            });
        } catch (RuntimeException e) {
            // Save failures are logged, not thrown, so the in-memory quarantine still applies.
            emitDesktopDiag("[SYNC-POISON-DESKTOP] durable quarantine save failed server="
                    + serverUrl
                    + " key=" + key
                    + " error=" + safeThrowableMessage(e));
        }
    }

    private void prunePoisonedRemoteChanges() {
        int maxEntries = Math.max(16, desktopPoisonChangeMaxEntries);
        if (poisonedRemoteChanges.size() < maxEntries) {
            return;
        }
        // Runs before an insert, so it frees one slot beyond the cap. With a cap of 512 and 512
        // entries it evicts the single oldest by lastSeenMs, and the insert brings the map back to
        // 512.
        int removeCount = Math.max(1, poisonedRemoteChanges.size() - maxEntries + 1);
        poisonedRemoteChanges.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparingLong(PoisonedRemoteChange::lastSeenMs)))
                .limit(removeCount)
                .forEach(entry -> poisonedRemoteChanges.remove(entry.getKey(), entry.getValue()));
    }

    private void deleteDurablePoisonedRemoteChange(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        try {
            // Delete failures are only logged. The in-memory entry is already gone, and the row
            // expires through the TTL purge on a later load.
            withSqliteRetry(() -> poisonedSyncChangeRepository.findByPoisonKey(key)
                    .ifPresent(poisonedSyncChangeRepository::delete));
        } catch (RuntimeException e) {
            emitDesktopDiag("[SYNC-POISON-DESKTOP] durable quarantine delete failed key="
                    + key
                    + " error=" + safeThrowableMessage(e));
        }
    }

    /**
     * Keeps at most the cap of rows per server, deleting the oldest by last seen time. It also
     * drops them from the in-memory map so both stay aligned.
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

    private static long toEpochMillisOrNow(Instant instant, long nowMs) {
        return instant == null ? nowMs : instant.toEpochMilli();
    }

    private static String safeSurface(String surface) {
        // Matches the fallback surface used for blank entity types.
        return surface == null || surface.isBlank() ? "workspace" : surface;
    }

    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        // A non-positive limit returns the value unchanged.
        if (maxLength <= 0 || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

}
