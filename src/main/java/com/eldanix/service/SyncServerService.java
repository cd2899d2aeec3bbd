/*
 * Applies batches of client change-log entries to the server, and returns pages of server
 * change-log entries filtered to what one user may see. Incoming changes are sorted and
 * deduplicated per user, device and clientOpId by inserting a marker row inside the surrounding
 * transaction. Each change is then sent by operation to EntityManager, which also holds the
 * batch's role and permission item ids only while the batch applies. Outgoing reads page through
 * the log by timestamp or by seq and fetch more raw rows than the limit. For each page they
 * prefetch view rights in one batch and filter every row through a per-call VisibilityEvaluator
 * with bounded LRU caches. Each read adds timing and row counts to shared atomic counters that
 * runtimeVisibilitySnapshot exposes, and a scan that stops early stores the position it reached as
 * a request attribute.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbRequestSqlBudgetContext;
import com.eldanix.model.Actions;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.CustomField;
import com.eldanix.model.Favorite;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.repository.AppliedClientOpRepository;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.EntityManager;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * This is a singleton Spring bean, so the atomic counters below are shared by all requests. All
 * per-request visibility state lives only in the VisibilityEvaluator instances created inside each
 * scan.
 */
@Service
public class SyncServerService {

    /** Request attributes: the seq (or timestamp) a changes scan reached when it stopped before the end of the log. */
    public static final String SCAN_SEQ_ATTRIBUTE = "sync.scanSeq";
    /**
     * Only markScanStop sets these attributes, and the value is the reached position boxed as a
     * Long. It is set only when that position lies beyond the request's own start.
     */
    public static final String SCAN_TS_ATTRIBUTE = "sync.scanTs";

    private final ChangeLogService changeLogService;
    private final EntityManager entityManager;
    private final ChangeLogRepository changeLogRepository;
    private final AppliedClientOpRepository appliedClientOpRepository;
    private final DeviceIdResolver deviceIdResolver;
    private final AccessManager accessManager;
    private final ExternalLargeTextStorageService externalLargeTextStorageService;
    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;
    private final DataSource dataSource;
    private final MeterRegistry meterRegistry;

    /**
     * Gates only the info-level diagnostic log lines. The statistics counters and the slow-call
     * count are updated whether it is on or off.
     */
    @Value("${sync.runtime.visibility.diag-enabled:true}")
    private boolean runtimeVisibilityDiagEnabled;

    /**
     * A whole scan taking at least this many milliseconds counts as slow. A configured value below
     * 1 is treated as 1.
     */
    @Value("${sync.runtime.visibility.slow-ms:1500}")
    private long runtimeVisibilitySlowMs;

    /**
     * Threshold for logging a single page, checked separately against its query time and its
     * filter time. Values below 1 are treated as 1.
     */
    @Value("${sync.runtime.visibility.page-slow-ms:250}")
    private long runtimeVisibilityPageSlowMs;

    /**
     * Per-evaluator cache size, raised to at least 256 in VisibilityEvaluator. The unknown-type
     * set gets a quarter of it, but never fewer than 64 entries.
     */
    @Value("${sync.runtime.visibility.cache-max-entries:5000}")
    private int runtimeVisibilityCacheMaxEntries;

    /**
     * Upper bound on raw pages per scan call, floored at 1. It limits how far one request walks
     * through a log that holds mostly invisible rows.
     */
    @Value("${sync.visibility.max-scan-pages:12}")
    private int syncVisibilityMaxScanPages;

    /**
     * Raw rows fetched per page, relative to the requested limit. It is floored at 1 in
     * computeScanBatch.
     */
    @Value("${sync.visibility.scan-overfetch-multiplier:3}")
    private int syncVisibilityScanOverfetchMultiplier;

    /**
     * Lower clamp on the per-page raw fetch size, floored at 1.
     */
    @Value("${sync.visibility.scan-min-batch:200}")
    private int syncVisibilityScanMinBatch;

    /**
     * Upper clamp on the per-page raw fetch size. If it is configured below the minimum, the
     * minimum wins.
     */
    @Value("${sync.visibility.scan-max-batch:1000}")
    private int syncVisibilityScanMaxBatch;

    /**
     * Running totals and maxima over every visibility scan since startup.
     * runtimeVisibilitySnapshot divides the totals by visibilityCalls to get averages. Each
     * counter is updated atomically on its own, with no lock spanning several of them.
     */
    private final AtomicLong visibilityCalls = new AtomicLong(0);
    private final AtomicLong visibilitySlowCalls = new AtomicLong(0);
    private final AtomicLong visibilityTotalMs = new AtomicLong(0);
    private final AtomicLong visibilityMaxMs = new AtomicLong(0);
    private final AtomicLong visibilityPagesTotal = new AtomicLong(0);
    private final AtomicLong visibilityPagesMax = new AtomicLong(0);
    private final AtomicLong visibilityRawRowsTotal = new AtomicLong(0);
    private final AtomicLong visibilityRawRowsMax = new AtomicLong(0);
    private final AtomicLong visibilityVisibleRowsTotal = new AtomicLong(0);
    private final AtomicLong visibilityVisibleRowsMax = new AtomicLong(0);
    private final AtomicLong visibilityPageQueryMaxMs = new AtomicLong(0);
    private final AtomicLong visibilityPageFilterMaxMs = new AtomicLong(0);

    public SyncServerService(ChangeLogService changeLogService,
                             EntityManager entityManager,
                             ChangeLogRepository changeLogRepository,
                             AppliedClientOpRepository appliedClientOpRepository,
                             DeviceIdResolver deviceIdResolver,
                             AccessManager accessManager,
                             ExternalLargeTextStorageService externalLargeTextStorageService,
                             ObjectMapper objectMapper,
                             LoggingService loggingService,
                             DataSource dataSource,
                             MeterRegistry meterRegistry) {
        this.changeLogService = changeLogService;
        this.entityManager = entityManager;
        this.changeLogRepository = changeLogRepository;
        this.appliedClientOpRepository = appliedClientOpRepository;
        this.deviceIdResolver = deviceIdResolver;
        this.accessManager = accessManager;
        this.externalLargeTextStorageService = externalLargeTextStorageService;
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
        this.dataSource = dataSource;
        this.meterRegistry = meterRegistry;
    }

