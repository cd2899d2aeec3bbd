/*
 * Moves outbox rows to the event bus using a cursor per instance that is stored under the instance
 * id. Each poll reads up to one batch of rows after the cursor and publishes them in the order
 * returned. It stops early at a recent id gap, then saves the highest published id. A separate
 * cleanup job deletes rows older than the retention period. Both jobs do nothing when the outbox
 * is disabled.
 */
package com.eldanix.livekit;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.model.LiveKitSseOutboxCursor;
import com.eldanix.model.LiveKitSseOutboxEvent;
import com.eldanix.repository.LiveKitSseOutboxCursorRepository;
import com.eldanix.repository.LiveKitSseOutboxEventRepository;
import com.eldanix.service.InstanceIdProvider;

import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("!desktop")
public class LiveKitSseOutboxPoller {

    private final LiveKitSseOutboxEventRepository outboxRepository;
    private final LiveKitSseOutboxCursorRepository cursorRepository;
    private final InstanceIdProvider instanceIdProvider;
    private final LiveKitEventBus eventBus;
    private final LoggingService loggingService;

    /**
     * Gates both poll and cleanup.
     */
    @Value("${livekit.sse.outbox.enabled:true}")
    private boolean enabled;

    /**
     * Clamped to at least 1 where the page is built.
     */
    @Value("${livekit.sse.outbox.batch:500}")
    private int batch;

    /**
     * Sets how many of the newest rows an instance with no cursor replays; a negative value counts
     * as 0.
     */
    @Value("${livekit.sse.outbox.initial-replay:100}")
    private long initialReplay;

    /**
     * Clamped to at least 60 seconds in cleanup.
     */
    @Value("${livekit.sse.outbox.retention-seconds:600}")
    private long retentionSeconds;

    @Value("${livekit.sse.outbox.gap-wait-ms:5000}")
    private long gapWaitMs;

    public LiveKitSseOutboxPoller(LiveKitSseOutboxEventRepository outboxRepository,
                                  LiveKitSseOutboxCursorRepository cursorRepository,
                                  InstanceIdProvider instanceIdProvider,
                                  LiveKitEventBus eventBus,
                                  LoggingService loggingService) {
        this.outboxRepository = outboxRepository;
        this.cursorRepository = cursorRepository;
        this.instanceIdProvider = instanceIdProvider;
        this.eventBus = eventBus;
        this.loggingService = loggingService;
    }

    /**
     * Defaults to 250 ms between the end of one poll and the start of the next.
     */
    @Scheduled(fixedDelayString = "${livekit.sse.outbox.poll-ms:250}")
    public void poll() {
        if (!enabled) {
            return;
        }
        try (var ignored = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("livekit-sse-outbox-poll"))) {
            pollOnce();
        } catch (Exception e) {
            loggingService.logInfo("[sse-fanout] livekit outbox poll failed: " + e.getMessage());
        }
    }

    /**
     * Package-private and not wrapped in the route context, so it can be called directly without
     * the enabled check.
     */
    void pollOnce() {
        String instanceId = instanceIdProvider.get();
        LiveKitSseOutboxCursor cursor = cursorRepository.findById(instanceId).orElse(null);
        if (cursor == null) {
            // Example: with a max id of 1000 and initialReplay 100, the cursor starts at 900 and
            // ids from 901 on are delivered; with a max id of 40, it starts at 0. The new cursor
            // is not persisted until one of the saves below.
            long startAt = Math.max(0L, outboxRepository.findMaxId() - Math.max(0L, initialReplay));
            cursor = LiveKitSseOutboxCursor.builder()
                    .instanceId(instanceId)
                    .lastId(startAt)
                    .updatedAt(Instant.now())
                    .build();
        }
        long afterId = cursor.getLastId();
        List<LiveKitSseOutboxEvent> events = outboxRepository.findNext(afterId, PageRequest.of(0, Math.max(1, batch)));
        // The cursor is saved even with nothing to read, which persists a new cursor and refreshes
        // updatedAt.
        if (events == null || events.isEmpty()) {
            cursor.setUpdatedAt(Instant.now());
            cursorRepository.save(cursor);
            return;
        }

        long maxId = afterId;
        // Rows created at or before this instant count as settled for the gap check below.
        Instant settled = Instant.now().minusMillis(gapWaitMs);
        for (LiveKitSseOutboxEvent event : events) {
            // A missing id below a row newer than gap-wait-ms may belong to a transaction that has
            // not committed yet, so the batch stops there and reads from the gap again next tick.
            // An older gap is a rolled-back or deleted row and is passed.
            if (event.getId() != null && event.getId() > maxId + 1 && event.getCreatedAt().isAfter(settled)) {
                // Example: with maxId 900 and a gap wait of 5000 ms, a row with id 902 created 2
                // seconds ago stops the batch and the cursor stays at 900. If it was created 6
                // seconds ago, id 901 is skipped for good. Rows earlier in the batch are already
                // published.
                break;
            }
            // A row with a null id is still published but does not move the cursor.
            if (event.getId() != null && event.getId() > maxId) {
                maxId = event.getId();
            }
            eventBus.publishBuffered(
                    event.getId(),
                    event.getEventType(),
                    event.getWorkspaceId(),
                    event.getRoomId(),
                    event.getDataJson()
            );
        }
        // The cursor is saved only after the batch is published up to any gap, so a failed save
        // republishes those events on the next tick.
        cursor.setLastId(maxId);
        cursor.setUpdatedAt(Instant.now());
        cursorRepository.save(cursor);
    }

    @Scheduled(fixedDelayString = "${livekit.sse.outbox.cleanup-ms:60000}")
    @Transactional
    public void cleanup() {
        if (!enabled) {
            return;
        }
        try (var ignored = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("livekit-sse-outbox-cleanup"))) {
            // Example: a retention of 600 deletes rows older than 10 minutes, while a setting of
            // 10 still keeps 60 seconds. Rows are removed by age alone, whatever any instance's
            // cursor holds.
            Instant threshold = Instant.now().minusSeconds(Math.max(60L, retentionSeconds));
            outboxRepository.deleteByCreatedAtBefore(threshold);
        } catch (Exception e) {
            loggingService.logInfo("[sse-fanout] livekit outbox cleanup failed: " + e.getMessage());
        }
    }
}
