package com.eldanix.service;

import com.eldanix.log.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Pushes live-notification events to connected SSE clients.
 *
 * <p>Publishing goes through {@link NotificationSseOutboxService} when one is
 * available. When it is not, or when the outbox publish fails, the event is
 * delivered in-process to the emitters held on this pod.</p>
 */
@RequiredArgsConstructor
@Service
public class NotificationSseService {

    @Getter
    private final LoggingService loggingService;

    private final ObjectProvider<NotificationSseOutboxService> outboxProvider;

    @Autowired
    @Lazy
    private NotificationService notificationServiceForFlush;

    // userId → list of active SSE emitters (local to this pod)
    private final Map<UUID, List<SseEmitter>> emitters = new ConcurrentHashMap<>();

    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long SSE_TIMEOUT_MS = 60 * 60 * 1000L; // 60 minutes

    // ── Subscribe ───────────────────────────────────────────────────────────────

    /** Creates and registers a new SSE emitter for the given user. */
    public SseEmitter subscribe(UUID userId) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);
        subscribe(userId, emitter);
        return emitter;
    }

    /** Registers an already-created emitter — useful for testing. */
    void subscribe(UUID userId, SseEmitter emitter) {
        // CopyOnWriteArrayList lets deliverLocal and heartbeat iterate while other threads add or
        // remove emitters for the same user.
        emitters.compute(userId, (k, list) -> {
            List<SseEmitter> target = list != null ? list : new CopyOnWriteArrayList<>();
            target.add(emitter);
            return target;
        });

        // Returning null from computeIfPresent removes the user's key, so no empty list is left
        // behind once the last emitter goes.
        Runnable cleanup = () -> emitters.computeIfPresent(userId, (k, list) -> {
            list.remove(emitter);
            return list.isEmpty() ? null : list;
        });

        // Completion, timeout and error all run the same cleanup. The callbacks are registered
        // before the first send.
        emitter.onCompletion(cleanup);
        emitter.onTimeout(cleanup);
        emitter.onError(e -> cleanup.run());

        try {
            // reconnectTime sets the SSE retry field, so the browser waits 5 s before reconnecting
            // after a drop.
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .reconnectTime(5000L)
                    .data(Map.of("userId", userId.toString())));
        } catch (Exception e) {
            // A failed "connected" send is only logged. The emitter stays registered until a
            // delivery or heartbeat fails on it.
            loggingService.logException(e);
        }
    }

    // ── Send ────────────────────────────────────────────────────────────────────

    public void sendNotificationCreated(UUID userId, String notificationType, UUID objectId) {
        // Flush the debounced notification queue BEFORE pushing the SSE event,
        // so the DB record is written before the client receives "notification_created".
        if (notificationServiceForFlush != null) {
            // A flush failure is swallowed so the event is still published.
            try { notificationServiceForFlush.flushNow(); } catch (Exception ignored) {}
        }
        // Map.of rejects null values, so a null objectId is sent as "".
        publish(userId, "notification_created", Map.of(
                "notificationType", notificationType,
                "objectId", objectId != null ? objectId.toString() : ""
        ));
    }

    /**
     * Pushes a badge_update SSE event with the user's current unread counts.
     */
    public void sendBadgeUpdate(UUID userId, long allUnread, long mentionsUnread) {
        publish(userId, "badge_update", Map.of(
                "allUnread", allUnread,
                "mentionsUnread", mentionsUnread
        ));
    }

    // ── Local delivery ──────────────────────────────────────────────────────────

    /**
     * Deliver an event to emitters held <b>on this pod</b>. Dead emitters are pruned.
     */
    void deliverLocal(UUID userId, String eventName, Object data) {
        List<SseEmitter> list = emitters.get(userId);
        if (list == null || list.isEmpty()) {
            return;
        }
        List<SseEmitter> dead = new ArrayList<>();
        for (SseEmitter emitter : list) {
            try {
                emitter.send(SseEmitter.event()
                        .name(eventName)
                        .data(data));
            } catch (IOException e) {
                dead.add(emitter);
            } catch (Exception e) {
                dead.add(emitter);
            }
        }
        if (!dead.isEmpty()) {
            emitters.computeIfPresent(userId, (k, l) -> {
                l.removeAll(dead);
                return l.isEmpty() ? null : l;
            });
        }
    }

    private void publish(UUID userId, String eventName, Object data) {
        // Returns null when no outbox bean exists, which selects local delivery.
        NotificationSseOutboxService outbox = outboxProvider.getIfAvailable();
        if (outbox != null) {
            try {
                outbox.publish(userId, eventName, data);
                return;
            } catch (Exception e) {
                // Fall back to immediate local delivery so a failed outbox
                // publish does not drop the SSE entirely.
                loggingService.logInfo("[notification-sse] outbox publish failed, falling back to local delivery: " + e.getMessage());
            }
        }
        // Reached when there is no outbox bean or the outbox threw. Only emitters on this pod
        // receive the event.
        deliverLocal(userId, eventName, data);
    }

    // ── Scheduler ────────────────────────────────────────────────────────────────

    @Scheduled(fixedDelay = 25_000)
    public void heartbeat() {
        // Every 25 s, counted from the end of the previous run. SSE clients ignore comment lines,
        // so the ping only keeps the connection active and finds dead emitters.
        emitters.forEach((userId, list) -> {
            List<SseEmitter> dead = new ArrayList<>();
            for (SseEmitter emitter : list) {
                try {
                    emitter.send(SseEmitter.event().comment("ping"));
                } catch (Exception e) {
                    dead.add(emitter);
                }
            }
            if (!dead.isEmpty()) {
                emitters.computeIfPresent(userId, (k, l) -> {
                    l.removeAll(dead);
                    return l.isEmpty() ? null : l;
                });
            }
        });
    }

}