    /**
     * Passes the candidate as a string, or null, to DeviceIdResolver. All dedupe markers and log
     * reads then use whatever id that resolver returns.
     */
    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        return this.deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    /**
     * A null, zero or negative limit gives the default 500, and larger values are capped at 1000.
     * For example, 40 stays 40 and 2500 becomes 1000.
     */
    private static int normalizeLimit(Integer limit) {
        if (limit == null || limit <= 0) {
            return 500;
        }
        return Math.min(limit, 1000);
    }

    /**
     * Raw rows per page are the limit times the overfetch multiplier, clamped into [minBatch,
     * maxBatch]. The product is computed as a long so a large multiplier cannot overflow an int,
     * and the clamp keeps the result within int range. With the defaults, a limit of 500 gives
     * 1500, clamped to 1000, and a limit of 40 gives 120, raised to 200.
     */
    int computeScanBatch(int effectiveLimit) {
        int safeLimit = Math.max(1, effectiveLimit);
        int multiplier = Math.max(1, syncVisibilityScanOverfetchMultiplier);
        int minBatch = Math.max(1, syncVisibilityScanMinBatch);
        int maxBatch = Math.max(minBatch, syncVisibilityScanMaxBatch);
        long computed = (long) safeLimit * (long) multiplier;
        long clamped = Math.max(minBatch, Math.min(maxBatch, computed));
        return (int) clamped;
    }

    /**
     * Limits the metric tag to two values: any op string other than changes_after_seq is tagged
     * changes_after. This keeps the number of distinct counters fixed.
     */
    private String normalizePrefetchOp(String op) {
        return "changes_after_seq".equals(op) ? "changes_after_seq" : "changes_after";
    }

    /**
     * The whole batch runs in one transaction, so the dedupe markers and the applied changes
     * commit or roll back together. Under Spring's default rules, an unchecked exception from any
     * entry undoes every earlier entry of the batch, markers included.
     */
    @Transactional
    public void applyChangesFromClient(List<ChangeLogEntryDTO> changes, UUID userId, UUID deviceId) throws Exception {
        if (changes == null || changes.isEmpty()) return;
        // The device id is resolved once, so every marker and every apply in the batch use the
        // same id. The sort below works in place on the caller's list: entries with a null seq or
        // timestamp go after those with values, and a null clientOpId ties as an empty string.
        UUID dev = normalizeDeviceId(deviceId);

        // Sort by client sequence (logical), then timestamp, then clientOpId for stable order
        changes.sort(Comparator
                .comparing(ChangeLogEntryDTO::getSeq, Comparator.nullsLast(Long::compareTo))
                .thenComparing(ChangeLogEntryDTO::getTimestamp, Comparator.nullsLast(Long::compareTo))
                .thenComparing(c -> c.getClientOpId() != null ? c.getClientOpId() : ""));

        // Build bootstrap-skip set from explicit role/permission rows in this same batch.
        Set<UUID> explicitAclItemIds = extractExplicitAclItemIds(changes);
        // The set is registered before the loop and cleared in the finally, so it is present only
        // while this batch applies, even when an entry throws. How the set is used is decided
        // inside EntityManager.
        entityManager.setSyncAclBootstrapSkipItems(explicitAclItemIds);
        try {
            for (ChangeLogEntryDTO dto : changes) {
                String clientOpId = dto.getClientOpId();
                if (clientOpId != null) {
                    clientOpId = clientOpId.trim();
                }
                // The op id is trimmed first, so " abc" and "abc" count as the same operation. A
                // missing or blank id skips dedupe and always applies. An op already recorded for
                // this user and device is skipped silently and does not stop the rest of the
                // batch.
                if (clientOpId != null && !clientOpId.isEmpty() && !tryMarkApplied(userId, dev, clientOpId)) {
                    // This op has already been applied (and recorded) for this user+device.
                    continue;
                }
                try {
                    // Only IllegalArgumentException is rewrapped, with the failing entity id and
                    // op id appended to the message. Other exceptions propagate unchanged, and in
                    // both cases the marker just inserted for this op is rolled back along with
                    // the transaction.
                    applySingleChange(dto, userId, dev);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(e.getMessage() +
                            " [failedEntityId=" + dto.getEntityId() +
                            " failedClientOpId=" + clientOpId + "]", e);
                }
            }
        } finally {
            entityManager.clearSyncAclBootstrapSkipItems();
        }
    }

