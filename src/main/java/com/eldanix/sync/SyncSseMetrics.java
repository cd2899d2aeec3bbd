/*
 * Registers the sync server-sent-events meters on a Micrometer registry and exposes them to the
 * rest of the sync code. Timers and fixed counters are created once in the constructor and
 * published as public fields that callers record into directly. Gauges read live from private
 * atomic holders that the setter methods overwrite, clamping negative values to zero.
 * Reason-tagged counters are looked up on each call, using a reason string normalized by
 * safeReason.
 */
package com.eldanix.sync;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class SyncSseMetrics {

    private final MeterRegistry registry;

    /**
     * Created once here, so every caller records into the same shared timer and counter instances.
     */
    public final Timer flushTimer;
    public final Timer membershipTimer;
    public final Timer sendTimer;

    public final Counter sentHello;
    public final Counter sentPing;
    public final Counter sentPoke;
    public final Counter sentWorkspacePoke;
    public final Counter bufferedPoke;
    public final Counter bufferedWorkspacePoke;
    public final Counter throttledWorkspaceMinInterval;
    public final Counter droppedQueueFull;
    public final Counter droppedMembershipError;
    public final Counter droppedExecutorRejected;
    public final Counter disconnectedSlowClient;
    public final Counter disconnectedQueueFull;
    public final Counter disconnectedIo;

    /**
     * Gauges sample these holders whenever the registry is scraped, so they show only the most
     * recent set value and never a running sum.
     */
    private final AtomicInteger connections = new AtomicInteger(0);
    private final AtomicInteger users = new AtomicInteger(0);
    private final AtomicInteger workspacePending = new AtomicInteger(0);
    private final AtomicInteger userPending = new AtomicInteger(0);
    private final AtomicInteger bufferedWorkspaceEvents = new AtomicInteger(0);
    private final AtomicInteger subscriberQueueSum = new AtomicInteger(0);
    private final AtomicLong outboxLagEvents = new AtomicLong(0);
    private final AtomicLong outboxLagMs = new AtomicLong(0);

    public SyncSseMetrics(MeterRegistry registry) {
        this.registry = registry;

        this.flushTimer = registry.timer("sync.sse.flush.ms");
        this.membershipTimer = registry.timer("sync.sse.membership.ms");
        this.sendTimer = registry.timer("sync.sse.send.ms");

        this.sentHello = registry.counter("sync.sse.sent.hello");
        this.sentPing = registry.counter("sync.sse.sent.ping");
        this.sentPoke = registry.counter("sync.sse.sent.poke");
        this.sentWorkspacePoke = registry.counter("sync.sse.sent.workspace_poke");

        this.bufferedPoke = registry.counter("sync.sse.buffered.poke");
        this.bufferedWorkspacePoke = registry.counter("sync.sse.buffered.workspace_poke");

        this.throttledWorkspaceMinInterval = registry.counter("sync.sse.throttled.workspace_min_interval");

        this.droppedQueueFull = registry.counter("sync.sse.dropped.queue_full");
        this.droppedMembershipError = registry.counter("sync.sse.dropped.membership_error");
        this.droppedExecutorRejected = registry.counter("sync.sse.dropped.executor_rejected");

        this.disconnectedSlowClient = registry.counter("sync.sse.disconnected.slow_client");
        this.disconnectedQueueFull = registry.counter("sync.sse.disconnected.queue_full");
        this.disconnectedIo = registry.counter("sync.sse.disconnected.io");

        // Each gauge reads the current value of its atomic holder through a method reference, and
        // this class keeps a reference to every holder for its whole lifetime.
        Gauge.builder("sync.sse.connections", connections, AtomicInteger::get).register(registry);
        Gauge.builder("sync.sse.users", users, AtomicInteger::get).register(registry);
        Gauge.builder("sync.sse.buffer.workspace_pending", workspacePending, AtomicInteger::get).register(registry);
        Gauge.builder("sync.sse.buffer.user_pending", userPending, AtomicInteger::get).register(registry);
        Gauge.builder("sync.sse.buffer.workspace_events", bufferedWorkspaceEvents, AtomicInteger::get).register(registry);
        Gauge.builder("sync.sse.subscriber.queue.sum", subscriberQueueSum, AtomicInteger::get).register(registry);
        Gauge.builder("sync.sse.outbox.lag", outboxLagEvents, AtomicLong::get).register(registry);
        Gauge.builder("sync.sse.outbox.lag_ms", outboxLagMs, AtomicLong::get).register(registry);
    }

    /**
     * Negative inputs are stored as zero, so a gauge never reports below 0.
     */
    public void setConnections(int v) { connections.set(Math.max(0, v)); }
    public void setUsers(int v) { users.set(Math.max(0, v)); }
    public void setWorkspacePending(int v) { workspacePending.set(Math.max(0, v)); }
    public void setUserPending(int v) { userPending.set(Math.max(0, v)); }
    public void setBufferedWorkspaceEvents(int v) { bufferedWorkspaceEvents.set(Math.max(0, v)); }
    public void setSubscriberQueueSum(int v) { subscriberQueueSum.set(Math.max(0, v)); }
    /**
     * Same as setOutboxLagEvents and writes the same gauge.
     */
    public void setOutboxLag(long v) { setOutboxLagEvents(v); }
    public void setOutboxLagEvents(long v) { outboxLagEvents.set(Math.max(0, v)); }
    public void setOutboxLagMs(long v) { outboxLagMs.set(Math.max(0, v)); }

    /**
     * The registry returns the same counter for a repeated name and reason pair, so repeated calls
     * with one reason add to a single series.
     */
    public void degradedToPoke(String reason) {
        registry.counter("sync.sse.degraded_to_poke.count", "reason", safeReason(reason)).increment();
    }

    public void dropped(String reason) {
        registry.counter("sync.sse.dropped.count", "reason", safeReason(reason)).increment();
    }

    public void disconnected(String reason) {
        registry.counter("sync.sse.disconnected.count", "reason", safeReason(reason)).increment();
    }

    /**
     * Blank or null reasons become "unknown". Other reasons are trimmed, lowercased, cut to 40
     * characters, and have spaces replaced with underscores, so " Queue Full " becomes
     * "queue_full".
     */
    private String safeReason(String r) {
        if (r == null || r.isBlank()) return "unknown";
        String s = r.trim().toLowerCase();
        if (s.length() > 40) s = s.substring(0, 40);
        return s.replace(' ', '_');
    }
}
