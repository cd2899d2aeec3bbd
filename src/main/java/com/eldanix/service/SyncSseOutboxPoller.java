/*
 * Reads new rows from the shared outbox table in id order for this instance and buffers them into
 * SyncPokeService as user or workspace pokes. Each instance has its own cursor row, keyed by
 * instance id, which records the last outbox id it handled. A scheduled poll loads a batch after
 * that id, stops early at a recent id gap, buffers the events and then saves the cursor. Empty
 * batches and errors set an exponential backoff time, which later scheduled runs check and skip
 * until it passes. Separate jobs delete old outbox rows and publish lag gauges. All three jobs do
 * nothing unless sync.sse.bus is "db".
 */
package com.eldanix.service;

import com.eldanix.dto.sync.WorkspacePokeEventDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.model.SyncSseOutboxCursor;
import com.eldanix.model.SyncSseOutboxEvent;
import com.eldanix.repository.SyncSseOutboxCursorRepository;
import com.eldanix.repository.SyncSseOutboxEventRepository;
import com.eldanix.sync.SyncSseMetrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Polls the SSE outbox table and buffers pokes into SyncPokeService.
 */
@Service
@Profile("!desktop")
public class SyncSseOutboxPoller {

    private final SyncSseOutboxEventRepository outboxRepo;
    private final SyncSseOutboxCursorRepository cursorRepo;
    /**
     * Its value is the key of the cursor row, so every instance reads the whole outbox
     * independently rather than sharing the work.
     */
    private final InstanceIdProvider instanceIdProvider;
    private final SyncPokeService pokeService;
    private final LoggingService loggingService;
    private final SyncSseMetrics sseMetrics;
    private final Timer pollTimer;
    private final Counter pollRuns;
    private final Counter pollSkips;
    private final Counter pollErrors;
    private final DistributionSummary pollBatchSize;
    /**
     * Current backoff delay, exported as a gauge; 0 means no backoff is active.
     */
    private final AtomicLong pollBackoffMs = new AtomicLong(0);

    @Value("${sync.sse.outbox.batch:500}")
    private int batch;

    @Value("${sync.sse.outbox.lag-warn:5000}")
    private long lagWarn;

    @Value("${sync.sse.bus:local}")
    private String busMode;

    /**
     * Age after which an id gap is taken as final and passed.
     */
    @Value("${sync.sse.outbox.gap-wait-ms:5000}")
    private long gapWaitMs;

    @Value("${sync.sse.outbox.retention-seconds:600}")
    private long retentionSeconds;

    @Value("${sync.sse.outbox.poll-ms:250}")
    private long pollMs;

    @Value("${sync.sse.outbox.poll.max-ms:5000}")
    private long pollMaxMs;

    /**
     * The scheduler still fires every pollMs; runs before this epoch-millisecond time are counted
     * as skips. 0 lets the next run go ahead at once.
     */
    private volatile long nextAllowedPollAtMs = 0L;
    /**
     * Number of consecutive empty or failed polls, capped at 12 by the backoff; a non-empty batch
     * resets it.
     */
    private int emptyStreak = 0;

    public SyncSseOutboxPoller(SyncSseOutboxEventRepository outboxRepo,
                               SyncSseOutboxCursorRepository cursorRepo,
                               InstanceIdProvider instanceIdProvider,
                               SyncPokeService pokeService,
                               LoggingService loggingService,
                               SyncSseMetrics sseMetrics,
                               MeterRegistry meterRegistry) {
        this.outboxRepo = outboxRepo;
        this.cursorRepo = cursorRepo;
        this.instanceIdProvider = instanceIdProvider;
        this.pokeService = pokeService;
        this.loggingService = loggingService;
        this.sseMetrics = sseMetrics;
        this.pollTimer = meterRegistry.timer("sync.sse.outbox.poll.ms");
        this.pollRuns = meterRegistry.counter("sync.sse.outbox.poll.runs");
        this.pollSkips = meterRegistry.counter("sync.sse.outbox.poll.skipped_backoff");
        this.pollErrors = meterRegistry.counter("sync.sse.outbox.poll.errors");
        this.pollBatchSize = DistributionSummary.builder("sync.sse.outbox.poll.batch_size")
                .baseUnit("events")
                .publishPercentileHistogram()
                .register(meterRegistry);
        // The AtomicLong field keeps the gauge's object reachable, as Micrometer holds gauge
        // objects only weakly.
        meterRegistry.gauge("sync.sse.outbox.poll.backoff_ms", pollBackoffMs);
    }