    /**
     * Collects the workspace item ids named by ROLE or PERMISSION entries in the batch. Entries of
     * other types, with no data, with unparseable JSON or with a non-UUID item id are skipped
     * without failing the batch. Insertion order is kept and duplicates collapse; for example, two
     * PERMISSION rows for item A and one ROLE row for item B give {A, B}.
     */
    private Set<UUID> extractExplicitAclItemIds(List<ChangeLogEntryDTO> changes) {
        if (changes == null || changes.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> itemIds = new LinkedHashSet<>();
        for (ChangeLogEntryDTO dto : changes) {
            if (dto == null || dto.getEntityType() == null || dto.getData() == null) {
                continue;
            }
            // The type is trimmed and upper-cased with the root locale, so " role" and
            // "Permission" both match regardless of the server's default locale.
            String type = dto.getEntityType().trim().toUpperCase(Locale.ROOT);
            if (!"ROLE".equals(type) && !"PERMISSION".equals(type)) {
                continue;
            }
            try {
                Map<String, Object> payload = objectMapper.readValue(
                        dto.getData(),
                        new TypeReference<Map<String, Object>>() {}
                );
                if (payload == null) {
                    continue;
                }
                // The camelCase key is preferred, and the snake_case key is read only when the
                // camelCase one is absent or null.
                Object rawItemId = payload.get("workspaceItemId");
                if (rawItemId == null) {
                    rawItemId = payload.get("workspace_item_id");
                }
                if (rawItemId == null) {
                    continue;
                }
                // String.valueOf lets a non-string JSON value reach UUID.fromString. If that value
                // is not a UUID, the catch below drops it.
                itemIds.add(UUID.fromString(String.valueOf(rawItemId)));
            } catch (Exception ignored) {
                // Invalid role/permission payload should not block ordinary batch apply.
            }
        }
        return itemIds;
    }

    /**
     * Records that a client operation has been applied for (userId, deviceId, clientOpId).
     * <p>
     * Zamysl (soubezne requesty):
     * - Klient muze poslat stejny batch znovu (retry) -> bez dedupe by se apply zpracoval 2x.
     * - Proto "claim" musi byt paralelne bezpecny: jen jeden thread uspeje vlozit
     *   (user_id, device_id, client_op_id), ostatni narazi na constraint a tento change preskoci.
     */
    private boolean tryMarkApplied(UUID userId, UUID deviceId, String clientOpId) {
        // Postup:
        // 1) Fast-path: marker bez user_id pro device+opId -> duplicate => return false.
        // 2) Fast-path: marker pro user+device+opId -> duplicate => return false.
        // 3) Claim: INSERT markeru.
        //    - uspech => "claim"
        //    - konflikt (constraint violation) => return false
        if (userId == null) {
            // Unlike a missing device or op id, a null userId throws here instead of letting the
            // change apply without dedupe.
            throw new NullPointerException("userId");
        }
        if (deviceId == null || clientOpId == null || clientOpId.isBlank()) {
            // Bez kontextu (user+device+opId) nejde dedupe; fail-open, aby apply mohlo probehnout.
            return true;
        }

        // A marker stored with no user for this device and op also counts as a duplicate. Such a
        // marker blocks the op for every user applying from that device.
        if (appliedClientOpRepository.existsByUserIdIsNullAndDeviceIdAndClientOpId(deviceId, clientOpId)) {
            return false;
        }

        // These lookups are only a fast path: two concurrent requests can both pass them. The
        // insert below therefore still decides the race through the database constraint.
        if (appliedClientOpRepository.existsByUserIdAndDeviceIdAndClientOpId(userId, deviceId, clientOpId)) {
            return false;
        }

        // Nativni JDBC insert; duplicity (soubezne requesty) chyti DB constraint a my vratime false.
        Connection c = DataSourceUtils.getConnection(dataSource);
        // DataSourceUtils hands back the connection bound to the current Spring transaction, so
        // this insert joins the transaction of applyChangesFromClient instead of committing on its
        // own. releaseConnection in the finally then leaves that bound connection open for the
        // rest of the batch.
        Savepoint sp = null;
        try {
            // Savepoint umozni "try insert" pattern a pri konfliktu se vratit zpet bez dopadu na zbytek tx.
            sp = c.setSavepoint("sp_applied_client_op");

            // Every UUID, including the generated row id, is bound as a string. applied_at is the
            // server clock at insert time.
            String sql = "INSERT INTO applied_client_ops (id, applied_at, client_op_id, device_id, user_id) " +
                         "VALUES (?,?,?,?,?)";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                ps.setString(3, clientOpId);
                ps.setString(4, deviceId.toString());
                ps.setString(5, userId.toString());
                ps.executeUpdate();
            }

            // Releasing the savepoint after a successful insert stops savepoints from piling up,
            // since a long batch takes one per applied op.
            c.releaseSavepoint(sp);
            return true;
        } catch (SQLException e) {
            // Rollback to savepoint so tx remains usable.
            if (sp != null) {
                try {
                    // Rolling back to the savepoint undoes only the failed insert, so earlier
                    // markers and changes in the batch survive. Errors during this cleanup are
                    // swallowed so that the original SQLException decides the outcome.
                    c.rollback(sp);
                    c.releaseSavepoint(sp);
                } catch (SQLException ignore) {
                    // ignore
                }
            }

            // Treat ANY integrity constraint violation as duplicate:
            //  - SQLState class 23xxx
            //  - SQLIntegrityConstraintViolationException
            if (isConstraintViolation(e)) {
                return false;
            }
            // Any other SQL failure becomes Spring's unchecked DataIntegrityViolationException.
            // That propagates out of applyChangesFromClient and rolls the batch back.
            throw new DataIntegrityViolationException(
                    "Failed to insert applied_client_ops marker", e);
        } finally {
            DataSourceUtils.releaseConnection(c, dataSource);
        }
    }

	/**
	 * Either the JDBC subclass or any SQLState starting with 23 counts as a violation. For
	 * example, state "23000" gives true and "42000" gives false, and a null state gives true only
	 * when the subclass matches.
	 */
	private static boolean isConstraintViolation(SQLException e) {
		if (e instanceof SQLIntegrityConstraintViolationException) {
		    return true;
		}
		String state = e.getSQLState();
		return state != null && state.startsWith("23");
	}

