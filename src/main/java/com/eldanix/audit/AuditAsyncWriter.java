/*
 * Writes audit access events off the caller's thread. Each public method runs on the
 * "auditExecutor" pool inside its own transaction, builds an AccessEvent and passes it to the
 * hashing service under a scope derived from the item's workspace. Calls are dropped when audit
 * mode is NONE or required ids are missing. Exceptions in the body are counted and logged, not
 * rethrown. In AGGREGATE mode a view also updates the per-user view aggregate, and a chain event
 * is written only for the first view in a UTC day. That update is wrapped in a JDBC savepoint so a
 * failed statement can be undone without abandoning the transaction.
 */
package com.eldanix.audit;

import com.eldanix.model.ParentType;

import java.sql.Connection;
import java.sql.Savepoint;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class AuditAsyncWriter {

    private static final String ACTION_VIEW = "VIEW";
    private static final String ACTION_DOWNLOAD = "DOWNLOAD";
    private static final String ACTION_DENIED = "DENIED";

    private static final String OUTCOME_ALLOW = "ALLOW";
    private static final String OUTCOME_DENY = "DENY";

    private final AuditConfig props;

    private final AuditAggregateUpsertDao aggregateUpsertDao;

    /** Sets savepoints on the connection of the running transaction. */
    private final JdbcTemplate jdbcTemplate;

    private final AuditHashingService hashingService;
    private final AuditWorkspaceResolver workspaceResolver;

    private final AuditMetrics metrics;

    /**
     * Optional dependency. When it is absent, isFirstViewToday returns false, so in AGGREGATE mode
     * the aggregate is still updated but no VIEW chain event is ever written.
     */
    @Autowired(required = false)
    private UserItemViewRepo viewRepo;

    // ---------------------------------------------------------------------
    // Public async API
    // ---------------------------------------------------------------------

    @Async("auditExecutor")
    @Transactional
    public void logViewAsync(final UUID userId, final UUID itemId, final ParentType itemType,
                             final UUID tenantId, final AuditRequestCtx ctx) {
        if (props.getMode() == AuditMode.NONE) return;
        // The user may be null for an anonymous view; only the item and its type are required.
        if (itemId == null || itemType == null) return;

        // The whole body runs inside the timer, and exceptions are caught within it, so failed
        // writes are timed as well.
        metrics.writeViewTimer.record(() -> {
            try {
                final Instant now = Instant.now();

                boolean firstToday = false;
                // The first-today check must run before the upsert. The upsert sets lastviewed to
                // now, so a check made afterwards would always find a view from today and suppress
                // every event.
                if (props.getMode() == AuditMode.AGGREGATE) {
                    firstToday = isFirstViewToday(itemId, userId, itemType, now);
                    upsertAggregate(itemId, userId, itemType, tenantId, now);
                    // In any mode other than NONE and AGGREGATE, every view produces a chain event
                    // and the aggregate is not touched.
                    if (!firstToday) {
                        // Already has a VIEW earlier today -> do not spam chain events.
                        return;
                    }
                }

                UUID workspaceId = workspaceResolver.resolveWorkspaceId(itemType, itemId);

                AccessEvent ev = AccessEvent.builder()
                        .id(UUID.randomUUID())
                        .itemId(itemId)
                        .workspaceId(workspaceId)
                        .itemType(itemType)
                        .userId(userId)
                        .deviceId(ctx != null ? ctx.deviceId() : null)
                        .tenantId(tenantId)
                        .eventTime(now)
                        .action(ACTION_VIEW)
                        .outcome(OUTCOME_ALLOW)
                        .httpStatus(200)
                        .via(ctx != null ? AuditRequestCtx.safe(ctx.via()) : "")
                        .clientIp(ctx != null ? AuditRequestCtx.safe(ctx.ip()) : "")
                        .details(AuditJsonUtil.requestDetails(ctx))
                        .build();

                hashingService.appendAndSave(ev, hashingService.scopeForWorkspace(workspaceId));
            } catch (Exception e) {
                metrics.writeErrorsCounter.increment();
                log.warn("Failed to write audit VIEW event for {} {}", itemType, itemId, e);
            }
        });
    }

    @Async("auditExecutor")
    @Transactional
    public void logDownloadAsync(final UUID userId, final UUID attachmentId, final UUID tenantId,
                                 final AuditRequestCtx ctx, final int httpStatus) {
        if (props.getMode() == AuditMode.NONE) return;
        if (attachmentId == null) return;

        metrics.writeDownloadTimer.record(() -> {
            try {
                final Instant now = Instant.now();
                // Downloads always use the ATTACHMENT type, skip the aggregate, and record the
                // status passed in by the caller.
                final ParentType itemType = ParentType.ATTACHMENT;

                UUID workspaceId = workspaceResolver.resolveWorkspaceId(itemType, attachmentId);

                AccessEvent ev = AccessEvent.builder()
                        .id(UUID.randomUUID())
                        .itemId(attachmentId)
                        .workspaceId(workspaceId)
                        .itemType(itemType)
                        .userId(userId)
                        .deviceId(ctx != null ? ctx.deviceId() : null)
                        .tenantId(tenantId)
                        .eventTime(now)
                        .action(ACTION_DOWNLOAD)
                        .outcome(OUTCOME_ALLOW)
                        .httpStatus(httpStatus)
                        .via(ctx != null ? AuditRequestCtx.safe(ctx.via()) : "")
                        .clientIp(ctx != null ? AuditRequestCtx.safe(ctx.ip()) : "")
                        .details(AuditJsonUtil.requestDetails(ctx))
                        .build();

                hashingService.appendAndSave(ev, hashingService.scopeForWorkspace(workspaceId));
            } catch (Exception e) {
                metrics.writeErrorsCounter.increment();
                log.warn("Failed to write audit DOWNLOAD event for attachment {}", attachmentId, e);
            }
        });
    }

    @Async("auditExecutor")
    @Transactional
    public void logESignAsync(final UUID userId, final UUID attachmentId, final String action,
                              final AuditRequestCtx ctx, final java.util.Map<String, Object> details) {
        if (props.getMode() == AuditMode.NONE) return;
        if (attachmentId == null || action == null) return;

        // Unlike the other writers, this one has no timer and always records a null tenant. The
        // action string comes from the caller, and the extra details map is merged into the
        // request details.
        try {
            final ParentType itemType = ParentType.ATTACHMENT;
            UUID workspaceId = workspaceResolver.resolveWorkspaceId(itemType, attachmentId);

            AccessEvent ev = AccessEvent.builder()
                    .id(UUID.randomUUID())
                    .itemId(attachmentId)
                    .workspaceId(workspaceId)
                    .itemType(itemType)
                    .userId(userId)
                    .deviceId(ctx != null ? ctx.deviceId() : null)
                    .tenantId(null)
                    .eventTime(Instant.now())
                    .action(action)
                    .outcome(OUTCOME_ALLOW)
                    .httpStatus(200)
                    .via(ctx != null ? AuditRequestCtx.safe(ctx.via()) : "")
                    .clientIp(ctx != null ? AuditRequestCtx.safe(ctx.ip()) : "")
                    .details(AuditJsonUtil.requestDetailsWith(ctx, details))
                    .build();

            hashingService.appendAndSave(ev, hashingService.scopeForWorkspace(workspaceId));
        } catch (Exception e) {
            metrics.writeErrorsCounter.increment();
            log.warn("Failed to write audit {} event for attachment {}", action, attachmentId, e);
        }
    }

    @Async("auditExecutor")
    @Transactional
    public void logDeniedAsync(final UUID userId, final UUID itemId, final ParentType itemType,
                               final UUID tenantId, final AuditRequestCtx ctx,
                               final int httpStatus, final String reason) {
        if (props.getMode() == AuditMode.NONE) return;
        // Denied events need both a mode other than NONE and the separate denied-audit switch.
        if (!props.isDeniedAuditEnabled()) return;
        if (itemType == null || itemId == null) return;

        metrics.writeDeniedTimer.record(() -> {
            try {
                final Instant now = Instant.now();
                UUID workspaceId = workspaceResolver.resolveWorkspaceId(itemType, itemId);

                // A null reason is stored as an empty string.
                String safeReason = Objects.toString(reason, "");

                AccessEvent ev = AccessEvent.builder()
                        .id(UUID.randomUUID())
                        .itemId(itemId)
                        .workspaceId(workspaceId)
                        .itemType(itemType)
                        .userId(userId)
                        .deviceId(ctx != null ? ctx.deviceId() : null)
                        .tenantId(tenantId)
                        .eventTime(now)
                        .action(ACTION_DENIED)
                        .outcome(OUTCOME_DENY)
                        .httpStatus(httpStatus)
                        .via(ctx != null ? AuditRequestCtx.safe(ctx.via()) : "")
                        .clientIp(ctx != null ? AuditRequestCtx.safe(ctx.ip()) : "")
                        .details(AuditJsonUtil.requestDetails(ctx, safeReason))
                        .build();

                hashingService.appendAndSave(ev, hashingService.scopeForWorkspace(workspaceId));
            } catch (Exception e) {
                metrics.writeErrorsCounter.increment();
                log.warn("Failed to write audit DENIED event for {} {}", itemType, itemId, e);
            }
        });
    }

    // ---------------------------------------------------------------------
    // Aggregation store
    // ---------------------------------------------------------------------

    private boolean isFirstViewToday(final UUID itemId, final UUID userId, final ParentType itemType, final Instant now) {
        // Returns false for a null user, a missing repository or any lookup error, so none of
        // these produce a chain event. Otherwise it returns true when there is no row, no
        // lastViewed, or lastViewed falls before UTC midnight of now. For example, with now at
        // 00:05 UTC, a last view at 23:50 the previous day gives true, and one at 00:01 gives
        // false.
        if (userId == null || viewRepo == null) return false;
        try {
            return viewRepo.findById(new UserItemView.PK(itemId, userId))
                    .map(row -> {
                        Instant last = row.getLastViewed();
                        return last == null || last.isBefore(now.truncatedTo(java.time.temporal.ChronoUnit.DAYS));
                    })
                    .orElse(true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any exception other than the two caught here propagates into the caller's try block, where
     * it is counted and logged.
     */
    protected void upsertAggregate(final UUID itemId, final UUID userId, final ParentType itemType,
                                   final UUID tenantId, final Instant now) {
        // A JDBC savepoint, as the JPA transaction manager allows no nested transactions: a failed
        // upsert is rolled back to it, so the shared transaction stays usable.
        final Savepoint savepoint = jdbcTemplate.execute((ConnectionCallback<Savepoint>) Connection::setSavepoint);
        // On success the savepoint is released on the same transactional connection.
        try {
            aggregateUpsertDao.upsertAggregate(itemId, userId, itemType, tenantId, now);
            jdbcTemplate.execute((ConnectionCallback<Object>) con -> {
                con.releaseSavepoint(savepoint);
                return null;
            });
        } catch (CannotAcquireLockException ignored) {
            // transient contention; ok to ignore
        } catch (DataIntegrityViolationException race) {
            // Unique collision edge cases; attempt the increment-or-insert fallback.
            jdbcTemplate.execute((ConnectionCallback<Object>) con -> {
                // The rollback to the savepoint comes first: after a failed statement, PostgreSQL
                // rejects further statements in the transaction until it is rolled back, so the
                // fallback would otherwise fail too.
                con.rollback(savepoint);
                return null;
            });
            try {
                aggregateUpsertDao.fallbackIncrement(itemId, userId, itemType, tenantId, now);
            } catch (CannotAcquireLockException ignored) {
                // ignore transient
            }
        }
    }
}