    @Scheduled(fixedDelayString = "${sync.sse.outbox.poll-ms:250}")
    public void poll() {
        if (!"db".equalsIgnoreCase(busMode)) {
            return;
        }
        try (DbBackgroundSqlRouteContext.Scope ignored = DbBackgroundSqlRouteContext
                .open(DbBackgroundSqlRouteContext.routeGroupForJob("sync-sse-outbox-poll"))) {
            long now = System.currentTimeMillis();
            if (now < nextAllowedPollAtMs) {
                pollSkips.increment();
                return;
            }
            // pollOnce exceptions are caught inside the timed block, so failed runs are timed too
            // and also trigger backoff.
            pollTimer.record(() -> {
                pollRuns.increment();
                try {
                    pollOnce();
                } catch (Exception e) {
                    pollErrors.increment();
                    loggingService.logInfo("[SSE] outbox poll failed: " + e.getMessage());
                    onEmptyOrErrorBackoff();
                }
            });
        }
    }

    private void pollOnce() {
        String instanceId = instanceIdProvider.get();
        SyncSseOutboxCursor cursor = cursorRepo.findById(instanceId).orElse(null);
        // A new instance starts at the current maximum id, so events written earlier are never
        // replayed to it. That first run only creates the cursor and buffers nothing.
        if (cursor == null) {
            long startAt = outboxRepo.findMaxId();
            cursor = SyncSseOutboxCursor.builder()
                    .instanceId(instanceId)
                    .lastId(startAt)
                    .updatedAt(Instant.now())
                    .build();
            cursorRepo.save(cursor);
            return;
        }

        long afterId = cursor.getLastId();
        // The batch size is at least 1. The loop treats the list as ascending by id, since the gap
        // check compares each id with the last one accepted.
        List<SyncSseOutboxEvent> events = outboxRepo.findNext(afterId, PageRequest.of(0, Math.max(1, batch)));
        int n = (events == null ? 0 : events.size());
        pollBatchSize.record(n);
        if (events == null || events.isEmpty()) {
            onEmptyOrErrorBackoff();
            return;
        }
        // Any non-empty batch clears the backoff, even one that stops at a gap without advancing,
        // so the next scheduled run reads again right away.
        emptyStreak = 0;
        pollBackoffMs.set(0);
        nextAllowedPollAtMs = 0;
        long maxId = afterId;
        // Rows created after this instant are still too recent to rule out an uncommitted
        // transaction.
        Instant settled = Instant.now().minusMillis(gapWaitMs);
        for (SyncSseOutboxEvent e : events) {
            // A missing id below a row newer than gap-wait-ms may belong to a transaction that has
            // not committed yet, so the batch stops there and reads from the gap again next run.
            // An older gap is a rolled-back or deleted row and is passed.
            if (e.getId() != null && e.getId() > maxId + 1 && e.getCreatedAt().isAfter(settled)) break;
            // Ids at or below maxId never move the cursor backward.
            if (e.getId() != null && e.getId() > maxId) maxId = e.getId();
            if (e.getEventType() == SyncSseOutboxEvent.EventType.POKE) {
                if (e.getOriginUserId() != null) {
                    pokeService.bufferUserPoke(e.getOriginUserId(), e.getOriginDeviceId());
                }
            } else if (e.getEventType() == SyncSseOutboxEvent.EventType.WORKSPACE_POKE) {
                // The id was already counted in maxId, so a workspace poke without a workspace is
                // skipped for good rather than read again.
                if (e.getWorkspaceId() == null) continue;
                WorkspacePokeEventDTO dto = new WorkspacePokeEventDTO(
                        e.getWorkspaceId(),
                        e.getEntityId(),
                        e.getEntityType(),
                        e.getEntityId(),
                        e.getOperation(),
                        e.getSeq(),
                        e.getTimestampMs() != null ? e.getTimestampMs() : System.currentTimeMillis()
                );
                pokeService.bufferWorkspacePoke(e.getWorkspaceId(), dto, e.getOriginUserId(), e.getOriginDeviceId());
            }
        }
        // The cursor is saved only after the batch is buffered up to any gap. If buffering throws midway,
        // the batch is read again next run, so pokes may be delivered twice.
        cursor.setLastId(maxId);
        cursor.setUpdatedAt(Instant.now());
        cursorRepo.save(cursor);
    }