    /**
     * The operation is trimmed and upper-cased before matching Actions, so " update " works. A
     * null operation (which fails on trim) and an unknown name both become
     * IllegalArgumentException, and the caller then tags it with the entity id and op id.
     */
    private void applySingleChange(ChangeLogEntryDTO dto, UUID userId, UUID deviceId) throws Exception {
        Actions op;
        try {
            op = Actions.valueOf(dto.getOperation().trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid operation: " + dto.getOperation());
        }

        switch (op) {
            case CREATE -> entityManager.applyCreateChange(dto.getEntityType(), dto.getEntityId(), dto.getData(), userId, deviceId, dto.getVersion());
            case UPDATE -> entityManager.applyUpdateChange(dto.getEntityType(), dto.getEntityId(), dto.getData(), userId, deviceId, dto.getVersion());
            case DELETE -> entityManager.applyDeleteChange(dto.getEntityType(), dto.getEntityId(), dto.getData(), userId, deviceId, dto.getVersion());
            // Reached only by Actions constants other than CREATE, UPDATE and DELETE.
            default -> throw new IllegalArgumentException("Unknown operation: " + dto.getOperation());
        }
    }

    /**
     * Returns at most the normalized limit of visible changes after lastTimestamp, for the
     * resolved device. It fetches raw pages of computeScanBatch rows and keeps only the entries
     * VisibilityEvaluator allows. For example, with a limit of 100 the batch is 300; if only 20 of
     * the first 300 rows are visible, the next page starts from the last raw row's timestamp.
     */
    public List<ChangeLogEntry> getServerChangesAfter(UUID userId, Long lastTimestamp, UUID requestingDeviceId, Integer limit) {
        long startedAtMs = System.currentTimeMillis();
        UUID dev = normalizeDeviceId(requestingDeviceId);
        int effectiveLimit = normalizeLimit(limit);
        int scanBatch = computeScanBatch(effectiveLimit);
        int maxScanPages = Math.max(1, syncVisibilityMaxScanPages);

        VisibilityEvaluator evaluator = new VisibilityEvaluator(userId);
        // A null lastTimestamp starts the scan from 0, and markScanStop compares the reached
        // position against that same 0.
        long cursorTs = (lastTimestamp == null) ? 0L : lastTimestamp;
        List<ChangeLogEntry> out = new ArrayList<>(effectiveLimit);
        int scannedPages = 0;
        int scannedRawRows = 0;
        long maxPageQueryMs = 0;
        long maxPageFilterMs = 0;

        // The scan stops at the page budget or the request's query budget, once the limit is
        // filled, on an empty page, on a short page, or when the cursor stops advancing. With
        // defaults, up to 12 pages of 1000 raw rows are scanned in one call.
        boolean reachedEnd = false;
        for (int page = 0; page < maxScanPages && out.size() < effectiveLimit && !DbRequestSqlBudgetContext.isOverBudget(); page++) {
            // The cursor value before this page is kept to detect a page that does not move the
            // cursor forward.
            long previousCursorTs = cursorTs;
            long pageQueryStartedAt = System.currentTimeMillis();
            List<ChangeLogEntry> raw = changeLogService.getChangesAfter(cursorTs, dev, scanBatch);
            long pageQueryMs = Math.max(0, System.currentTimeMillis() - pageQueryStartedAt);
            maxPageQueryMs = Math.max(maxPageQueryMs, pageQueryMs);
            scannedPages++;
            scannedRawRows += raw.size();
            if (raw.isEmpty()) {
                reachedEnd = true;
                break;
            }

            // The cursor moves to the last raw row's timestamp, never backwards, so filtered-out
            // rows are not fetched again. A null timestamp on that row leaves the cursor where it
            // was.
            ChangeLogEntry last = raw.get(raw.size() - 1);
            Long lastTs = last.getTimestamp();
            if (lastTs != null) {
                cursorTs = Math.max(cursorTs, lastTs);
            }

            long filterStartedAt = System.currentTimeMillis();
            // Prefetching the whole page in one batch call lets most canView lookups in the loop
            // below hit the cache instead of querying one item at a time.
            evaluator.prefetchCanViewForRawPage(raw, "changes_after");
            for (ChangeLogEntry e : raw) {
                if (!evaluator.isVisible(e)) continue;
                out.add(e);
                // The loop stops as soon as the limit is filled, and the remaining rows of this
                // page are not examined.
                if (out.size() == effectiveLimit) {
                    break;
                }
            }
            long pageFilterMs = Math.max(0, System.currentTimeMillis() - filterStartedAt);
            maxPageFilterMs = Math.max(maxPageFilterMs, pageFilterMs);
            // The slow-page threshold is checked separately against the query time and the filter
            // time. The logged visibleRows is the running total across pages, not this page's
            // count.
            if (runtimeVisibilityDiagEnabled && (pageQueryMs >= Math.max(1, runtimeVisibilityPageSlowMs)
                    || pageFilterMs >= Math.max(1, runtimeVisibilityPageSlowMs))) {
                loggingService.logInfo("[SYNC-DIAG-SERVER] visibility-page op=changes_after page=" + (page + 1)
                        + " queryMs=" + pageQueryMs
                        + " filterMs=" + pageFilterMs
                        + " rawRows=" + raw.size()
                        + " visibleRows=" + out.size()
                        + " cursorTs=" + cursorTs);
            }

            // A page shorter than the batch means the log had no more rows to give, so the scan
            // counts as having reached the end.
            if (raw.size() < scanBatch) {
                reachedEnd = true;
                break;
            }
            // When every row of a full page shares the cursor's timestamp, or the last row has
            // none, the cursor cannot move. The scan stops here instead of asking again from the
            // same cursor.
            if (cursorTs <= previousCursorTs) {
                if (runtimeVisibilityDiagEnabled) {
                    loggingService.logInfo("[SYNC-DIAG-SERVER] visibility-page-stop op=changes_after"
                            + " reason=no_cursor_progress"
                            + " page=" + (page + 1)
                            + " cursorTs=" + cursorTs
                            + " rawRows=" + raw.size());
                }
                break;
            }
        }

        recordVisibilityStats("changes_after", startedAtMs, scannedPages, scannedRawRows, out.size(), maxPageQueryMs, maxPageFilterMs);
        // An early stop with a non-full result publishes the timestamp reached. Early stops come
        // from the page budget, the query budget or no progress. A full result, or a scan that
        // reached the end of the log, publishes nothing.
        if (!reachedEnd && out.size() < effectiveLimit) {
            markScanStop(SCAN_TS_ATTRIBUTE, lastTimestamp, cursorTs);
        }
        return out;
    }

    /**
     * Runs the same scan as getServerChangesAfter, but with the log seq as the cursor. A null
     * afterSeq starts at 0, and the stop position is stored under SCAN_SEQ_ATTRIBUTE.
     */
    public List<ChangeLogEntry> getServerChangesAfterSeq(UUID userId, Long afterSeq, UUID requestingDeviceId, Integer limit) {
        long startedAtMs = System.currentTimeMillis();
        UUID dev = normalizeDeviceId(requestingDeviceId);
        int effectiveLimit = normalizeLimit(limit);
        int scanBatch = computeScanBatch(effectiveLimit);
        int maxScanPages = Math.max(1, syncVisibilityMaxScanPages);

        VisibilityEvaluator evaluator = new VisibilityEvaluator(userId);
        long cursor = (afterSeq == null) ? 0L : afterSeq;
        List<ChangeLogEntry> out = new ArrayList<>(effectiveLimit);
        int scannedPages = 0;
        int scannedRawRows = 0;
        long maxPageQueryMs = 0;
        long maxPageFilterMs = 0;

        boolean reachedEnd = false;
        // Each page's access checks cost statements, so no new page starts once the request's query
        // budget is spent (it is refused only past a multiple of it).
        for (int page = 0; page < maxScanPages && out.size() < effectiveLimit && !DbRequestSqlBudgetContext.isOverBudget(); page++) {
            long previousCursorSeq = cursor;
            long pageQueryStartedAt = System.currentTimeMillis();
            List<ChangeLogEntry> raw = changeLogService.getChangesAfterSeq(cursor, dev, scanBatch);
            long pageQueryMs = Math.max(0, System.currentTimeMillis() - pageQueryStartedAt);
            maxPageQueryMs = Math.max(maxPageQueryMs, pageQueryMs);
            scannedPages++;
            scannedRawRows += raw.size();
            if (raw.isEmpty()) {
                reachedEnd = true;
                break;
            }

            // Only the last raw row's seq moves the cursor, and Math.max keeps the cursor from
            // going backwards.
            ChangeLogEntry last = raw.get(raw.size() - 1);
            Long lastSeq = last.getSeq();
            if (lastSeq != null) {
                cursor = Math.max(cursor, lastSeq);
            }

            long filterStartedAt = System.currentTimeMillis();
            evaluator.prefetchCanViewForRawPage(raw, "changes_after_seq");
            for (ChangeLogEntry e : raw) {
                if (!evaluator.isVisible(e)) continue;
                out.add(e);
                if (out.size() == effectiveLimit) {
                    break;
                }
            }
            long pageFilterMs = Math.max(0, System.currentTimeMillis() - filterStartedAt);
            maxPageFilterMs = Math.max(maxPageFilterMs, pageFilterMs);
            if (runtimeVisibilityDiagEnabled && (pageQueryMs >= Math.max(1, runtimeVisibilityPageSlowMs)
                    || pageFilterMs >= Math.max(1, runtimeVisibilityPageSlowMs))) {
                loggingService.logInfo("[SYNC-DIAG-SERVER] visibility-page op=changes_after_seq page=" + (page + 1)
                        + " queryMs=" + pageQueryMs
                        + " filterMs=" + pageFilterMs
                        + " rawRows=" + raw.size()
                        + " visibleRows=" + out.size()
                        + " cursorSeq=" + cursor);
            }

            if (raw.size() < scanBatch) {
                reachedEnd = true;
                break;
            }
            // For example, a full page whose last row has a null seq leaves the cursor unchanged
            // and ends the scan here.
            if (cursor <= previousCursorSeq) {
                if (runtimeVisibilityDiagEnabled) {
                    loggingService.logInfo("[SYNC-DIAG-SERVER] visibility-page-stop op=changes_after_seq"
                            + " reason=no_cursor_progress"
                            + " page=" + (page + 1)
                            + " cursorSeq=" + cursor
                            + " rawRows=" + raw.size());
                }
                break;
            }
        }

        recordVisibilityStats("changes_after_seq", startedAtMs, scannedPages, scannedRawRows, out.size(), maxPageQueryMs, maxPageFilterMs);
        if (!reachedEnd && out.size() < effectiveLimit) {
            markScanStop(SCAN_SEQ_ATTRIBUTE, afterSeq, cursor);
        }
        return out;
    }

    /**
     * A scan that stopped short of the log's end without filling the page names the position it
     * reached, so the client goes on from there instead of asking for the same rows again. A scan
     * that did not get past its start (rows sharing one timestamp) names none.
     */
    private static void markScanStop(String attribute, Long start, long position) {
        // Outside a web request there are no bound RequestAttributes, and nothing is recorded. For
        // example, start 100 reaching 340 stores 340, while a null start with position 0 stores
        // nothing, because the comparison is strictly greater.
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (request != null && position > (start == null ? 0L : start)) {
            request.setAttribute(attribute, position, RequestAttributes.SCOPE_REQUEST);
        }
    }

    public long getServerMaxSeq() {
        return changeLogService.getMaxSeq();
    }

    /**
     * An empty log, where the repository returns a null minimum, reports 0.
     */
    public long getServerMinSeq() {
        Long min = changeLogRepository.getMinSeq();
        return (min == null) ? 0L : min;
    }

    /**
     * Averages are integer divisions of the totals by calls, truncated; for example, 1005 ms over
     * 4 calls gives 251. With no calls yet, every average is 0. Each counter is read separately.
     */
    public RuntimeVisibilitySnapshot runtimeVisibilitySnapshot() {
        long calls = visibilityCalls.get();
        return new RuntimeVisibilitySnapshot(
                calls,
                visibilitySlowCalls.get(),
                avg(visibilityTotalMs.get(), calls),
                visibilityMaxMs.get(),
                avg(visibilityPagesTotal.get(), calls),
                visibilityPagesMax.get(),
                avg(visibilityRawRowsTotal.get(), calls),
                visibilityRawRowsMax.get(),
                avg(visibilityVisibleRowsTotal.get(), calls),
                visibilityVisibleRowsMax.get(),
                visibilityPageQueryMaxMs.get(),
                visibilityPageFilterMaxMs.get()
        );
    }

    /**
     * Called once at the end of every scan, and the duration includes device resolution and all
     * pages. Negative inputs are floored at 0 before they are added. accumulateAndGet with
     * Math::max keeps concurrent scans from overwriting a larger maximum.
     */
    private void recordVisibilityStats(String op,
                                       long startedAtMs,
                                       int pages,
                                       int rawRows,
                                       int visibleRows,
                                       long maxPageQueryMs,
                                       long maxPageFilterMs) {
        long took = Math.max(0, System.currentTimeMillis() - startedAtMs);
        visibilityCalls.incrementAndGet();
        visibilityTotalMs.addAndGet(took);
        visibilityMaxMs.accumulateAndGet(took, Math::max);
        visibilityPagesTotal.addAndGet(Math.max(0, pages));
        visibilityPagesMax.accumulateAndGet(Math.max(0, pages), Math::max);
        visibilityRawRowsTotal.addAndGet(Math.max(0, rawRows));
        visibilityRawRowsMax.accumulateAndGet(Math.max(0, rawRows), Math::max);
        visibilityVisibleRowsTotal.addAndGet(Math.max(0, visibleRows));
        visibilityVisibleRowsMax.accumulateAndGet(Math.max(0, visibleRows), Math::max);
        visibilityPageQueryMaxMs.accumulateAndGet(Math.max(0, maxPageQueryMs), Math::max);
        visibilityPageFilterMaxMs.accumulateAndGet(Math.max(0, maxPageFilterMs), Math::max);

        // The slow-call counter increases even when diagnostics are off; only the log line depends
        // on the flag.
        if (took >= Math.max(1, runtimeVisibilitySlowMs)) {
            visibilitySlowCalls.incrementAndGet();
            if (runtimeVisibilityDiagEnabled) {
                loggingService.logInfo("[SYNC-DIAG-SERVER] visibility-tail op=" + op
                        + " durationMs=" + took
                        + " pages=" + pages
                        + " rawRows=" + rawRows
                        + " visibleRows=" + visibleRows
                        + " maxPageQueryMs=" + maxPageQueryMs
                        + " maxPageFilterMs=" + maxPageFilterMs);
            }
        }
    }

    private static long avg(long total, long calls) {
        if (calls <= 0) {
            return 0L;
        }
        return total / calls;
    }

    /**
     * Immutable view built by runtimeVisibilitySnapshot. All durations are in milliseconds, and
     * the averages are per scan call.
     */
    public record RuntimeVisibilitySnapshot(
            long calls,
            long slowCalls,
            long avgDurationMs,
            long maxDurationMs,
            long avgPages,
            long maxPages,
            long avgRawRows,
            long maxRawRows,
            long avgVisibleRows,
            long maxVisibleRows,
            long maxPageQueryMs,
            long maxPageFilterMs) {
    }

    /**
     * Builds an access-ordered LinkedHashMap (the third constructor argument is true), so each get
     * or put refreshes an entry's recency. Once the size exceeds cap, the entry touched longest
     * ago is evicted. The cap is at least 64; for example, with cap 256, inserting the 257th key
     * drops the least recently used one. The map has no synchronization and is used inside a
     * single evaluator.
     */
    private static <K, V> LinkedHashMap<K, V> boundedLruMap(int maxEntries) {
        int cap = Math.max(64, maxEntries);
        return new LinkedHashMap<K, V>(cap + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > cap;
            }
        };
    }

