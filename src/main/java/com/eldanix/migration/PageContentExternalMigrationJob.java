/*
 * Moves page content stored inline in the pages table to external storage, running once at
 * application start when enabled. run picks the target storage, refuses DATABASE, and takes a
 * cluster lease so only one instance works at a time. It then pages through rows with storage_type
 * DATABASE in id order, renewing the lease between batches. migrateOne writes each row's content,
 * and a meaningful draft, to the storage service, and updatePageRow switches the row only if its
 * version is unchanged. Per-row failures are counted up to maxErrors, and the lease is released
 * and totals are logged on every exit from the batch loop.
 */
package com.eldanix.migration;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.ContentStorageType;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.PageContentMarkers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Optional one-time migration: DATABASE page content -> configured external storage (S3/FS/network).
 *
 * <p>Pages whose content is stored inline ({@code pages.storage_type='DATABASE'} and
 * {@code pages.content_text}) are moved to the target storage.
 *
 * <p>Safety model:
 * <ul>
 *   <li>Defaults to enabled=false (disabled unless {@code pages.migration.enabled=true}).</li>
 *   <li>Defaults to dry-run mode: without {@code pages.migration.commit=true}, logs what it would do.</li>
 *   <li>Uses a DB lease to prevent concurrent runs across app instances.</li>
 *   <li>Uses optimistic checks ({@code version} match in WHERE) to avoid clobbering concurrent edits.</li>
 * </ul>
 *
 * <p>Draft handling:
 * If a page has a meaningful legacy DATABASE draft, it is also externalized to the same target storage and the DB draft
 * columns are overwritten with a marker value.
 */
