package com.eldanix.appstore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Server-Sent Events broadcaster for App Store status changes.
 *
 * <h3>Design</h3>
 * - In-memory ring buffer of the last {@link #BUFFER_SIZE} events with monotonic ids.
 * - Each new subscriber can opt-in to reconnection: passing {@code Last-Event-ID}
 *   causes us to replay any buffered events strictly newer than that id before
 *   live delivery begins.
 * - Periodic 15 s heartbeat (an SSE comment line {@code ping}) keeps idle
 *   long-lived connections alive.
 *
 * <h3>Single-instance scope</h3>
 * - This bus lives in-memory and works for one running service.
 */
@Component
public class AppStoreEventBus {

    /**
     * A reconnecting client whose Last-Event-ID falls before the oldest of these events gets a
     * resync event instead of a replay.
     */
    public static final int BUFFER_SIZE = 100;
    private static final long HEARTBEAT_INTERVAL_MS = 15_000L;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Ring buffer guarded by {@link #ringLock}. */
    private final Deque<BufferedEvent> ringBuffer = new ArrayDeque<>(BUFFER_SIZE + 8);
    private final Object ringLock = new Object();

    /** Monotonic event id source, seeded from current millis. */
    private final AtomicLong nextEventId = new AtomicLong(System.currentTimeMillis());

    /** Active subscription registry, keyed by internal subscription id. */
    private final ConcurrentHashMap<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * Immutable snapshot, shared between the ring buffer, replay and live delivery.
     */
    private static final class BufferedEvent {
        final long id;
        final String type;
        final String appId;
        final String dataJson;

        BufferedEvent(long id, String type, String appId, String dataJson) {
            this.id = id;
            this.type = type;
            this.appId = appId;
            this.dataJson = dataJson;
        }
    }

    private static final class Subscription {
        final String id;
        final SseEmitter emitter;
        /**
         * Volatile so that a drop made on one thread is seen by publish and heartbeat loops on
         * other threads without locking.
         */
        volatile boolean active = true;
        /** Newest id covered by replay; live events up to it are not sent again. Guarded by this. */
        long replayedUpTo = Long.MIN_VALUE;

        Subscription(String id, SseEmitter emitter) {
            this.id = id;
            this.emitter = emitter;
        }
    }

    /**
     * Broadcast a status change to all live subscribers and append to the ring
     * buffer. The {@code data} JSON body is the serialized {@link AppStatusDto}.
     */
    public void publish(AppStatusDto status) {
        // A status without an id is neither buffered nor delivered.
        if (status == null || status.id() == null) return;
        String dataJson;
        try {
            dataJson = objectMapper.writeValueAsString(status);
        } catch (JsonProcessingException e) {
            // A serialization failure still publishes the event, with an empty object body, so
            // clients are notified and the id sequence advances.
            dataJson = "{}";
        }
        BufferedEvent buf;
        // Trimming happens under the same lock as the append, so other readers never see more than
        // BUFFER_SIZE events. The id is taken under that lock too, so buffer order matches id order.
        synchronized (ringLock) {
            buf = new BufferedEvent(nextEventId.incrementAndGet(), "status", status.id(), dataJson);
            ringBuffer.addLast(buf);
            while (ringBuffer.size() > BUFFER_SIZE) ringBuffer.pollFirst();
        }
        // Deliver to live subscribers; a failed send drops that subscription.
        for (Subscription sub : subscriptions.values()) {
            // A subscription can still be in the map for a moment after it is dropped; the flag
            // skips it.
            if (!sub.active) continue;
            deliver(sub, buf);
        }
    }

    /**
     * Register a new subscriber. If {@code lastEventId} is supplied, replay any
     * buffered events with a strictly greater id. If the supplied id is older
     * than the oldest event we still hold, send a {@code resync} event instead.
     */
    public String subscribe(Long lastEventId, SseEmitter emitter) {
        String subId = UUID.randomUUID().toString();
        Subscription sub = new Subscription(subId, emitter);
        // Registering before replay means a publish that races with subscribe still reaches this
        // subscriber.
        subscriptions.put(subId, sub);

        // Any way the emitter ends removes it from the registry, so later publishes stop sending
        // to it.
        emitter.onCompletion(() -> removeSubscription(subId));
        emitter.onTimeout(() -> removeSubscription(subId));
        emitter.onError(ex -> removeSubscription(subId));

        // Replay (after registering so any concurrent publish arrives too). Live deliveries to this
        // subscription wait until the replay is done.
        synchronized (sub) {
            replayIfNeeded(sub, lastEventId);
        }
        return subId;
    }

    private void replayIfNeeded(Subscription sub, Long lastEventId) {
        // A null lastEventId means a fresh subscriber, which gets live events only.
        if (lastEventId == null) return;
        List<BufferedEvent> toReplay = new ArrayList<>();
        long oldest;
        long newest;
        boolean empty;
        synchronized (ringLock) {
            BufferedEvent last = ringBuffer.peekLast();
            newest = last != null ? last.id : Long.MIN_VALUE;
            BufferedEvent first = ringBuffer.peekFirst();
            // An empty buffer yields Long.MAX_VALUE; the empty flag keeps that from triggering a
            // resync.
            oldest = first != null ? first.id : Long.MAX_VALUE;
            empty = ringBuffer.isEmpty();
            for (BufferedEvent be : ringBuffer) {
                if (be.id > lastEventId) toReplay.add(be);
            }
        }
        // Example: if the buffer holds 501..600, last id 499 leaves 500 missing, so the client
        // gets a resync. Last id 500 has no gap, so all 100 events are replayed.
        if (!empty && lastEventId + 1 < oldest) {
            // Missed events have already been evicted; ask the client to do a
            // full refresh rather than silently emitting a partial stream.
            try {
                // The resync event takes a fresh id from the shared counter but is not buffered.
                sub.emitter.send(SseEmitter.event()
                    .id(String.valueOf(nextEventId.incrementAndGet()))
                    .name("resync")
                    .data("{}"));
            } catch (IOException e) {
                dropSubscription(sub, e);
            }
            // After a resync nothing is replayed; the client is expected to refetch.
            return;
        }
        for (BufferedEvent be : toReplay) {
            deliver(sub, be);
        }
        sub.replayedUpTo = newest;
    }

    private void deliver(Subscription sub, BufferedEvent be) {
        synchronized (sub) {
            if (be.id <= sub.replayedUpTo) return;
            try {
                sub.emitter.send(SseEmitter.event()
                    .id(String.valueOf(be.id))
                    .name(be.type)
                    .data(be.dataJson));
            } catch (IOException | IllegalStateException e) {
                dropSubscription(sub, e);
            }
        }
    }

    private void dropSubscription(Subscription sub, Throwable cause) {
        // The subscription is marked inactive before removal so loops that are already running
        // skip it.
        sub.active = false;
        subscriptions.remove(sub.id);
        try {
            // completeWithError can throw if the emitter is already closed, which is ignored.
            sub.emitter.completeWithError(cause);
        } catch (Exception ignored) {
            // already closed
        }
    }

    private void removeSubscription(String subId) {
        // Callback path: the emitter has already finished, so only the registry entry and the flag
        // need clearing.
        Subscription sub = subscriptions.remove(subId);
        if (sub != null) sub.active = false;
    }

    /** Periodic heartbeat — keeps idle connections alive. */
    @Scheduled(fixedDelay = HEARTBEAT_INTERVAL_MS)
    public void heartbeat() {
        for (Subscription sub : subscriptions.values()) {
            if (!sub.active) continue;
            try {
                // A comment event carries no id, so it does not change the client's Last-Event-ID.
                sub.emitter.send(SseEmitter.event().comment("ping"));
            } catch (IOException | IllegalStateException e) {
                dropSubscription(sub, e);
            }
        }
    }

    /** Number of currently active subscriptions. */
    public int activeSubscriptionCount() {
        int n = 0;
        for (Subscription s : subscriptions.values()) if (s.active) n++;
        return n;
    }

    /**
     * After shutdown the buffer is empty, so a client reconnecting with any Last-Event-ID gets
     * neither a replay nor a resync.
     */
    @PreDestroy
    public void shutdown() {
        for (Subscription sub : subscriptions.values()) {
            try { sub.emitter.complete(); } catch (Exception ignored) {}
        }
        subscriptions.clear();
        synchronized (ringLock) {
            ringBuffer.clear();
        }
    }
}