    /**
     * The set is a view over such a map, so add and contains refresh recency and the set is
     * bounded and evicted in the same way.
     */
    private static Set<String> boundedLruSet(int maxEntries) {
        LinkedHashMap<String, Boolean> map = boundedLruMap(maxEntries);
        return Collections.newSetFromMap(map);
    }

    /**
     * Per-call visibility filter for one user, created fresh in every scan so its caches never
     * outlive a request or mix users. A null user, a blank type, a missing entity id and an
     * unknown type all deny.
     */
    private final class VisibilityEvaluator {
        private final UUID userId;
        private final String userIdStr;
        /**
         * Maps an item id to whether the user may view it. Both the batch prefetch and canView
         * fill it, and denies are cached as well as allows.
         */
        private final Map<UUID, Boolean> viewCache;
        private final Map<UUID, Boolean> groupMembershipCache;
        /**
         * Keyed by log entry id, so resolveVisibilityCandidateItemId and isVisible share one parse
         * of each entry's payload.
         */
        private final Map<UUID, Map<String, Object>> parsedDataCache;
        /**
         * Holds an Optional so that a custom field known to have no parent is cached too. A null
         * from get then still means the field has not been looked up.
         */
        private final Map<UUID, Optional<UUID>> customFieldParentCache;
        /**
         * Makes the unknown-type log line appear once per type in each evaluator, as long as the
         * type has not been evicted.
         */
        private final Set<String> unknownTypeWarned;