    private void onEmptyOrErrorBackoff() {
        // Exponential backoff with cap + small jitter.
        emptyStreak = Math.min(emptyStreak + 1, 12);
        // The base delay is at least 50 ms, and the cap is never below the base.
        long base = Math.max(50L, pollMs);
        long max = Math.max(base, pollMaxMs);
        long delay = base;
        // Doubles the delay once per extra empty run. Example with pollMs=250 and pollMaxMs=5000:
        // streaks 1 to 5 give 250, 500, 1000, 2000 and 4000 ms, and streak 6 or more gives 5000
        // ms.
        for (int i = 1; i < emptyStreak; i++) {
            delay = Math.min(max, delay * 2L);
        }
        // Jitter up to ~250ms or 25% of delay, whichever is smaller
        long jitterBound = Math.min(250L, Math.max(10L, delay / 4L));
        long jitter = ThreadLocalRandom.current().nextLong(0, jitterBound + 1);
        delay = Math.min(max, delay + jitter);
        pollBackoffMs.set(delay);
        nextAllowedPollAtMs = System.currentTimeMillis() + delay;
    }

    @Scheduled(fixedDelayString = "${sync.sse.outbox.cleanup-ms:60000}")
    public void cleanup() {
        if (!"db".equalsIgnoreCase(busMode)) {
            return;
        }
        try (DbBackgroundSqlRouteContext.Scope ignored = DbBackgroundSqlRouteContext
                .open(DbBackgroundSqlRouteContext.routeGroupForJob("sync-sse-outbox-cleanup"))) {
            // Retention is at least 60 seconds; the default of 600 deletes rows older than ten
            // minutes.
            Instant threshold = Instant.now().minusSeconds(Math.max(60, retentionSeconds));
            outboxRepo.deleteByCreatedAtBefore(threshold);
        }
    }

    // ---- Debug / ops metrics ----

    @Scheduled(fixedDelayString = "${sync.sse.outbox.lag-ms:5000}")
    public void reportLag() {
        if (!"db".equalsIgnoreCase(busMode)) {
            // Outside db mode the gauges are zeroed so they do not keep showing stale values.
            sseMetrics.setOutboxLagEvents(0);
            sseMetrics.setOutboxLagMs(0);
            return;
        }
        try (DbBackgroundSqlRouteContext.Scope ignored = DbBackgroundSqlRouteContext
                .open(DbBackgroundSqlRouteContext.routeGroupForJob("sync-sse-outbox-lag"))) {
            String instanceId = instanceIdProvider.get();
            SyncSseOutboxCursor cursor = cursorRepo.findById(instanceId).orElse(null);
            // Until pollOnce has created this instance's cursor, the gauges keep their previous
            // values.
            if (cursor == null) {
                return;
            }
            long afterId = cursor.getLastId();
            long maxId = outboxRepo.findMaxId();
            // This is an id difference, so gaps count as events. Example: max 1500 and cursor 1000
            // give 500.
            long lagEvents = Math.max(0, maxId - afterId);
            sseMetrics.setOutboxLagEvents(lagEvents);

            Instant oldest = outboxRepo.findOldestCreatedAtAfter(afterId);
            long lagMs = 0;
            if (oldest != null) {
                // The age of the oldest unread row, clamped at 0 against clock skew; it stays 0
                // when nothing is unread.
                lagMs = Math.max(0, Instant.now().toEpochMilli() - oldest.toEpochMilli());
            }
            sseMetrics.setOutboxLagMs(lagMs);

            // A lag-warn value of 0 or less disables the warning, and the comparison is against
            // the age in milliseconds, not the event count.
            if (lagWarn > 0 && lagMs > lagWarn) {
                loggingService.logInfo("[SSE] outbox lag warning: instanceId=" + instanceId
                        + " lagMs=" + lagMs + " lagEvents=" + lagEvents);
            }
        }
    }
}
