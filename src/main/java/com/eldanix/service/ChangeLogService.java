/*
 * Records entity mutations as change-log rows for sync, and serves those rows back to sync clients
 * paged by timestamp or sequence number. The main write, logChangeWithSeq, does several things in
 * order. It decides whether the change is local-only, stamps sequence columns on hierarchy_entity,
 * and builds a JSON payload. It then saves the row, publishes an audit event, broadcasts non-local
 * changes over SSE and stores a version-history snapshot. A change is local-only when a
 * thread-local flag set through withLocalOnly is on, when bootstrap ids are used, when desktop
 * sync classes are on the call stack, or when the entity type is not server-synced. Local-only
 * rows are stored already synced. Atomic counters time each read and write and feed
 * runtimeDbSnapshot.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.attention.debug.PulseMutationTrace;
import com.eldanix.audit.AuditMutationEvent;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.Comment;
import com.eldanix.model.CustomField;
import com.eldanix.model.Device;
import com.eldanix.model.Favorite;
import com.eldanix.model.FieldOption;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Group;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.Permission;
import com.eldanix.model.Priority;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Role;
import com.eldanix.model.Sprint;
import com.eldanix.model.SprintStatus;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskLink;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.model.VersionHistory;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.VersionHistoryRepository;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.hibernate.Hibernate;
import org.hibernate.LazyInitializationException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ChangeLogService {
    private final ChangeLogRepository changeLogRepository;
    private final VersionHistoryRepository versionHistoryRepository;
    private final ObjectMapper objectMapper;
    private final ChangeLogSeqService changeLogSeqService;
    private final JdbcTemplate jdbcTemplate;
    private final DeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Looked up lazily on each non-local write; when no broadcaster bean exists, the broadcast
     * step is skipped.
     */
    private final ObjectProvider<SyncSseBroadcaster> syncSseBroadcasterProvider;
    /**
     * Null when the shorter constructor is used, in which case mutation tracing is skipped
     * entirely.
     */
    private final ObjectProvider<PulseMutationTrace> pulseMutationTraceProvider;
    /**
     * Moves oversized change-log data and version snapshots out of the row; its return value
     * replaces the JSON that is stored.
     */
    private final ExternalLargeTextStorageService externalLargeTextStorageService;
    /**
     * Resolved once at construction and may be null; version history then falls back to a plain
     * repository save.
     */
    private final VersionHistoryWriteService versionHistoryWriteService;
    /**
     * Point-in-time copy of the counters; each Avg field is the total divided by the call count
     * with integer truncation, and is 0 when there were no calls.
     */
    public record RuntimeDbSnapshot(
            long changesAfterCalls,
            long changesAfterAvgMs,
            long changesAfterMaxMs,
            long changesAfterSlowCalls,
            long changesAfterAvgRows,
            long changesAfterMaxRows,
            long changesAfterSeqCalls,
            long changesAfterSeqAvgMs,
            long changesAfterSeqMaxMs,
            long changesAfterSeqSlowCalls,
            long changesAfterSeqAvgRows,
            long changesAfterSeqMaxRows,
            long logChangeCalls,
            long logChangeAvgMs,
            long logChangeMaxMs,
            long logChangeSlowCalls
    ) {}

    /**
     * When on, any call at or above the slow threshold is written to the log as a SYNC-DB line.
     */
    @Value("${sync.runtime.db.diag-enabled:true}")
    private boolean runtimeDbDiagEnabled;

    /**
     * Slow-call threshold in milliseconds; recordRuntimeDbStats raises values below 1 to 1, so a 0
     * here makes every call of at least 1 ms count as slow.
     */
    @Value("${sync.runtime.db.slow-ms:250}")
    private long runtimeDbSlowMs;

    /**
     * Read only to detect a SQLite primary database; the empty default never matches the SQLite
     * prefix.
     */
    @Value("${spring.datasource.url:}")
    private String primaryDatasourceUrl;

    /**
     * Counters for getChangesAfter; each is updated atomically on its own, so a snapshot can mix
     * values from slightly different moments.
     */
    private final AtomicLong changesAfterCalls = new AtomicLong(0L);
    private final AtomicLong changesAfterTotalMs = new AtomicLong(0L);
    private final AtomicLong changesAfterMaxMs = new AtomicLong(0L);
    private final AtomicLong changesAfterSlowCalls = new AtomicLong(0L);
    private final AtomicLong changesAfterRowsTotal = new AtomicLong(0L);
    private final AtomicLong changesAfterRowsMax = new AtomicLong(0L);

    /**
     * Same set of counters for getChangesAfterSeq.
     */
    private final AtomicLong changesAfterSeqCalls = new AtomicLong(0L);
    private final AtomicLong changesAfterSeqTotalMs = new AtomicLong(0L);
    private final AtomicLong changesAfterSeqMaxMs = new AtomicLong(0L);
    private final AtomicLong changesAfterSeqSlowCalls = new AtomicLong(0L);
    private final AtomicLong changesAfterSeqRowsTotal = new AtomicLong(0L);
    private final AtomicLong changesAfterSeqRowsMax = new AtomicLong(0L);

    /**
     * Counters for logChangeWithSeq; there are no row counters because each write records exactly
     * one row.
     */
    private final AtomicLong logChangeCalls = new AtomicLong(0L);
    private final AtomicLong logChangeTotalMs = new AtomicLong(0L);
    private final AtomicLong logChangeMaxMs = new AtomicLong(0L);
    private final AtomicLong logChangeSlowCalls = new AtomicLong(0L);

    /**
     * A write carrying this device id is forced local-only in logChangeWithSeq.
     */
    private static final UUID BOOTSTRAP_DEVICE_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
    /**
     * A write carrying this user id is forced local-only in logChangeWithSeq.
     */
    private static final UUID BOOTSTRAP_USER_ID = UUID.fromString("00000000-0000-0000-0000-000000000002");
    /**
     * Cap applied to version-history entity type names by normalizeEntityType.
     */
    private static final int ENTITY_TYPE_MAX_LENGTH = 128;

    /**
     * Per-thread local-only switch; withInitial makes every thread start with it off.
     */
    private static final ThreadLocal<Boolean> LOCAL_ONLY_CTX = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Saves the previous value and restores it in finally, so a nested call keeps the outer
     * scope's setting and an exception cannot leave the flag on for a reused thread.
     */
    public static void withLocalOnly(Runnable r) {
        boolean prev = LOCAL_ONLY_CTX.get();
        LOCAL_ONLY_CTX.set(true);
        try {
            r.run();
        } finally {
            LOCAL_ONLY_CTX.set(prev);
        }
    }

    /**
     * Value-returning variant with the same save-and-restore rule.
     */
    public static <T> T withLocalOnly(Supplier<T> s) {
        boolean prev = LOCAL_ONLY_CTX.get();
        LOCAL_ONLY_CTX.set(true);
        try {
            return s.get();
        } finally {
            LOCAL_ONLY_CTX.set(prev);
        }
    }

    /**
     * Simple class names whose changes are always kept local-only, even when nothing else would
     * force it.
     */
    private static final Set<String> SERVER_UNSUPPORTED_SYNC_TYPES = Set.of(
            "AttachmentPermission"
    );

    /**
     * Matches on the runtime class's simple name; a null entity is never treated as unsupported.
     */
    private static boolean isServerUnsupportedSyncType(Object entity) {
        if (entity == null) return false;
        return SERVER_UNSUPPORTED_SYNC_TYPES.contains(entity.getClass().getSimpleName());
    }

    /**
     * Null-guarded so an unset or cleared value reads as false.
     */
    public static boolean isLocalOnlyContext() {
        Boolean v = LOCAL_ONLY_CTX.get();
        return v != null && v;
    }

    /**
     * Used when a caller passes null or a non-positive limit.
     */
    public static final int DEFAULT_CHANGES_LIMIT = 500;
    /**
     * Hard ceiling on page size; for example, a request for 5000 rows is served as 1000.
     */
    public static final int MAX_CHANGES_LIMIT = 1000;

    /**
     * Passes null for both the tracer and the version-history writer, so tracing is skipped and
     * snapshots always go through the repository.
     */
    public ChangeLogService(ChangeLogRepository changeLogRepository,
                            VersionHistoryRepository versionHistoryRepository,
                            ObjectMapper objectMapper,
                            ChangeLogSeqService changeLogSeqService,
                            JdbcTemplate jdbcTemplate,
                            DeviceIdResolver deviceIdResolver,
                            LoggingService loggingService,
                            ApplicationEventPublisher eventPublisher,
                            ObjectProvider<SyncSseBroadcaster> syncSseBroadcasterProvider,
                            ExternalLargeTextStorageService externalLargeTextStorageService) {
        this(changeLogRepository,
                versionHistoryRepository,
                objectMapper,
                changeLogSeqService,
                jdbcTemplate,
                deviceIdResolver,
                loggingService,
                eventPublisher,
                syncSseBroadcasterProvider,
                null,
                null,
                externalLargeTextStorageService);
    }

    /**
     * The constructor Spring uses; the version-history writer is fetched once here rather than per
     * call.
     */
    @Autowired
    public ChangeLogService(ChangeLogRepository changeLogRepository,
                            VersionHistoryRepository versionHistoryRepository,
                            ObjectMapper objectMapper,
                            ChangeLogSeqService changeLogSeqService,
                            JdbcTemplate jdbcTemplate,
                            DeviceIdResolver deviceIdResolver,
                            LoggingService loggingService,
                            ApplicationEventPublisher eventPublisher,
                            ObjectProvider<SyncSseBroadcaster> syncSseBroadcasterProvider,
                            ObjectProvider<PulseMutationTrace> pulseMutationTraceProvider,
                            ObjectProvider<VersionHistoryWriteService> versionHistoryWriteServiceProvider,
                            ExternalLargeTextStorageService externalLargeTextStorageService) {
        this.changeLogRepository = changeLogRepository;
        this.versionHistoryRepository = versionHistoryRepository;
        this.objectMapper = objectMapper;
        this.changeLogSeqService = changeLogSeqService;
        this.jdbcTemplate = jdbcTemplate;
        this.deviceIdResolver = deviceIdResolver;
        this.loggingService = loggingService;
        this.eventPublisher = eventPublisher;
        this.syncSseBroadcasterProvider = syncSseBroadcasterProvider;
        this.pulseMutationTraceProvider = pulseMutationTraceProvider;
        this.externalLargeTextStorageService = externalLargeTextStorageService;
        this.versionHistoryWriteService = versionHistoryWriteServiceProvider != null
                ? versionHistoryWriteServiceProvider.getIfAvailable()
                : null;
    }

    /**
     * The resolver receives the id as a string, or null when no id was given, and returns the
     * device id that is actually stored.
     */
    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    /**
     * Unpaged and without limit; the device id is passed to the query exactly as given, without
     * resolving.
     */
    public List<ChangeLogEntry> getUnsyncedChanges(UUID deviceId) {
        return changeLogRepository.findBySyncedFalseAndLocalOnlyFalseAndDeviceId(deviceId);
    }

    /**
     * The repository already sorts by seq then id; the in-memory re-sort puts null seq values last
     * whatever null ordering the database uses.
     */
    public List<ChangeLogEntry> getUnsyncedChanges(UUID deviceId, int limit) {
        int effective = normalizeLimit(limit);
        List<ChangeLogEntry> changes =
                changeLogRepository.findBySyncedFalseAndLocalOnlyFalseAndDeviceId(
                        deviceId,
                        PageRequest.of(0, effective,
                                Sort.by(Sort.Direction.ASC, "seq", "id"))
                );
        changes.sort(Comparator
                .comparing(ChangeLogEntry::getSeq, Comparator.nullsLast(Long::compareTo))
                .thenComparing(ChangeLogEntry::getId));
        return changes;
    }

    /**
     * Resolves the device id first, so a null or unknown candidate is checked against the
     * resolver's result.
     */
    public boolean hasUnsyncedChanges(UUID deviceId) {
        UUID normalized = normalizeDeviceId(deviceId);
        return changeLogRepository.existsBySyncedFalseAndLocalOnlyFalseAndDeviceId(normalized);
    }

    /**
     * Uses the same resolution as hasUnsyncedChanges, so the two agree for any input.
     */
    public long countUnsyncedChanges(UUID deviceId) {
        UUID normalized = normalizeDeviceId(deviceId);
        return changeLogRepository.countBySyncedFalseAndLocalOnlyFalseAndDeviceId(normalized);
    }

    /**
     * Returns pending non-local changes from every device except the given one, using the id
     * unresolved.
     */
    public List<ChangeLogEntry> getUnsyncedChangesExcludingDevice(UUID deviceId) {

        return changeLogRepository.findBySyncedFalseAndLocalOnlyFalseAndDeviceIdNot(deviceId);
    }

    /**
     * Mutates the entries passed in, then persists them in one saveAll; an empty list saves
     * nothing.
     */
    public void markChangesAsSynced(List<ChangeLogEntry> changes) {
        for (ChangeLogEntry change : changes) {
            change.setSynced(true);
        }
        changeLogRepository.saveAll(changes);
    }

    /**
     * A null timestamp means 0, which reads from the start of the log; a limit of null becomes
     * 500, and 2000 becomes 1000.
     */
    public List<ChangeLogEntry> getChangesAfter(Long afterTimestamp, UUID requestingDeviceId, Integer limit) {
        long startedAt = System.currentTimeMillis();
        long ts = afterTimestamp == null ? 0L : afterTimestamp;
        int effective = normalizeLimit(limit);
        List<ChangeLogEntry> changes = changeLogRepository.findAfterTimestampPortableNative(ts, effective);
        // Orders by timestamp then id, so rows written in the same millisecond still come out in a
        // stable order; null timestamps go last.
        changes.sort(Comparator
                .comparing(ChangeLogEntry::getTimestamp, Comparator.nullsLast(Long::compareTo))
                .thenComparing(ChangeLogEntry::getId));
        // The measured time covers both the query and the in-memory sort.
        recordRuntimeDbStats(
                "change_log.get_changes_after",
                startedAt,
                changesAfterCalls,
                changesAfterTotalMs,
                changesAfterMaxMs,
                changesAfterSlowCalls,
                changesAfterRowsTotal,
                changesAfterRowsMax,
                changes.size()
        );
        return changes;
    }

    /**
     * Cursor read by sequence: the query returns rows with seq strictly greater than the cursor,
     * so a client passes the last seq it already holds. Local-only rows are excluded, which leaves
     * gaps in the seq values a client sees.
     */
    public List<ChangeLogEntry> getChangesAfterSeq(Long afterSeq, UUID requestingDeviceId, Integer limit) {
        long startedAt = System.currentTimeMillis();
        long seq = afterSeq == null ? 0L : afterSeq;
        int effective = normalizeLimit(limit);
        final List<ChangeLogEntry> changes;

        changes = changeLogRepository.findBySeqGreaterThanAndLocalOnlyFalse(
                seq,
                PageRequest.of(0, effective,
                        Sort.by(Sort.Direction.ASC, "seq", "id"))
        );
        changes.sort(Comparator
                .comparing(ChangeLogEntry::getSeq, Comparator.nullsLast(Long::compareTo))
                .thenComparing(ChangeLogEntry::getId));
        recordRuntimeDbStats(
                "change_log.get_changes_after_seq",
                startedAt,
                changesAfterSeqCalls,
                changesAfterSeqTotalMs,
                changesAfterSeqMaxMs,
                changesAfterSeqSlowCalls,
                changesAfterSeqRowsTotal,
                changesAfterSeqRowsMax,
                changes.size()
        );
        return changes;
    }

    /**
     * Returns 0 when the log is empty, which is the same as the default cursor used by
     * getChangesAfterSeq.
     */
    public long getMaxSeq() {
        Long max = changeLogRepository.getMaxSeq();
        return max == null ? 0L : max;
    }

    /**
     * Returns 0 when the log is empty.
     */
    public long getMinSeq() {
        Long min = changeLogRepository.getMinSeq();
        return min == null ? 0L : min;
    }

    /**
     * Clamps to the range 1..1000: for example null gives 500, -3 gives 500, 250 gives 250 and
     * 1001 gives 1000.
     */
    private int normalizeLimit(Integer limit) {
        if (limit == null || limit <= 0) {
            return DEFAULT_CHANGES_LIMIT;
        }
        return Math.min(limit, MAX_CHANGES_LIMIT);
    }

    /**
     * Takes the next sequence number and delegates; callers that need to reserve the number
     * themselves call logChangeWithSeq directly.
     */
    public <T> void logChange(T entity, UUID userId, UUID deviceId, String operation, Long version) {
        long seq = changeLogSeqService.nextSeq();
        logChangeWithSeq(entity, userId, deviceId, operation, version, seq);
    }

    public void logTaskActivityEvent(UUID taskId, String operation, Map<String, Object> data, UUID userId, UUID deviceId) {
        // Fixes the entity type to ProjectTask for task activity entries.
        logActivityEvent(taskId, "ProjectTask", operation, data, userId, deviceId);
    }

    /**
     * Drops the event silently when the id, entity type or operation is missing or blank.
     */
    public void logActivityEvent(UUID entityId, String entityType, String operation, Map<String, Object> data, UUID userId, UUID deviceId) {
        if (entityId == null || operation == null || operation.isBlank() || entityType == null || entityType.isBlank()) {

            return;
        }
        UUID normalizedDeviceId = normalizeDeviceId(deviceId);

        ChangeLogEntry changeLogEntry = new ChangeLogEntry();
        changeLogEntry.setId(UUID.randomUUID());
        changeLogEntry.setEntityId(entityId);
        changeLogEntry.setUserId(userId);
        changeLogEntry.setDeviceId(normalizedDeviceId);
        changeLogEntry.setOperation(operation);
        changeLogEntry.setTimestamp(System.currentTimeMillis());
        // Activity entries use version 0 and are stored as local-only and already synced, so the
        // unsynced and seq queries skip them. No broadcast or version history is made for them.
        changeLogEntry.setVersion(0L);
        changeLogEntry.setEntityType(entityType);
        // Draws from the same generator as real changes, which is another source of gaps in the
        // non-local seq stream.
        changeLogEntry.setSeq(changeLogSeqService.nextSeq());
        changeLogEntry.setLocalOnly(true);
        changeLogEntry.setSynced(true);

        // A null data map is stored as an empty JSON object; if serialization or externalization
        // fails, the row is saved with null data rather than being dropped.
        try {
            String json = objectMapper.writeValueAsString(data == null ? Map.of() : data);
            json = externalLargeTextStorageService.maybeExternalizeChangeLogData(changeLogEntry.getId(), json);
            changeLogEntry.setData(json);
        } catch (Exception e) {
            changeLogEntry.setData(null);
        }
        changeLogRepository.save(changeLogEntry);
        // Publishing happens after the save, and its failures are swallowed, so the stored row
        // stands either way.
        try {
            eventPublisher.publishEvent(new AuditMutationEvent(changeLogEntry));
        } catch (Exception ignored) {}
    }

    /**
     * Main write path; the steps after the save are each wrapped on their own so that a failure in
     * one does not stop the others.
     */
    public <T> void logChangeWithSeq(T entity,
                                     UUID userId,
                                     UUID deviceId,
                                     String operation,
                                     Long version,
                                     long seq) {
        long startedAt = System.currentTimeMillis();

        // Captures the thread-local setting before any forcing rules run.
        boolean localOnly = isLocalOnlyContext();
        boolean forcedLocalOnly = false;
        try {
            if (userId != null && userId.equals(BOOTSTRAP_USER_ID)) {
                forcedLocalOnly = true;
            }
            if (deviceId != null && deviceId.equals(BOOTSTRAP_DEVICE_ID)) {
                forcedLocalOnly = true;
            }
            // Changes written while the desktop sync pipeline is on the call stack stay local.
            if (!forcedLocalOnly) {
                // Inspects the current thread's call stack on each write that is not already
                // forced by the bootstrap ids.
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                if (st != null) {
                    for (StackTraceElement el : st) {
                        if (el == null) continue;
                        String cn = el.getClassName();
                        if (cn == null) continue;
                        if (cn.contains("com.eldanix.desktop.sync.LocalSyncService")
                                || cn.contains("com.eldanix.desktop.sync.DesktopSyncBootstrapService")
                                || cn.contains("com.eldanix.desktop.sync.DesktopSyncInitService")
                                || cn.contains("com.eldanix.desktop.sync.RemoteChangeApplier")) {
                            forcedLocalOnly = true;
                            break;
                        }
                    }
                }
            }
            // The warning is logged only when forcing changes the outcome. Any exception in this
            // detection block is ignored, and forcedLocalOnly keeps whatever value it had reached.
            if (forcedLocalOnly && !localOnly) {
                loggingService.logInfo("[ChangeLogService] WARN: forcing localOnly=true for server-originated change. entityType=" +
                        entity.getClass().getSimpleName() + " entityId=" + String.valueOf(getEntityId(entity)) +
                        " op=" + operation);
            }
        } catch (Exception ignored) {}
        boolean effectiveLocalOnly = localOnly || forcedLocalOnly;

        // Unsupported sync types become local-only even outside a local-only scope.
        if (!effectiveLocalOnly && isServerUnsupportedSyncType(entity)) {
            effectiveLocalOnly = true;
        }
        // Recorded before resolving, because resolution always yields an id; this flag later sets
        // the version origin to DESKTOP or SERVER and is passed to the tracer.
        boolean deviceIdWasProvided = (deviceId != null);
        UUID normalizedDeviceId = normalizeDeviceId(deviceId);
        ChangeLogEntry changeLogEntry = new ChangeLogEntry();
        changeLogEntry.setId(UUID.randomUUID());
        changeLogEntry.setEntityId(getEntityId(entity));
        changeLogEntry.setUserId(userId);
        changeLogEntry.setDeviceId(normalizedDeviceId);
        changeLogEntry.setOperation(operation);
        changeLogEntry.setTimestamp(System.currentTimeMillis());
        changeLogEntry.setVersion(version);
        // Uses the runtime class name as-is, without the proxy unwrapping, upper-casing and
        // truncation that normalizeEntityType applies for version history.
        changeLogEntry.setEntityType(entity.getClass().getSimpleName());
        changeLogEntry.setSeq(seq);
        changeLogEntry.setLocalOnly(effectiveLocalOnly);

        // Local-only rows are marked synced so they never count as pending; non-local rows keep
        // the entity's default synced value.
        if (effectiveLocalOnly) {
            changeLogEntry.setSynced(true);
        }
        try {

            // Upper-cased so that an operation such as delete matches the DELETE literal in the
            // SQL.
            String op = operation != null ? operation.toUpperCase(Locale.ROOT) : "";
            UUID id = getEntityId(entity);
            // created_seq is set only when it is null or 0, updated_seq only moves forward, and
            // deleted_seq is set on DELETE. For example, with created_seq 0, updated_seq 40 and an
            // UPDATE at seq 42, both columns become 42; with updated_seq 50 it stays 50. Entities
            // without a hierarchy_entity row match nothing, and any failure is ignored.
            jdbcTemplate.update(
                    "UPDATE hierarchy_entity " +
                            "SET created_seq = CASE WHEN created_seq IS NULL OR created_seq = 0 THEN ? ELSE created_seq END, " +
                            "    updated_seq = CASE WHEN updated_seq IS NULL OR updated_seq < ? THEN ? ELSE updated_seq END, " +
                            "    deleted_seq = CASE WHEN ? = 'DELETE' THEN ? ELSE deleted_seq END " +
                            "WHERE id = ?",
                    seq, seq, seq, op, seq, id.toString()
            );
        } catch (Exception ignored) {

        }
        // Builds the payload from a Jackson map of the entity; a lazy-loading failure falls back
        // to id, type and plain WorkspaceItem fields, and any other failure falls back to id and
        // type only.
        try {
            Map<String, Object> map;
            try {
                map = convertRethrowingLazy(entity);
            } catch (LazyInitializationException lie) {

                Map<String, Object> safe = new HashMap<>();
                safe.put("id", getEntityId(entity));
                safe.put("type", entity.getClass().getSimpleName().toUpperCase(Locale.ROOT));
                if (entity instanceof WorkspaceItem wi) {
                    safe.put("name", wi.getName());
                    safe.put("parentId", wi.getParentId());
                    safe.put("parentType", wi.getParentType() != null ? wi.getParentType().name() : null);
                    safe.put("deleted", wi.isDeleted());
                    safe.put("public", wi.isPublic());
                    safe.put("updatedAt", wi.getUpdatedAt());
                    if (wi instanceof Page p) {
                        safe.put("title", p.getTitle());
                        safe.put("icon", p.getIcon());
                    }
                }
                map = safe;
            } catch (Exception ex) {

                Map<String, Object> safe = new HashMap<>();
                safe.put("id", getEntityId(entity));
                safe.put("type", entity.getClass().getSimpleName().toUpperCase(Locale.ROOT));
                map = safe;
            }

            // The favorite key is always removed from the payload, and type is filled with the
            // upper-cased simple class name when absent, for example PAGE.
            map.remove("favorite");
            if (!map.containsKey("type")) {
                map.put("type", entity.getClass().getSimpleName().toUpperCase(Locale.ROOT));
            }
            // For attachments, timestamps that are missing or null in the map are taken from the
            // getters, and storagePath is removed for locally stored files.
            if (entity instanceof Attachment attachment) {
                if (!map.containsKey("createdAt") || map.get("createdAt") == null) {
                    map.put("createdAt", attachment.getCreatedAt());
                }
                if (!map.containsKey("updatedAt") || map.get("updatedAt") == null) {
                    map.put("updatedAt", attachment.getUpdatedAt());
                }
                if (!map.containsKey("deletedAt") || map.get("deletedAt") == null) {
                    map.put("deletedAt", attachment.getDeletedAt());
                }
                if (attachment.getStorageType() == FileStorageType.LOCAL) {
                    map.remove("storagePath");
                }
            }
            // Externalization runs on the final JSON; any failure in this block stores null data
            // but still saves the row.
            String changeLogDataJson = objectMapper.writeValueAsString(map);
            changeLogDataJson = externalLargeTextStorageService.maybeExternalizeChangeLogData(changeLogEntry.getId(), changeLogDataJson);
            changeLogEntry.setData(changeLogDataJson);
        } catch (Exception e) {
            changeLogEntry.setData(null);
        }

        // Saved whether or not the payload could be built, so every call produces exactly one
        // change-log row.
        changeLogRepository.save(changeLogEntry);

        try {
            // The tracer is optional, and failures inside it are ignored.
            PulseMutationTrace tracer = pulseMutationTraceProvider != null ? pulseMutationTraceProvider.getIfAvailable() : null;
            if (tracer != null) {
                tracer.onChangeLogged(changeLogEntry, entity, deviceIdWasProvided, effectiveLocalOnly, forcedLocalOnly);
            }
        } catch (Exception ignored) {

        }

        // Every row produces an audit event, but only non-local rows reach the SSE broadcaster;
        // failures in either step are ignored and nothing is rolled back.
        try {

            eventPublisher.publishEvent(new AuditMutationEvent(changeLogEntry));

            if (!effectiveLocalOnly) {
                try {
                    SyncSseBroadcaster broadcaster = syncSseBroadcasterProvider.getIfAvailable();
                    if (broadcaster != null) {
                        broadcaster.onRemoteChange(changeLogEntry);
                    }
                } catch (Exception ignored) {

                }
            }
        } catch (Exception ignored) {}

        // Version history is written only for non-local CREATE, UPDATE or DELETE, compared
        // case-insensitively; other operation names produce no snapshot.
        if (!effectiveLocalOnly && ("CREATE".equalsIgnoreCase(operation) || "UPDATE".equalsIgnoreCase(operation) || "DELETE".equalsIgnoreCase(operation))) {
            try {
                String snapshotJson;
                try {
                    // Serializes the entity itself rather than the trimmed change-log map, so
                    // favorite and storagePath stay in the snapshot. A lazy-loading failure falls
                    // back to the same minimal fields as the payload.
                    snapshotJson = writeRethrowingLazy(entity);
                } catch (LazyInitializationException lie) {

                    Map<String, Object> safe = new HashMap<>();
                    safe.put("id", getEntityId(entity));
                    safe.put("type", entity.getClass().getSimpleName().toUpperCase(Locale.ROOT));
                    if (entity instanceof WorkspaceItem wi) {
                        safe.put("name", wi.getName());
                        safe.put("parentId", wi.getParentId());
                        safe.put("parentType", wi.getParentType() != null ? wi.getParentType().name() : null);
                        safe.put("deleted", wi.isDeleted());
                        safe.put("public", wi.isPublic());
                        safe.put("updatedAt", wi.getUpdatedAt());
                        if (wi instanceof Page p) {
                            safe.put("title", p.getTitle());
                            safe.put("icon", p.getIcon());
                        }
                    }
                    snapshotJson = objectMapper.writeValueAsString(safe);
                }

                VersionHistory vh = new VersionHistory();
                vh.setId(UUID.randomUUID());
                // The type is unwrapped from any Hibernate proxy, upper-cased and capped at 128
                // characters.
                vh.setEntityType(normalizeEntityType(entity));
                vh.setEntityId(changeLogEntry.getEntityId());

                // A null version is stored as version 0.
                vh.setVersionNumber(version != null ? version : 0L);
                vh.setChangedBy(userId);
                vh.setDeviceId(normalizedDeviceId);
                vh.setChangedAt(new Date());
                snapshotJson = externalLargeTextStorageService.maybeExternalizeVersionHistorySnapshot(vh.getId(), snapshotJson);
                // Checked after externalization: a blank result or the literal null, which Jackson
                // writes for a null value, is replaced by an empty object.
                if (snapshotJson == null || snapshotJson.trim().isEmpty() || "null".equalsIgnoreCase(snapshotJson.trim())) {

                    snapshotJson = "{}";
                }
                vh.setSnapshotJson(snapshotJson);
                // Origin depends only on whether the caller supplied a device id, not on the
                // resolved id.
                vh.setOrigin(deviceIdWasProvided ? "DESKTOP" : "SERVER");
                // Uses a separate transaction through the write service unless that service is
                // missing or the primary database is SQLite; in those cases the repository saves
                // within the current context.
                if (versionHistoryWriteService != null && !isPrimaryDatasourceSqlite()) {
                    versionHistoryWriteService.saveInNewTransaction(vh);
                } else {
                    versionHistoryRepository.save(vh);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Row counters are null because the row count is fixed at 1 per write.
        recordRuntimeDbStats(
                "change_log.log_change",
                startedAt,
                logChangeCalls,
                logChangeTotalMs,
                logChangeMaxMs,
                logChangeSlowCalls,
                null,
                null,
                1
        );
    }

    /**
     * Jackson wraps failures thrown during conversion, so the cause chain is searched to let a
     * LazyInitializationException reach the caller's fallback; any other exception is rethrown
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> convertRethrowingLazy(Object entity) {
        try {
            return objectMapper.convertValue(entity, Map.class);
        } catch (RuntimeException e) {
            rethrowLazyCause(e);
            throw e;
        }
    }

    /**
     * Same unwrapping for direct serialization, covering both checked Jackson errors and runtime
     * errors.
     */
    private String writeRethrowingLazy(Object entity) throws JsonProcessingException {
        try {
            return objectMapper.writeValueAsString(entity);
        } catch (JsonProcessingException | RuntimeException e) {
            rethrowLazyCause(e);
            throw e;
        }
    }

    /**
     * Throws the first LazyInitializationException found in the cause chain; if none is found it
     * returns normally and the caller rethrows the original exception.
     */
    private static void rethrowLazyCause(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof LazyInitializationException lie) {
                throw lie;
            }
        }
    }

    /**
     * Case-insensitive prefix test on the JDBC URL; a null or empty URL counts as not SQLite.
     */
    private boolean isPrimaryDatasourceSqlite() {
        String url = primaryDatasourceUrl;
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("jdbc:sqlite:");
    }

    /**
     * Checks concrete types first and WorkspaceItem last, so an earlier matching type always wins;
     * any other type throws IllegalArgumentException.
     */
    private <T> UUID getEntityId(T entity) {
        if (entity instanceof Workspace workspace) return workspace.getId();
        if (entity instanceof Page page) return page.getId();
        if (entity instanceof Folder folder) return folder.getId();
        if (entity instanceof Form form) return form.getId();
        if (entity instanceof Flow flow) return flow.getId();
        if (entity instanceof Project project) return project.getId();
        if (entity instanceof Sprint sprint) return sprint.getId();
        if (entity instanceof Milestone milestone) return milestone.getId();
        if (entity instanceof ProjectTask task) return task.getId();
        if (entity instanceof User user) return user.getId();
        if (entity instanceof Device device) return device.getId();
        if (entity instanceof Group group) return group.getId();
        if (entity instanceof Role role) return role.getId();
        if (entity instanceof Permission permission) return permission.getId();
        if (entity instanceof AttachmentPermission attachmentPermission) return attachmentPermission.getId();
        if (entity instanceof Favorite favorite) return favorite.getId();
        if (entity instanceof Comment comment) return comment.getId();
        if (entity instanceof Attachment attachment) return attachment.getId();
        if (entity instanceof CustomField customField) return customField.getId();
        if (entity instanceof FieldOption fieldOption) return fieldOption.getId();
        if (entity instanceof ProjectStatus projectStatus) return projectStatus.getId();
        if (entity instanceof SprintStatus sprintStatus) return sprintStatus.getId();
        if (entity instanceof ItemStatus itemStatus) return itemStatus.getId();
        if (entity instanceof TaskAttributeValue taskAttributeValue) return taskAttributeValue.getId();
        if (entity instanceof TaskLink taskLink) return taskLink.getId();
        if (entity instanceof TaskType taskType) return taskType.getId();
        if (entity instanceof Priority priority) return priority.getId();
        if (entity instanceof Tag tag) return tag.getId();
        if (entity instanceof WorkspaceItem workspaceItem) return workspaceItem.getId();
        throw new IllegalArgumentException("Unsupported entity type: " + entity.getClass().getName());
    }

    /**
     * Hibernate.getClass resolves a proxy to its entity class, so proxies and loaded instances get
     * the same name; a null entity yields UNKNOWN.
     */
    private String normalizeEntityType(Object entity) {
        if (entity == null) {
            return "UNKNOWN";
        }
        String type = Hibernate.getClass(entity).getSimpleName().toUpperCase(Locale.ROOT);
        if (type.length() <= ENTITY_TYPE_MAX_LENGTH) {
            return type;
        }
        return type.substring(0, ENTITY_TYPE_MAX_LENGTH);
    }

    /**
     * Each counter is read on its own, and the averages are computed from the call counts read
     * here.
     */
    public RuntimeDbSnapshot runtimeDbSnapshot() {
        long afterCalls = changesAfterCalls.get();
        long afterSeqCalls = changesAfterSeqCalls.get();
        long writeCalls = logChangeCalls.get();
        return new RuntimeDbSnapshot(
                afterCalls,
                avg(changesAfterTotalMs.get(), afterCalls),
                changesAfterMaxMs.get(),
                changesAfterSlowCalls.get(),
                avg(changesAfterRowsTotal.get(), afterCalls),
                changesAfterRowsMax.get(),
                afterSeqCalls,
                avg(changesAfterSeqTotalMs.get(), afterSeqCalls),
                changesAfterSeqMaxMs.get(),
                changesAfterSeqSlowCalls.get(),
                avg(changesAfterSeqRowsTotal.get(), afterSeqCalls),
                changesAfterSeqRowsMax.get(),
                writeCalls,
                avg(logChangeTotalMs.get(), writeCalls),
                logChangeMaxMs.get(),
                logChangeSlowCalls.get()
        );
    }

    /**
     * Updates the given counters for one call; row counters are optional and skipped when null.
     */
    private void recordRuntimeDbStats(
            String op,
            long startedAtMs,
            AtomicLong calls,
            AtomicLong totalMs,
            AtomicLong maxMs,
            AtomicLong slowCalls,
            AtomicLong rowsTotal,
            AtomicLong rowsMax,
            int rowCount
    ) {
        // Clamped at 0 in case the wall clock moves backward between start and end.
        long took = Math.max(0L, System.currentTimeMillis() - startedAtMs);
        calls.incrementAndGet();
        totalMs.addAndGet(took);
        // accumulateAndGet with max keeps the largest duration even under concurrent updates.
        maxMs.accumulateAndGet(took, Math::max);
        if (rowsTotal != null) {
            rowsTotal.addAndGet(Math.max(0, rowCount));
        }
        if (rowsMax != null) {
            rowsMax.accumulateAndGet(Math.max(0, rowCount), Math::max);
        }
        // The threshold is at least 1 ms; for example, with 250 and a 300 ms call, the slow count
        // rises and the call is logged when diagnostics are on.
        if (took >= Math.max(1L, runtimeDbSlowMs) && slowCalls != null) {
            slowCalls.incrementAndGet();
        }
        if (runtimeDbDiagEnabled && took >= Math.max(1L, runtimeDbSlowMs)) {
            loggingService.logInfo("[SYNC-DB] op=" + op + " durationMs=" + took + " rows=" + Math.max(0, rowCount));
        }
    }

    /**
     * Integer division; for example, 1000 ms over 3 calls gives 333, and 0 calls gives 0 instead
     * of dividing by zero.
     */
    private static long avg(long total, long calls) {
        if (calls <= 0L) {
            return 0L;
        }
        return total / calls;
    }
}