        private VisibilityEvaluator(UUID userId) {
            this.userId = userId;
            this.userIdStr = (userId == null) ? null : userId.toString();
            int cacheCap = Math.max(256, runtimeVisibilityCacheMaxEntries);
            this.viewCache = boundedLruMap(cacheCap);
            this.groupMembershipCache = boundedLruMap(cacheCap);
            this.parsedDataCache = boundedLruMap(cacheCap);
            this.customFieldParentCache = boundedLruMap(cacheCap);
            this.unknownTypeWarned = boundedLruSet(Math.max(64, cacheCap / 4));
        }

        /**
         * Finds the item each entry's visibility depends on and skips items already cached. It
         * then asks AccessManager for all of them in one batch, so isVisible later reads from
         * viewCache. The calls counter increases even when the page yields nothing to fetch.
         */
        void prefetchCanViewForRawPage(List<ChangeLogEntry> raw, String op) {
            String opTag = normalizePrefetchOp(op);
            meterRegistry.counter("sync.visibility.prefetch.calls", "op", opTag).increment();
            if (raw == null || raw.isEmpty() || userId == null) {
                return;
            }

            Set<UUID> candidateItemIds = new LinkedHashSet<>();
            for (ChangeLogEntry entry : raw) {
                UUID candidateItemId = resolveVisibilityCandidateItemId(entry);
                // The LinkedHashSet collapses repeated item ids, so an item touched by many rows
                // in a page is checked once.
                if (candidateItemId == null || viewCache.containsKey(candidateItemId)) {
                    continue;
                }
                candidateItemIds.add(candidateItemId);
            }
            if (!candidateItemIds.isEmpty()) {
                meterRegistry.counter("sync.visibility.prefetch.items", "op", opTag).increment(candidateItemIds.size());
            }
            if (candidateItemIds.isEmpty()) {
                return;
            }

            AccessManager.BatchViewResult batch = accessManager.hasViewNoPublicNoPinBatchDetailedFastDeny(userId, candidateItemIds);
            for (java.util.Map.Entry<UUID, Boolean> e : batch.results().entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                // A null value in the batch result is stored as false, so the item is denied.
                viewCache.put(e.getKey(), Boolean.TRUE.equals(e.getValue()));
            }
            if (batch.fastAllowCount() > 0) {
                meterRegistry.counter("sync.visibility.prefetch.fast_allow", "op", opTag).increment(batch.fastAllowCount());
            }
            // The fast-deny count is derived as results minus fast allows minus fallbacks, floored
            // at 0. For example, 50 results with 30 fast allows and 5 fallbacks gives 15 fast
            // denies.
            int fastDenyCount = Math.max(0, batch.results().size() - batch.fastAllowCount() - batch.fallbackCount());
            if (fastDenyCount > 0) {
                meterRegistry.counter("sync.visibility.prefetch.fast_deny", "op", opTag).increment(fastDenyCount);
            }
            if (batch.fallbackCount() > 0) {
                meterRegistry.counter("sync.visibility.prefetch.fallback", "op", opTag).increment(batch.fallbackCount());
            }
        }

        /**
         * Follows the same per-type item lookup that isVisible uses, so prefetch fetches the ids
         * canView will later ask for. Types that do not resolve to a single item here, such as
         * USER, DEVICE, FAVORITE, GROUP, ROLE and PERMISSION, return null and are left to
         * isVisible. If one switch changes without the other, prefetch misses and canView falls
         * back to single lookups.
         */
        private UUID resolveVisibilityCandidateItemId(ChangeLogEntry entry) {
            if (entry == null) {
                return null;
            }
            String rawType = entry.getEntityType();
            if (rawType == null || rawType.isBlank()) {
                return null;
            }
            String type = rawType.trim().toUpperCase(Locale.ROOT);
            UUID entityId = entry.getEntityId();
            if (entityId == null) {
                return null;
            }

            // An entity type that has a ParentType is itself a workspace item, so its own id is
            // the item to check.
            ParentType parentType = entityManager.getParentTypeForEntityType(type);
            if (parentType != null) {
                return entityId;
            }

            Map<String, Object> data = parseData(entry);
            return switch (type) {
                case "COMMENT", "ATTACHMENT" -> getUuid(data, "parentId", "parent_id");
                case "TASKLINK" -> getUuid(data, "sourceTaskId", "source_task_id", "taskId", "task_id");
                // parentId in the payload wins. Otherwise the custom field is loaded to find its
                // parent, and that lookup is cached per field.
                case "FIELDOPTION" -> {
                    UUID parentId = getUuid(data, "parentId", "parent_id");
                    if (parentId != null) {
                        yield parentId;
                    }
                    UUID customFieldId = getUuid(data, "customFieldId", "custom_field_id");
                    if (customFieldId != null) {
                        yield resolveCustomFieldParentId(customFieldId);
                    }
                    yield null;
                }
                case "CUSTOMFIELD", "TASKATTRIBUTEVALUE", "ITEMSTATUS", "TASKTYPE",
                        "PRIORITY", "PROJECTSTATUS", "SPRINTSTATUS" -> getUuid(data, "parentId", "parent_id");
                default -> null;
            };
        }

