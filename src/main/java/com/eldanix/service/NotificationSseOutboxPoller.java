/*
 * Delivers notification SSE events from a shared database outbox to the clients connected to this
 * instance. Each instance keeps its own cursor row, keyed by its instance id, holding the last
 * outbox id it handled. poll reads the next batch after that id, hands each event to
 * NotificationSseService.deliverLocal and moves the cursor forward. A separate scheduled job
 * deletes outbox rows older than the retention time, and both jobs do nothing when the outbox is
 * disabled.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.model.NotificationSseOutboxCursor;
import com.eldanix.model.NotificationSseOutboxEvent;
import com.eldanix.repository.NotificationSseOutboxCursorRepository;
import com.eldanix.repository.NotificationSseOutboxEventRepository;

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
public class NotificationSseOutboxPoller {
    private final NotificationSseOutboxEventRepository outboxRepository;
    private final NotificationSseOutboxCursorRepository cursorRepository;
    private final InstanceIdProvider instanceIdProvider;
    private final NotificationSseService notificationSseService;
    private final LoggingService loggingService;

    @Value("${notifications.sse.outbox.enabled:true}")
    private boolean enabled;

    /**
     * Events read per poll; values below 1 are treated as 1.
     */
    @Value("${notifications.sse.outbox.batch:500}")
    private int batch;

    /**
     * How many of the newest outbox ids a new instance replays on its first poll.
     */
    @Value("${notifications.sse.outbox.initial-replay:100}")
    private long initialReplay;

    /**
     * Age in milliseconds after which a missing id is treated as never arriving.
     */
    @Value("${notifications.sse.outbox.gap-wait-ms:5000}")
    private long gapWaitMs;

    /**
     * Rows older than this are deleted; values under 60 are raised to 60 seconds.
     */
    @Value("${notifications.sse.outbox.retention-seconds:600}")
    private long retentionSeconds;

    public NotificationSseOutboxPoller(
            NotificationSseOutboxEventRepository outboxRepository,
            NotificationSseOutboxCursorRepository cursorRepository,
            InstanceIdProvider instanceIdProvider,
            NotificationSseService notificationSseService,
            LoggingService loggingService) {
        this.outboxRepository = outboxRepository;
        this.cursorRepository = cursorRepository;
        this.instanceIdProvider = instanceIdProvider;
        this.notificationSseService = notificationSseService;
        this.loggingService = loggingService;
    }

    /**
     * Runs every poll-ms, 250 by default, counted from the end of the previous run. An exception
     * is logged with its message only and the cursor stays as it was, so the next run starts from
     * the same id.
     */
    @Scheduled(fixedDelayString = "${notifications.sse.outbox.poll-ms:250}")
    public void poll() {
        if (!enabled) return;
        // The route context stays open for the whole poll and is closed by try-with-resources even
        // on failure.
        try (var ignoredRoute = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("notification-sse-outbox-poll"))) {
            pollOnce();
        } catch (Exception e) {
            loggingService.logInfo("[notification-sse] outbox poll failed: " + e.getMessage());
        }
    }

    void pollOnce() {
        String instanceId = instanceIdProvider.get();
        NotificationSseOutboxCursor cursor = cursorRepository.findById(instanceId).orElse(null);
        // With no cursor yet, reading starts initialReplay ids below the current maximum, floored
        // at 0. With a max id of 1000 and a replay of 100, the first batch starts after 900; with
        // a max id of 40, it starts after 0. The new cursor is written only at the end of this
        // call.
        if (cursor == null) {
            long startAt = Math.max(0L, outboxRepository.findMaxId() - Math.max(0L, initialReplay));
            cursor = NotificationSseOutboxCursor.builder()
                    .instanceId(instanceId)
                    .lastId(startAt)
                    .updatedAt(Instant.now())
                    .build();
        }

        long afterId = cursor.getLastId();
        List<NotificationSseOutboxEvent> events = outboxRepository.findNext(
                afterId,
                PageRequest.of(0, Math.max(1, batch)));

        // An empty batch still saves the cursor, which stores a first cursor and refreshes
        // updatedAt.
        if (events == null || events.isEmpty()) {
            cursor.setUpdatedAt(Instant.now());
            cursorRepository.save(cursor);
            return;
        }

        // Tracks the highest contiguous id handled. Take lastId 10 and events 11, 12 and 15, where
        // 15 is one second old and the gap wait is 5000 ms: delivery stops before 15 and the
        // cursor becomes 12. If 15 were ten seconds old, it would be delivered and the cursor
        // would become 15.
        long maxId = afterId;
        Instant settled = Instant.now().minusMillis(gapWaitMs);
        for (NotificationSseOutboxEvent event : events) {
            // A missing id below a row newer than gap-wait-ms may belong to a transaction that has
            // not committed yet, so the batch stops there and reads from the gap again next poll.
            // An older gap is a rolled-back or deleted row and is passed.
            if (event.getId() != null && event.getId() > maxId + 1 && event.getCreatedAt().isAfter(settled)) {
                break;
            }
            // An event with a null id is delivered but does not move the cursor.
            if (event.getId() != null && event.getId() > maxId) {
                maxId = event.getId();
            }
            notificationSseService.deliverLocal(
                    event.getUserId(),
                    event.getEventName(),
                    event.getDataJson());
        }

        // Saved only after the batch is delivered up to any gap. If delivery throws partway, the next poll
        // reads the batch again and repeats the earlier events.
        cursor.setLastId(maxId);
        cursor.setUpdatedAt(Instant.now());
        cursorRepository.save(cursor);
    }

    @Scheduled(fixedDelayString = "${notifications.sse.outbox.cleanup-ms:60000}")
    @Transactional
    public void cleanup() {
        if (!enabled) return;
        try (var ignoredRoute = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("notification-sse-outbox-cleanup"))) {
            // With the default of 600 seconds, rows created more than ten minutes ago are removed.
            // A failure is logged and the next run tries again.
            Instant threshold = Instant.now().minusSeconds(Math.max(60L, retentionSeconds));
            outboxRepository.deleteByCreatedAtBefore(threshold);
        } catch (Exception e) {
            loggingService.logInfo("[notification-sse] outbox cleanup failed: " + e.getMessage());
        }
    }
}