@Component
@ConditionalOnProperty(name = "pages.migration.enabled", havingValue = "true")
public class PageContentExternalMigrationJob implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(PageContentExternalMigrationJob.class);

    /**
     * Every instance uses the same lease key, which is what keeps two instances from migrating at
     * once.
     */
    private static final String LEASE_KEY = "migration.pages.content.v1";

    private final JdbcTemplate jdbcTemplate;
    private final ContentStorageService contentStorageService;
    private final DbLeaseService leaseService;

    /**
     * When commit is false, fetchBatch selects NULL for the published text and migrateOne returns
     * before any storage write or update.
     */
    private final boolean commit;
    private final int batchSize;
    private final long sleepMs;
    private final long leaseTtlMs;
    private final String targetStorageRaw;
    private final boolean includeDeleted;
    private final boolean migrateDrafts;
    private final boolean clearDbContent;
    private final int maxErrors;

    public PageContentExternalMigrationJob(
            JdbcTemplate jdbcTemplate,
            ContentStorageService contentStorageService,
            DbLeaseService leaseService,
            @Value("${pages.migration.commit:false}") boolean commit,
            @Value("${pages.migration.batch-size:200}") int batchSize,
            @Value("${pages.migration.sleep-ms:0}") long sleepMs,
            @Value("${pages.migration.lease-ttl-ms:3600000}") long leaseTtlMs,
            @Value("${pages.migration.target-storage:}") String targetStorageRaw,
            @Value("${pages.migration.include-deleted:true}") boolean includeDeleted,
            @Value("${pages.migration.migrate-drafts:true}") boolean migrateDrafts,
            @Value("${pages.migration.clear-db-content:true}") boolean clearDbContent,
            @Value("${pages.migration.max-errors:50}") int maxErrors
    ) {
        this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate, "jdbcTemplate");
        this.contentStorageService = Objects.requireNonNull(contentStorageService, "contentStorageService");
        this.leaseService = Objects.requireNonNull(leaseService, "leaseService");
        this.commit = commit;
        // Settings are clamped: a batch size below 1 becomes 1, a negative sleep becomes 0, the
        // lease TTL is at least 5,000 ms (so 1,000 becomes 5,000), and maxErrors 0 becomes 1,
        // which aborts on the first row error.
        this.batchSize = Math.max(1, batchSize);
        this.sleepMs = Math.max(0L, sleepMs);
        this.leaseTtlMs = Math.max(5_000L, leaseTtlMs);
        this.targetStorageRaw = targetStorageRaw;
        this.includeDeleted = includeDeleted;
        this.migrateDrafts = migrateDrafts;
        this.clearDbContent = clearDbContent;
        this.maxErrors = Math.max(1, maxErrors);
    }

    @Override
    public void run(ApplicationArguments args) {
        // The target is resolved before the lease is taken, so a run that refuses DATABASE never
        // holds the lease.
        ContentStorageType targetStorage = resolveTargetStorageType();
        if (targetStorage == ContentStorageType.DATABASE) {
            log.warn("pages.migration.enabled=true but target storage resolved to DATABASE; refusing to run.");
            log.warn("Set pages.migration.target-storage=S3 (or LOCAL_FILE/NETWORK_FILE), or set content.storage.default accordingly.");
            return;
        }

        // An empty Optional means the lease is held elsewhere, and this instance does nothing.
        Optional<DbLeaseService.Lease> leaseOpt = leaseService.tryAcquire(LEASE_KEY, leaseTtlMs);
        if (leaseOpt.isEmpty()) {
            log.info("Page content migration skipped: another instance holds lease '{}'", LEASE_KEY);
            return;
        }
        DbLeaseService.Lease lease = leaseOpt.get();

        long startedAt = System.currentTimeMillis();
        long processed = 0;
        long migrated = 0;
        long skipped = 0;
        long draftMigrated = 0;
        long errors = 0;

        // lastId is the keyset cursor; null makes the first query start at the lowest id.
        String lastId = null;
        log.info("Page content migration starting: targetStorage={}, commit={}, batchSize={}, includeDeleted={}, migrateDrafts={}, clearDbContent={}, maxErrors={}",
                targetStorage, commit, batchSize, includeDeleted, migrateDrafts, clearDbContent, maxErrors);

        try {
            while (true) {
                // The lease is checked only once per batch, so one batch plus the sleep has to
                // finish within the time the lease has left.
                lease = heartbeatIfNeeded(lease);

                List<PageRow> batch;
                try {
                    batch = fetchBatch(lastId);
                } catch (DataAccessException e) {
                    // A failing query is counted as an error and ends the run.
                    errors++;
                    return;
                }
                if (batch.isEmpty()) {
                    break;
                }
                for (PageRow row : batch) {
                    // The cursor moves past every row it sees, including skipped and failed ones,
                    // so no row is fetched twice in one run.
                    lastId = row.id;
                    processed++;
                    try {
                        MigrationOutcome outcome = migrateOne(row, targetStorage);
                        if (outcome.migrated) {
                            migrated++;
                        } else {
                            skipped++;
                        }
                        draftMigrated += outcome.draftMigratedCount;
                    } catch (Exception e) {
                        errors++;
                        log.error("Page content migration failed for pageId={}, version={}: {}", row.id, row.version, e.toString(), e);
                        // With maxErrors 50, the 50th failing row ends the run. A failed batch
                        // query ends the run at once instead.
                        if (errors >= maxErrors) {
                            log.error("Page content migration aborting: maxErrors={} reached.", maxErrors);
                            return;
                        }
                    }
                }

                // The sleep between batches throttles database and storage load. An interrupt
                // restores the thread's flag and ends the run.
                if (sleepMs > 0) {
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } finally {
            // This runs on every exit once the lease is held, including early returns and
            // exceptions, so the lease is never left held until its TTL runs out.
            leaseService.release(lease);
            long tookMs = System.currentTimeMillis() - startedAt;
            log.info("Page content migration finished: processed={}, migrated={}, skipped={}, draftMigrated={}, errors={}, lastId={}, tookMs={}",
                    processed, migrated, skipped, draftMigrated, errors, lastId, tookMs);
        }
    }

    private ContentStorageType resolveTargetStorageType() {
        if (targetStorageRaw != null && !targetStorageRaw.isBlank()) {
            try {
                // The setting is trimmed and upper-cased before valueOf. An unknown name logs a
                // warning and falls back to the service default.
                return ContentStorageType.valueOf(targetStorageRaw.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                log.warn("Invalid pages.migration.target-storage='{}' (expected DATABASE|LOCAL_FILE|NETWORK_FILE|S3). Falling back to content.storage.default.",
                        targetStorageRaw);
            }
        }
        // The service default can itself be DATABASE, which run then refuses.
        return contentStorageService.configuredDefaultContentStorageType();
    }

    private DbLeaseService.Lease heartbeatIfNeeded(DbLeaseService.Lease lease) {
        if (lease == null) {
            return null;
        }
        long remaining = leaseService.remainingMs(lease.key());
        // The lease is renewed only once a third or less of the TTL remains; with the default
        // 3,600,000 ms that is 1,200,000 ms. If the extension fails, the old lease object is kept.
        if (remaining > (leaseTtlMs / 3)) {
            return lease;
        }
        return leaseService.extend(lease, leaseTtlMs).orElse(lease);
    }

    private List<PageRow> fetchBatch(String lastId) {
        // Dry-run never reads the published text columns. They come back as NULL to keep batches light.
        boolean needContent = commit;
        boolean needDraft = migrateDrafts;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id, version, ");
        if (needContent) {
            sql.append("content_text, plain_text, ");
        } else {
            sql.append("NULL AS content_text, NULL AS plain_text, ");
        }
        if (needDraft) {
            sql.append("draft_content, draft_plain, ");
        } else {
            sql.append("NULL AS draft_content, NULL AS draft_plain, ");
        }
        sql.append("is_deleted ");
        sql.append("FROM pages ");
        // Migrated rows drop out of this filter, and dry-run rows stay in it, which is why the id
        // cursor is what moves the run forward.
        sql.append("WHERE storage_type = 'DATABASE' ");

        List<Object> args = new ArrayList<>();
        if (!includeDeleted) {
            sql.append("AND is_deleted = false ");
        }
        // Keyset paging with id > the last seen id and ORDER BY id avoids OFFSET scans, and rows
        // already visited in this run are never revisited.
        if (lastId != null && !lastId.isBlank()) {
            sql.append("AND id > ? ");
            args.add(lastId);
        }
        sql.append("ORDER BY id LIMIT ?");
        args.add(batchSize);

        try {
            // version is read with getObject so that a NULL version stays null instead of becoming
            // 0.
            return jdbcTemplate.query(sql.toString(), args.toArray(), (rs, rowNum) -> new PageRow(
                    rs.getString("id"),
                    (Long) rs.getObject("version"),
                    rs.getString("content_text"),
                    rs.getString("plain_text"),
                    rs.getString("draft_content"),
                    rs.getString("draft_plain"),
                    rs.getBoolean("is_deleted")
            ));
        } catch (DataAccessException e) {
            log.error("Page content migration query failed: {}", e.toString(), e);
            // The error is rethrown after logging so that run counts it and stops.
            throw e;
        }
    }

    private MigrationOutcome migrateOne(PageRow row, ContentStorageType targetStorage) throws IOException {
        if (row == null || row.id == null) {
            return MigrationOutcome.skipped();
        }
        UUID pageId;
        try {
            pageId = UUID.fromString(row.id);
        } catch (IllegalArgumentException badUuid) {
            log.warn("Skipping page with non-UUID id='{}'", row.id);
            return MigrationOutcome.skipped();
        }

        // Null text is stored as an empty string, so storage always receives non-null values.
        String content = row.contentText == null ? "" : row.contentText;
        String plain = row.plainText == null ? "" : row.plainText;

        boolean hasDraft = migrateDrafts && hasMeaningfulDraft(row.draftContent, row.draftPlain);

        boolean draftStored = false;
        // In dry-run every row counts as skipped, and only a sample of rows is logged.
        if (!commit) {
            if (processedLogSample(row)) {
                log.info("[dry-run] Would migrate pageId={} version={} deleted={} draftPresent={} -> {}",
                        row.id, row.version, row.deleted, hasDraft, targetStorage);
            }
            return MigrationOutcome.skipped();
        }

        // Content is written to storage before the row is updated, so a row switches to the new
        // storage only after its content exists there.
        String basePath = contentStorageService.savePagePublishedContent(pageId, row.version, targetStorage, content, plain);
        // A draft failure is only logged: the page is still migrated and its draft columns are
        // left as they were.
        if (hasDraft) {
            try {
                contentStorageService.savePageDraftContent(pageId, targetStorage,
                        row.draftContent == null ? "" : row.draftContent,
                        row.draftPlain == null ? "" : row.draftPlain);
                draftStored = true;
            } catch (Exception e) {
                log.warn("Draft migration failed for pageId={}: {}", row.id, e.toString());
            }
        }

        // draftStored decides whether the update overwrites the draft columns, so they are
        // replaced only after the draft was saved.
        int updated = updatePageRow(row, targetStorage, basePath, draftStored);
        // Zero means the version or storage type changed since the read.
        if (updated == 1) {
            return new MigrationOutcome(true, draftStored ? 1 : 0);
        }
        log.info("Page content migration skipped DB update due to concurrent change: pageId={}, version={}", row.id, row.version);
        return MigrationOutcome.skipped();
    }

    private int updatePageRow(PageRow row, ContentStorageType targetStorage, String basePath, boolean draftStored) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        sql.append("UPDATE pages SET storage_type = ?, file_path = ?");
        args.add(targetStorage.name());
        args.add(basePath);

        // With clearDbContent false, the inline copy stays in the row alongside the external one.
        if (clearDbContent) {
            sql.append(", content_text = NULL, plain_text = NULL");
        }
        if (draftStored) {
            sql.append(", draft_content = ?, draft_plain = ?");
            args.add("__EXTERNAL_DRAFT__");
            args.add("__EXTERNAL_DRAFT__");
        }

        // version is bound twice so that a null version still matches. "version = NULL" is never
        // true, so the second branch matches only when both the stored and the read version are
        // null. Requiring storage_type DATABASE makes a row already moved by someone else match
        // zero rows.
        sql.append(" WHERE id = ? AND storage_type = 'DATABASE' AND (version = ? OR (version IS NULL AND ? IS NULL))");
        args.add(row.id);
        args.add(row.version);
        args.add(row.version);

        try {
            return jdbcTemplate.update(sql.toString(), args.toArray());
        } catch (DataAccessException e) {
            log.error("Page content migration DB update failed for pageId={}: {}", row.id, e.toString(), e);
            throw e;
        }
    }

    private boolean hasMeaningfulDraft(String draftContent, String draftPlain) {
        // Marker values mean the draft is already held externally, so it is not saved again.
        if (PageContentMarkers.isExternalDraftMarker(draftContent) || PageContentMarkers.isExternalDraftMarker(draftPlain)) {
            return false;
        }
        // Whitespace-only text does not count, for example "  " paired with null gives false.
        return (draftContent != null && !draftContent.trim().isEmpty())
                || (draftPlain != null && !draftPlain.trim().isEmpty());
    }

    private boolean processedLogSample(PageRow row) {
        // Reduce noise by logging only every ~500th row (stable per id).
        try {
            UUID id = UUID.fromString(row.id);
            // floorMod keeps the result non-negative for negative bits, so about one id in 500 is
            // logged, and the same id is picked on every run.
            return Math.floorMod(id.getLeastSignificantBits(), 500) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The published text fields are null in dry-run because fetchBatch selects NULL for them.
     */
    private static final class PageRow {
        final String id;
        /**
         * Boxed so that a NULL version in the database stays null through to the update's match.
         */
        final Long version;
        final String contentText;
        final String plainText;
        final String draftContent;
        final String draftPlain;
        final boolean deleted;

        private PageRow(String id, Long version, String contentText, String plainText, String draftContent, String draftPlain, boolean deleted) {
            this.id = id;
            this.version = version;
            this.contentText = contentText;
            this.plainText = plainText;
            this.draftContent = draftContent;
            this.draftPlain = draftPlain;
            this.deleted = deleted;
        }
    }

    private static final class MigrationOutcome {
        /**
         * True only when the guarded update changed exactly one row.
         */
        final boolean migrated;
        /**
         * Either 0 or 1 for a page, and added to the run's draftMigrated total.
         */
        final int draftMigratedCount;

        private MigrationOutcome(boolean migrated, int draftMigratedCount) {
            this.migrated = migrated;
            this.draftMigratedCount = draftMigratedCount;
        }

        static MigrationOutcome skipped() {
            return new MigrationOutcome(false, 0);
        }
    }
}