        /**
         * Decides per entry whether the user may receive it. Workspace items and child records
         * depend on view rights for the item. Users, devices and favorites depend on ownership,
         * and groups, roles and permissions on membership or assignment.
         */
        boolean isVisible(ChangeLogEntry entry) {
            if (entry == null) return false;
            if (userId == null || userIdStr == null) return false;

            String rawType = entry.getEntityType();
            if (rawType == null || rawType.isBlank()) return false;
            UUID entityId = entry.getEntityId();
            if (entityId == null) return false;

            // IMPORTANT:
            // Pokud uzivatel nema VIEW na parent/item,
            // nesmi dostat ani change-log z jeho podstromu (komentare/atd.).
            String type = rawType.trim().toUpperCase(Locale.ROOT);

            ParentType parentType = entityManager.getParentTypeForEntityType(type);
            if (parentType != null) {
                // Workspace-item entity
                return canView(entityId);
            }

            return switch (type) {
                // A USER entry is visible only when it is the requesting user's own record.
                case "USER" -> Objects.equals(entityId, userId);
                case "DEVICE" -> isDeviceOwnedByUser(entry);
                case "FAVORITE" -> isFavoriteOwnedByUser(entry);
                case "GROUP" -> isGroupVisible(entry);
                case "ROLE" -> isRoleVisible(entry);
                case "PERMISSION" -> isPermissionVisible(entry);

                // A comment or attachment whose payload has no parent id is denied, because there
                // is no item to check.
                case "COMMENT", "ATTACHMENT" -> {
                    UUID parentId = getUuid(parseData(entry), "parentId", "parent_id");
                    yield parentId != null && canView(parentId);
                }
                // The source task is checked, trying four key spellings in order; the other end of
                // the link is not checked.
                case "TASKLINK" -> {
                    UUID sourceTaskId = getUuid(parseData(entry), "sourceTaskId", "source_task_id", "taskId", "task_id");
                    yield sourceTaskId != null && canView(sourceTaskId);
                }
                case "FIELDOPTION" -> {
                    Map<String, Object> data = parseData(entry);
                    UUID parentId = getUuid(data, "parentId", "parent_id");
                    if (parentId != null) {
                        yield canView(parentId);
                    }
                    // Fallback: fieldoption payload muze nest jen custom_field_id; parent item pak dohledame pres customfield.
                    UUID customFieldId = getUuid(data, "customFieldId", "custom_field_id");
                    if (customFieldId != null) {
                        UUID cfParent = resolveCustomFieldParentId(customFieldId);
                        yield cfParent != null && canView(cfParent);
                    }
                    yield false;
                }

                // Each of these types follows the parentId in its payload, and a payload without
                // one is denied.
                case "CUSTOMFIELD", "TASKATTRIBUTEVALUE", "ITEMSTATUS", "TASKTYPE", "PRIORITY", "PROJECTSTATUS", "SPRINTSTATUS" -> {
                    UUID parentId = getUuid(parseData(entry), "parentId", "parent_id");
                    yield parentId != null && canView(parentId);
                }

                default -> {
                    // Defaultni chovani: DENY (fail-closed) pro neznamy entityType.
                    if (unknownTypeWarned.add(type)) {
                        loggingService.logInfo("[SYNC] Unknown change entityType in visibility filter (DENY)", type);
                    }
                    yield false;
                }
            };
        }

        /**
         * Tries the fast check first; only when it returns empty does the full permission check
         * run. Any exception counts as a deny and is cached like one, so the item is not retried
         * during this scan.
         */
        private boolean canView(UUID itemId) {
            if (itemId == null) return false;
            Boolean cached = viewCache.get(itemId);
            if (cached != null) return cached;
            boolean allowed;
            try {
                allowed = accessManager.hasViewNoPublicNoPinFast(userId, itemId)
                        .orElseGet(() -> accessManager.hasPermissionNoPublicNoPin(userId, itemId));
            } catch (Exception e) {
                allowed = false;
            }
            viewCache.put(itemId, allowed);
            return allowed;
        }

        /**
         * Membership compares the string form of the user id against the group's userIds. A
         * missing group, or a null list, gives false, and the result is cached per group.
         */
        private boolean isUserInGroup(UUID groupId) {
            if (groupId == null) return false;
            Boolean cached = groupMembershipCache.get(groupId);
            if (cached != null) return cached;
            boolean inGroup = accessManager.findGroupById(groupId)
                    .map(g -> g.getUserIds() != null && g.getUserIds().contains(userIdStr))
                    .orElse(false);
            groupMembershipCache.put(groupId, inGroup);
            return inGroup;
        }

        /**
         * Ownership comes only from the payload, with no database fallback, so a device entry
         * whose payload has no userId is denied.
         */
        private boolean isDeviceOwnedByUser(ChangeLogEntry entry) {
            Map<String, Object> data = parseData(entry);
            UUID owner = getUuid(data, "userId", "user_id");
            if (owner != null) {
                return Objects.equals(owner, userId);
            }
            return false;
        }

        /**
         * The payload owner decides when it is present; otherwise the stored favorite is loaded.
         * When that record no longer exists, the entry is denied.
         */
        private boolean isFavoriteOwnedByUser(ChangeLogEntry entry) {
            // FAVORITE je user-bound (user_id). Nesmi byt videt cizim uzivatelem.
            Map<String, Object> data = parseData(entry);
            UUID owner = getUuid(data, "userId", "user_id");
            if (owner != null) return Objects.equals(owner, userId);

            Object fav = entityManager.findNonWorkspaceEntityById("FAVORITE", entry.getEntityId());
            if (fav instanceof Favorite f) {
                return Objects.equals(f.getUserId(), userId);
            }
            return false;
        }

        /**
         * The group is visible to its creator, to a user listed in the payload's camelCase userIds
         * array (compared as strings), or to its creator or members as stored. When the payload
         * does not decide, the stored group decides.
         */
        private boolean isGroupVisible(ChangeLogEntry entry) {
            Map<String, Object> data = parseData(entry);
            UUID createdBy = getUuid(data, "createdBy", "created_by");
            if (createdBy != null && Objects.equals(createdBy, userId)) {
                return true;
            }

            Object userIdsVal = data.get("userIds");
            if (userIdsVal instanceof List<?> ids) {
                for (Object v : ids) {
                    if (v != null && userIdStr.equals(v.toString())) {
                        return true;
                    }
                }
            }

            return accessManager.findGroupById(entry.getEntityId())
                    .map(g -> (g.getCreatedBy() != null && g.getCreatedBy().equals(userId))
                            || (g.getUserIds() != null && g.getUserIds().contains(userIdStr)))
                    .orElse(false);
        }

        /**
         * Checks run in order: assigned user, then group membership, then item view rights, each
         * from the payload. The stored role is used only when the payload names none of these.
         * When an item id is present, view rights on it decide, even if they deny.
         */
        private boolean isRoleVisible(ChangeLogEntry entry) {
            Map<String, Object> data = parseData(entry);

            UUID targetUserId = getUuid(data, "userId", "user_id");
            if (targetUserId != null && Objects.equals(targetUserId, userId)) {
                return true;
            }

            UUID groupId = getUuid(data, "groupId", "group_id");
            if (groupId != null && isUserInGroup(groupId)) {
                return true;
            }

            // fallback: item-level
            UUID workspaceItemId = getUuid(data, "workspaceItemId", "workspace_item_id");
            if (workspaceItemId != null) {
                return canView(workspaceItemId);
            }

            // Pokud role neexistuje v DB (napr. uz byla smazana), tak nemame jak overit -> DENY.
            Object role = entityManager.findNonWorkspaceEntityById("ROLE", entry.getEntityId());
            if (role instanceof Role r) {
                if (r.getUserId() != null && r.getUserId().equals(userId)) return true;
                if (r.getGroupId() != null && isUserInGroup(r.getGroupId())) return true;
                if (r.getWorkspaceItemId() != null) return canView(r.getWorkspaceItemId());
            }
            return false;
        }

        /**
         * Uses the same order of checks as isRoleVisible, applied to the payload and then to the
         * stored Permission.
         */
        private boolean isPermissionVisible(ChangeLogEntry entry) {
            Map<String, Object> data = parseData(entry);

            UUID targetUserId = getUuid(data, "userId", "user_id");
            if (targetUserId != null && Objects.equals(targetUserId, userId)) {
                return true;
            }

            UUID groupId = getUuid(data, "groupId", "group_id");
            if (groupId != null && isUserInGroup(groupId)) {
                return true;
            }

            // fallback: item-level
            UUID workspaceItemId = getUuid(data, "workspaceItemId", "workspace_item_id");
            if (workspaceItemId != null) {
                return canView(workspaceItemId);
            }

            // Pokud permission neexistuje v DB (napr. uz byla smazana), tak nemame jak overit -> DENY.
            Object perm = entityManager.findNonWorkspaceEntityById("PERMISSION", entry.getEntityId());
            if (perm instanceof Permission p) {
                if (p.getUserId() != null && p.getUserId().equals(userId)) return true;
                if (p.getGroupId() != null && isUserInGroup(p.getGroupId())) return true;
                if (p.getWorkspaceItemId() != null) return canView(p.getWorkspaceItemId());
            }
            return false;
        }

        /**
         * Resolves data that may be stored externally and parses the JSON once per entry id. Blank
         * text, unparseable JSON and a JSON null all become an immutable empty map, and that
         * result is cached too. Entries without an id are parsed again on every call.
         */
        private Map<String, Object> parseData(ChangeLogEntry entry) {
            if (entry == null) return Map.of();
            UUID entryId = entry.getId();
            if (entryId != null) {
                Map<String, Object> cached = parsedDataCache.get(entryId);
                if (cached != null) {
                    return cached;
                }
            }
            String raw = externalLargeTextStorageService.resolveIfExternal(entry.getData());
            if (raw == null || raw.isBlank()) {
                if (entryId != null) {
                    parsedDataCache.put(entryId, Map.of());
                }
                return Map.of();
            }
            try {
                Map<String, Object> parsed = objectMapper.readValue(raw, new TypeReference<Map<String, Object>>() {});
                Map<String, Object> safe = (parsed == null) ? Map.of() : parsed;
                if (entryId != null) {
                    parsedDataCache.put(entryId, safe);
                }
                return safe;
            } catch (Exception e) {
                if (entryId != null) {
                    parsedDataCache.put(entryId, Map.of());
                }
                return Map.of();
            }
        }

        /**
         * Loads the custom field through EntityManager once per id. A missing field, or one of
         * another type, caches an empty Optional so later rows skip the lookup.
         */
        private UUID resolveCustomFieldParentId(UUID customFieldId) {
            if (customFieldId == null) {
                return null;
            }
            Optional<UUID> cached = customFieldParentCache.get(customFieldId);
            if (cached != null) {
                return cached.orElse(null);
            }
            UUID parentId = null;
            Object cf = entityManager.findNonWorkspaceEntityById("CUSTOMFIELD", customFieldId);
            if (cf instanceof CustomField customField) {
                parentId = customField.getParentId();
            }
            customFieldParentCache.put(customFieldId, Optional.ofNullable(parentId));
            return parentId;
        }

        /**
         * The first key that yields a valid UUID wins. A present but invalid value under an
         * earlier key falls through to the next key; for example, parentId "x" with a valid
         * parent_id returns parent_id.
         */
        private UUID getUuid(Map<String, Object> data, String... keys) {
            if (data == null || data.isEmpty() || keys == null) return null;
            for (String k : keys) {
                if (k == null) continue;
                Object v = data.get(k);
                UUID parsed = asUuid(v);
                if (parsed != null) return parsed;
            }
            return null;
        }

        /**
         * Only UUID objects and non-blank strings parse, and strings are trimmed first. Numbers,
         * lists, maps and malformed strings give null.
         */
        private UUID asUuid(Object v) {
            if (v == null) return null;
            if (v instanceof UUID u) return u;
            if (v instanceof String s) {
                if (s.isBlank()) return null;
                try { return UUID.fromString(s.trim()); } catch (Exception ignored) { return null; }
            }
            return null;
        }
    }
}
