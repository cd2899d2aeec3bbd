/*
 * Keeps each user's live SSE connections in memory and delivers workspace change notices to them
 * in batches. Producers call bufferWorkspacePoke or bufferUserPoke, which only record the latest
 * event per workspace or a per-user poke flag. The scheduled flush then fans pending workspace
 * events out to online users who are active members, looked up in chunks. From each user's pending
 * state it enqueues a plain poke and then the newest workspace events onto bounded per-connection
 * queues. Each connection has at most one drain task on the SSE executor; when its queue empties,
 * the task schedules a token in a delay queue that the heartbeat tick turns into a large ping.
 * Many bounds (full queues, failed lookups, oversized backlogs) drop detail in favor of a plain
 * poke, and full queues, send errors or repeated slow sends close the connection.
 */
package com.eldanix.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.dto.sync.WorkspacePokeEventDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.sync.SyncSseMetrics;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * In-memory pubsub for sync workspace pokes over SSE.
 *
 * <p>Coalesces multiple pokes per workspace and flushes batches on a schedule.</p>
 */
@Service
@Profile("!desktop")
public class SyncPokeService {

    /**
     * Passed to every SseEmitter created in register, so a connection ends only through
     * completion, an error, or a close from this class, not through a container timeout.
     */
    private static final long DEFAULT_TIMEOUT_MS = 0L; // never timeout by default (scheduled heartbeat keeps idle alive)

    private final LoggingService loggingService;
    /**
     * Filters online users down to active members of a workspace before fan-out; if a query
     * throws, that workspace event is dropped.
     */
    private final UserWorkspaceMembershipRepository membershipRepository;
    /**
     * Supplies the devices focused on a workspace, which narrows workspace_poke delivery to those
     * devices when any of them is connected.
     */
    private final SyncFocusService focusService;

    /**
     * Runs the drain loops; if it rejects a task, the affected connection is closed in
     * scheduleDrain.
     */
    private final Executor sseExecutor;

    private final SyncSseMetrics metrics;

    /**
     * Hand-maintained counters: every increment has a matching decrement on the removal paths.
     * refreshGauges and runtimeSnapshot clamp them into the int range.
     */
    private final LongAdder gaugeUsers = new LongAdder();
    private final LongAdder gaugeConnections = new LongAdder();
    /**
     * Total events waiting across all subscriber queues: incremented in enqueue, decremented per
     * event polled in drain, and reduced by the cleared count when a subscriber is closed.
     */
    private final LongAdder gaugeSubscriberQueueSum = new LongAdder();
    /**
     * Number of entries across all UserPending workspace maps. Raised when fan-out adds a new
     * workspace for a user, lowered when flushUser sends or clears entries and when flush drops an
     * offline user, and reset when flush discards everything.
     */
    private final LongAdder gaugeBufferedWorkspaceEvents = new LongAdder();

    @Value("${sync.sse.flush-ms:250}")
    private long flushMs;

    /**
     * How long a connection may go without a successful send before a ping is queued for it; zero
     * or less disables idle heartbeats in scheduleIdleHeartbeat.
     */
    @Value("${sync.sse.heartbeat-ms:20000}")
    private long heartbeatMs;

    /**
     * Requested ping comment length; fatPingComment clamps it to between 256 and 8192 characters.
     */
    @Value("${sync.sse.heartbeat.bytes:4096}")
    private int heartbeatBytes;

    /**
     * Per-user budget of pokes plus workspace events per one-second window, checked in
     * UserPending.tryAcquire; values below 1 act as 1. Hello and ping frames do not count against
     * it.
     */
    @Value("${sync.sse.max-events-per-second:50}")
    private int maxEventsPerSecond;

    /**
     * Cap on workspace events sent to one user in a single flushUser call; values below 1 act as
     * 1.
     */
    @Value("${sync.sse.max-workspace-events-per-user-per-flush:25}")
    private int maxWorkspaceEventsPerUserPerFlush;

    /**
     * Number of online user IDs passed to each membership query; values below 1 act as 1.
     */
    @Value("${sync.sse.online-in-chunk:500}")
    private int onlineInChunk;

    /**
     * Minimum gap between two fan-outs of the same workspace. A workspace inside the gap stays
     * pending, and newer pokes overwrite it, so a burst collapses into one event. Zero or less
     * disables the throttle.
     */
    @Value("${sync.sse.workspace-min-interval-ms:500}")
    private long workspaceMinIntervalMs;

    /**
     * Bound on each connection's outbound queue; an offer beyond it closes that connection.
     */
    @Value("${sync.sse.subscriber.queue-max:200}")
    private int subscriberQueueMax;

    /**
     * A send that takes longer than this many milliseconds extends the slow streak; zero or less
     * disables slow-client detection.
     */
    @Value("${sync.sse.subscriber.slow-send-ms:2000}")
    private long slowSendMs;

    /**
     * Number of consecutive slow sends (at least 1) that closes the connection; any send that is
     * not slow resets the count.
     */
    @Value("${sync.sse.subscriber.max-slow-streak:3}")
    private int maxSlowStreak;

    /**
     * When a user has more than this many buffered workspace events, all of them are replaced by
     * one poke; zero or less disables this.
     */
    @Value("${sync.sse.user.backlog-degrade-threshold:200}")
    private int backlogDegradeThreshold;

    /**
     * Limit on how many users may hold pending state; the effective value is at least 100.
     */
    @Value("${sync.sse.pending.user.max:2500}")
    private int pendingUserMax;

    /**
     * Limit on how many distinct workspaces may be pending; the effective value is at least 100.
     */
    @Value("${sync.sse.pending.workspace.max:8000}")
    private int pendingWorkspaceMax;

    /**
     * Limit on buffered workspace events per user; the effective value is at least 50.
     */
    @Value("${sync.sse.pending.workspace-per-user.max:300}")
    private int pendingWorkspacePerUserMax;

    /**
     * When false, logDegradeOnce ignores every key that starts with trace_.
     */
    @Value("${sync.sse.trace.enabled:false}")
    private boolean traceEnabled;

    /**
     * Maps online users to their live connections. Entries are created in register and removed in
     * unsubscribe once the list empties, which is also where gaugeUsers changes. The key set is
     * the online set used for fan-out.
     */
    private final ConcurrentHashMap<UUID, CopyOnWriteArrayList<Subscriber>> subs = new ConcurrentHashMap<>();

    // Efficient idle-heartbeat scheduler: avoids scanning all connections on every tick.
    private final DelayQueue<IdleHeartbeat> idleHeartbeats = new DelayQueue<>();

    // latest payload per workspace only
    private final ConcurrentHashMap<UUID, WorkspacePending> workspacePending = new ConcurrentHashMap<>();

    // per-user buffered poke flag and latest workspace events awaiting delivery
    private final ConcurrentHashMap<UUID, UserPending> userPending = new ConcurrentHashMap<>();

    /**
     * Time of each workspace's last fan-out, used for the min-interval throttle. An entry unused
     * for 10 minutes expires, after which that workspace is not throttled.
     */
    private final Cache<UUID, Long> workspaceLastFanoutMs = Caffeine.newBuilder()
        .expireAfterAccess(Duration.ofMinutes(10))
        .maximumSize(10_000)
        .build();

    // Rate-limited log-once guards (avoid log spam when degrading at scale)
    private final Cache<String, Boolean> degradeLogOnce = Caffeine.newBuilder()
        .expireAfterWrite(Duration.ofSeconds(60))
        .maximumSize(10_000)
        .build();

    // Pre-built heartbeat event (used by scheduler; best-effort "many KB" keep-alive).
    private volatile OutboundEvent fatHeartbeatEvent;

    public SyncPokeService(LoggingService loggingService,
                           UserWorkspaceMembershipRepository membershipRepository,
                           SyncFocusService focusService,
                           @Qualifier("sseExecutor") Executor sseExecutor,
                           SyncSseMetrics metrics) {
        this.loggingService = loggingService;
        this.membershipRepository = membershipRepository;
        this.focusService = focusService;
        this.sseExecutor = sseExecutor;
        this.metrics = metrics;
    }

    /**
     * Runs after injection because heartbeatBytes is not yet set when the constructor runs;
     * heartbeat rebuilds the event if it is still null.
     */
    @PostConstruct
    public void initFatHeartbeat() {
        this.fatHeartbeatEvent = new OutboundEvent("ping", new Comment(fatPingComment(heartbeatBytes)));
    }

    /**
     * Creates an emitter with no timeout and adds the connection to the user's list. It then
     * closes dead or same-device predecessors, wires emitter callbacks to unsubscribe, and queues
     * a hello and a ping so a drain starts at once. The emitter is returned to be used as the
     * response.
     */
    public SseEmitter register(UUID userId, UUID deviceId) {
        if (userId == null) {
            // Defensive: never allow unauthenticated SSE registration.
            throw new IllegalArgumentException("userId required for SSE register");
        }
        // emitter-level timeout 0 = never
        SseEmitter emitter = new SseEmitter(DEFAULT_TIMEOUT_MS);
        Subscriber s = new Subscriber(userId, deviceId, emitter);
        // compute runs atomically per key in ConcurrentHashMap, so a concurrent unsubscribe that
        // empties and removes the list cannot interleave with this add; the first connection
        // creates the list and counts the user.
        CopyOnWriteArrayList<Subscriber> list = subs.compute(userId, (k, existing) -> {
            CopyOnWriteArrayList<Subscriber> l = existing;
            if (l == null) {
                gaugeUsers.increment();
                l = new CopyOnWriteArrayList<>();
            }
            l.add(s);
            gaugeConnections.increment();
            return l;
        });

        // Zombie mitigation:
        // - Always remove "closed" subscribers (in case they were missed by callbacks).
        // - If this new connection has a deviceId, close previous subscribers for that same device
        //   (handles spotty networks/mobile tab sleep that can leave half-dead SSE connections).
        if (deviceId != null) {
            // Iteration runs over a snapshot of the copy-on-write list, so unsubscribe removing
            // entries during the loop does not disturb it.
            for (Subscriber prev : list) {
                // The new subscriber shares the deviceId, so it must be skipped here or it would
                // replace itself.
                if (prev == null || prev == s) continue;
                if (prev.closed) {
                    unsubscribe(userId, prev, "zombie_cleanup");
                } else if (deviceId.equals(prev.deviceId)) {
                    unsubscribe(userId, prev, "replaced_same_device");
                }
            }
        } else {
            // Unknown device: still clean up already-closed subscribers.
            for (Subscriber prev : list) {
                if (prev == null || prev == s) continue;
                if (prev.closed) unsubscribe(userId, prev, "zombie_cleanup");
            }
        }

        // Each callback removes exactly this subscriber. Repeated calls change nothing further:
        // list.remove finds it gone and closeAndReturnClearedCount returns 0.
        emitter.onCompletion(() -> unsubscribe(userId, s, "completion"));
        emitter.onTimeout(() -> unsubscribe(userId, s, "timeout"));
        emitter.onError((e) -> unsubscribe(userId, s, "error"));

        // send hello immediately
        enqueue(userId, s, new OutboundEvent("hello", Map.of("ts", Instant.now().toString())), null);
        // send a fat ping immediately so "ping" from server is never a tiny update frame
        var hb = this.fatHeartbeatEvent;
        // Queued after hello, so the first two frames are hello then ping; the drain started by
        // the hello enqueue picks this up too.
        if (hb != null) enqueue(userId, s, hb, null);
        return emitter;
    }

    /**
     * Only records the latest event per workspace; nothing is sent here. A null workspace ID or
     * dto is ignored, and a dto without a workspace ID is given this one, which changes the
     * caller's object.
     */
    public void bufferWorkspacePoke(UUID workspaceId, WorkspacePokeEventDTO dto, UUID originUserId, UUID originDeviceId) {
        if (workspaceId == null) return;
        if (dto == null) return;
        if (dto.getWorkspaceId() == null) dto.setWorkspaceId(workspaceId);

        // If the per-workspace buffer is full, drop newest by default (to maintain snapshot integrity),
        // but degrade to a best-effort poke for the origin so other devices can catch up by pull.
        int workspaceCap = Math.max(100, pendingWorkspaceMax);
        // The cap only blocks workspaces that are not already pending; a pending one can always be
        // replaced. With a cap of 8000 and 8000 entries, a new workspace's event is dropped, and
        // only the origin user gets a plain poke that skips the origin device.
        if (!workspacePending.containsKey(workspaceId) && workspacePending.size() >= workspaceCap) {
            metrics.dropped("workspace_pending_overflow");
            if (originUserId != null) {
                bufferUserPoke(originUserId, originDeviceId);
            }
            logDegradeOnce("workspace_pending_overflow",
                "[SSE] dropped workspace_poke due to workspacePending overflow. cap=" + workspaceCap);
            return;
        }

        metrics.bufferedWorkspacePoke.increment();
        logDegradeOnce("trace_buf_ws|" + workspaceId,
            "[TRACE-SSE] bufferWorkspacePoke ws=" + workspaceId
                + " originUser=" + originUserId
                + " originDev=" + originDeviceId
                + " seq=" + (dto != null ? dto.getSeq() : null)
                + " item=" + (dto != null ? dto.getItemId() : null));

        // Keeps the stored event unless the new seq is higher or either seq is missing. For
        // example, with stored seq 7, an incoming seq 5 is ignored and seq 9 replaces it along
        // with its origin; a missing seq on either side replaces it.
        workspacePending.compute(workspaceId, (k, prev) -> {
            if (prev == null) return new WorkspacePending(dto, originUserId, originDeviceId);
            // Prefer keeping higher seq if present
            Long prevSeq = prev.dto.getSeq();
            Long newSeq = dto.getSeq();
            if (prevSeq != null && newSeq != null && newSeq <= prevSeq) return prev;
            return new WorkspacePending(dto, originUserId, originDeviceId);
        });
    }

    /**
     * Sets the user's poke flag without any cap. A later call's excluded device overwrites an
     * earlier one: marking for device A and then for B excludes only B, and a later null exclude
     * sends the poke to every device.
     */
    public void bufferUserPoke(UUID userId, UUID excludeDeviceId) {
        if (userId == null) return;
        metrics.bufferedPoke.increment();

        // NOTE: We do NOT drop user pokes here. This is used for degradation and for membership misses.
        // Repeated pokes for the same user coalesce into a single pending flag.
        userPending.computeIfAbsent(userId, k -> new UserPending())
            .markPoke(excludeDeviceId);
    }

    /**
     * Fixed delay means the next run starts flush-ms after this one ends, so runs do not overlap.
     * Phase 1 precedes phase 2 so workspace events fanned out in this run reach devices in the
     * same run.
     */
    @Scheduled(fixedDelayString = "${sync.sse.flush-ms:250}")
    public void flush() {

        // The quick exit skips opening the SQL route context when there is nothing to do.
        if (workspacePending.isEmpty() && userPending.isEmpty()) return;

        // Opens a route context named for this job around any SQL issued during the flush;
        // try-with-resources closes it even if the flush throws.
        try (var ignored = DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("sync-sse-flush"))) {
            metrics.flushTimer.record(() -> {
                if (subs.isEmpty()) {
                    // Avoid unbounded growth if no one is listening.
                    logDegradeOnce("trace_no_subs", "[TRACE-SSE] FLUSH: no subscribers. pendingWorkspaces=" + workspacePending.size() + " pendingUsers=" + userPending.size());
                    // With no listeners, all pending state is discarded rather than kept; the
                    // reset matches clearing every user's workspace map at once.
                    workspacePending.clear();
                    userPending.clear();
                    gaugeBufferedWorkspaceEvents.reset();
                    return;
                }

                // Phase 1: Flush global workspace pokes to subscribers buffers (authorized users only).
                if (!workspacePending.isEmpty()) {
                    // Snapshot of the online users. A user who connects after this point is not
                    // considered for this run's fan-out.
                    List<UUID> onlineUserIds = new ArrayList<>(subs.keySet());
                    if (!onlineUserIds.isEmpty()) flushWorkspacesToUsers(onlineUserIds);
                }

                // Phase 2: Flush per-user buffered events to device SSE connections.
                for (var e : userPending.entrySet()) {
                    UUID userId = e.getKey();
                    UserPending pending = e.getValue();
                    CopyOnWriteArrayList<Subscriber> list = subs.get(userId);
                    // A user with no connections loses their buffered state, and the gauge drops
                    // by that user's workspace event count.
                    if (list == null || list.isEmpty()) {
                        // Remove stale pending to avoid unbounded growth
                        UserPending removed = userPending.remove(userId);
                        if (removed != null) {
                            int ws = removed.workspaceEventCount();
                            if (ws > 0) gaugeBufferedWorkspaceEvents.add(-ws);
                        }
                        continue;
                    }

                    // Sends what the budgets allow; anything left remains in pending for a later
                    // flush.
                    flushUser(userId, list, pending);

                    // If everything flushed, drop the pending entry
                    if (pending.isEmpty()) userPending.remove(userId, pending);
                }
            });
        }
    }

    @Scheduled(fixedDelayString = "${sync.sse.runtime.cache-cleanup-ms:60000}")
    public void cleanupRuntimeCaches() {
        // Forces Caffeine to run pending eviction and expiry work, so expired entries are removed
        // even when a cache sees little traffic.
        workspaceLastFanoutMs.cleanUp();
        degradeLogOnce.cleanUp();
    }

    private void flushWorkspacesToUsers(List<UUID> onlineUserIds) {
        // Read once, so every workspace in this pass is compared against the same instant and
        // stamped with it.
        long nowMs = System.currentTimeMillis();

        for (var e : workspacePending.entrySet()) {
            UUID workspaceId = e.getKey();
            WorkspacePending p = e.getValue();

            // For example, with a last fan-out at 10,000 ms, now at 10,300 ms and an interval of
            // 500, the delta of 300 is below 500. The workspace stays pending and is retried on a
            // later flush.
            Long last = workspaceLastFanoutMs.getIfPresent(workspaceId);
            if (last != null && workspaceMinIntervalMs > 0 && (nowMs - last) < workspaceMinIntervalMs) {
                metrics.throttledWorkspaceMinInterval.increment();
                logDegradeOnce("trace_throttle|" + workspaceId,
                    "[TRACE-SSE] THROTTLED ws=" + workspaceId
                        + " deltaMs=" + (nowMs - last)
                        + " minIntervalMs=" + workspaceMinIntervalMs);
                continue; // keep pending
            }

            // Only flush if we can remove the same object we saw (avoid losing newer versions)
            if (!workspacePending.remove(workspaceId, p)) continue;

            // Stamped only after this entry was claimed, and before the membership lookup, so the
            // throttle counts from this attempt even if the lookup fails.
            workspaceLastFanoutMs.put(workspaceId, nowMs);

            logDegradeOnce("trace_flush_ws|" + workspaceId,
                "[TRACE-SSE] flushWorkspacesToUsers ws=" + workspaceId
                    + " seq=" + (p.dto != null ? p.dto.getSeq() : null)
                    + " onlineUsers=" + (onlineUserIds == null ? 0 : onlineUserIds.size()));

            fanoutWorkspaceEventToUserBuffers(workspaceId, p, onlineUserIds);
        }
    }

    /**
     * Finds which online users are active members, then merges the event into each member's
     * pending map, excluding the origin device for the origin user. A member is skipped when the
     * user pending cap is reached, and gets a poke instead when their own workspace cap is
     * reached.
     */
    private void fanoutWorkspaceEventToUserBuffers(UUID workspaceId, WorkspacePending pending, List<UUID> onlineUserIds) {
        // Authorization: online users AND active workspace members
        Set<UUID> authorizedOnlineMembers;

        long startNs = System.nanoTime();
        try {
            authorizedOnlineMembers = new HashSet<>();
            // For example, 1,050 IDs with a chunk size of 500 give i = 0, 500 and 1000 and
            // sublists [0,500), [500,1000) and [1000,1050). A failure in any chunk discards the
            // results from earlier chunks too, because the catch returns.
            for (int i = 0; i < onlineUserIds.size(); i += Math.max(1, onlineInChunk)) {
                int to = Math.min(i + Math.max(1, onlineInChunk), onlineUserIds.size());
                List<UUID> chunk = onlineUserIds.subList(i, to);
                List<UUID> ids = membershipRepository.findActiveUserIdsInWorkspace(workspaceId, chunk);
                if (ids != null) authorizedOnlineMembers.addAll(ids);
            }
        } catch (Exception ex) {
            // If membership check fails, drop the workspace event and degrade to a poke for the origin user.
            metrics.droppedMembershipError.increment();
            metrics.dropped("membership_error");
            // Only the origin user is poked; other members receive nothing for this event.
            if (pending.originUserId != null) {
                bufferUserPoke(pending.originUserId, pending.originDeviceId);
                metrics.degradedToPoke("membership_error");
                logDegradeOnce("membership_error|" + pending.originUserId,
                    "[SSE] degraded to poke: membership lookup failed for workspaceId=" + workspaceId);
            }
            return;
        } finally {
            // Runs whether the lookup succeeded or failed, so the timer covers both.
            long durNs = System.nanoTime() - startNs;
            metrics.membershipTimer.record(durNs, TimeUnit.NANOSECONDS);
        }

        // With no online member, the event is consumed without delivery; it was already removed
        // from workspacePending.
        if (authorizedOnlineMembers.isEmpty()) {
            logDegradeOnce("trace_members|" + workspaceId,
                "[TRACE-SSE] MEMBERS ws=" + workspaceId
                    + " onlineUserIds=" + onlineUserIds.size()
                    + " authorizedOnlineMembers=0");
            return;
        }

        for (UUID userId : authorizedOnlineMembers) {
            // Only the user who made the change skips the originating device; every other member
            // gets the event on all devices.
            UUID exclude = (pending.originUserId != null && pending.originUserId.equals(userId))
                ? pending.originDeviceId
                : null;

            // Protect process-wide memory: cap the number of users with buffered pending state.
            // If exceeded, the event is dropped for that user.
            int pendingUsersCap = Math.max(100, pendingUserMax);
            // The cap only blocks users without pending state; users who already have an entry can
            // still receive events.
            if (!userPending.containsKey(userId) && userPending.size() >= pendingUsersCap) {
                metrics.dropped("user_pending_overflow");
                logDegradeOnce("user_pending_overflow",
                    "[SSE] dropped user pending due to userPending overflow. cap=" + pendingUsersCap);
                continue;
            }

            UserPending up = userPending.computeIfAbsent(userId, k -> new UserPending());

            // Defensive cap: prevent one user from accumulating unbounded workspace backlog.
            int perUserCap = Math.max(50, pendingWorkspacePerUserMax);
            // A workspace already buffered for this user can still be replaced at the cap; only a
            // new workspace trips it. For example, with a cap of 300 and 300 buffered, a 301st
            // workspace turns into a poke for this user.
            if (!up.hasWorkspace(workspaceId) && up.workspaceEventCount() >= perUserCap) {
                // markPoke overwrites any earlier exclusion with this one.
                up.markPoke(exclude);
                metrics.degradedToPoke("user_workspace_overflow");
                metrics.dropped("user_workspace_overflow");
                logDegradeOnce("user_workspace_overflow|" + userId,
                    "[SSE] degraded to poke: user workspace pending overflow userId=" + userId + " cap=" + perUserCap);
                continue;
            }

            // upsertWorkspace returns true only for a new key, so the gauge counts distinct
            // buffered workspaces, not replacements.
            boolean added = up.upsertWorkspace(workspaceId, pending.dto, exclude);
            if (added) gaugeBufferedWorkspaceEvents.increment();
        }
    }

    /**
     * Delivers one user's pending state within the per-second and per-flush budgets. It first
     * collapses an oversized backlog, then sends the poke, then sends workspace events newest
     * first.
     */
    private void flushUser(UUID userId, CopyOnWriteArrayList<Subscriber> subscribers, UserPending pending) {
        // The window resets only once a second has passed since it opened, so the budget spans
        // several flushes. With 50 per second and 250 ms flushes, one flush can use up the budget,
        // and the remaining flushes in that second then send nothing.
        pending.refreshRateWindow();

        {
            int wsCount0 = pending.workspaceEventCount();
            boolean poke0 = pending.pokePending;
            logDegradeOnce("trace_flush_user|" + userId,
                "[TRACE-SSE] flushUser user=" + userId
                    + " subs=" + (subscribers == null ? 0 : subscribers.size())
                    + " pokePending=" + poke0
                    + " wsEvents=" + wsCount0);
        }

        // Backlog overflow -> degrade to poke and drop per-workspace detail.
        int wsCount = pending.workspaceEventCount();
        // For example, with a threshold of 200 and 230 buffered, all 230 are cleared, the gauge
        // drops by 230, and one poke to every device replaces them, since the exclude is null.
        if (backlogDegradeThreshold > 0 && wsCount > backlogDegradeThreshold) {
            int cleared = pending.clearWorkspaces();
            if (cleared > 0) gaugeBufferedWorkspaceEvents.add(-cleared);
            pending.markPoke(null);
            metrics.degradedToPoke("user_backlog");
            metrics.dropped("user_backlog_workspace_events");
            logDegradeOnce("user_backlog|" + userId,
                "[SSE] degraded to poke: user backlog too large userId=" + userId + " wsEvents=" + wsCount);
        }

        // 1) poke first
        if (pending.pokePending && pending.tryAcquire(maxEventsPerSecond)) {
            // The poke costs one unit of the rate budget and goes out before any workspace event;
            // if the budget is spent, the flag stays set for a later flush.
            enqueueToUserSubscribers(
                userId,
                subscribers,
                pending.pokeExcludeDeviceId,
                new OutboundEvent("poke", Map.of("ts", Instant.now().toString())),
                "poke_enqueue_failed");

            // Both fields are cleared together so that the next markPoke starts with a fresh
            // exclusion.
            pending.pokePending = false;
            pending.pokeExcludeDeviceId = null;
            logDegradeOnce("trace_sent_poke|" + userId, "[TRACE-SSE] enqueue poke user=" + userId);
        }

        // 2) then sync-batch (latest-by-workspace, cap per user per flush)
        List<BufferedWorkspaceEvent> items = pending.snapshotWorkspaceEvents();
        // The snapshot is a copy, so removing map entries inside the loop does not affect
        // iteration; events added meanwhile wait for the next flush.
        if (items.isEmpty()) return;

        // Sorted descending by seq, or by timestamp, or by 0. For example, keys 12, 40 and 7 go
        // out as 40, 12, 7, so when a budget cuts the loop short, the newest events are the ones
        // sent.
        items.sort((a, b) -> Long.compare(b.sortKey(), a.sortKey()));

        int sentThisFlush = 0;
        for (BufferedWorkspaceEvent it : items) {
            // Either limit ends the loop, and both leave the remaining events buffered.
            if (sentThisFlush >= Math.max(1, maxWorkspaceEventsPerUserPerFlush)) break;
            if (!pending.tryAcquire(maxEventsPerSecond)) break;

            logDegradeOnce("trace_try_ws_poke|" + userId + "|" + it.workspaceId,
                "[TRACE-SSE] try workspace_poke user=" + userId
                    + " ws=" + it.workspaceId
                    + " seq=" + (it.dto != null ? it.dto.getSeq() : null)
                    + " excludeDev=" + it.excludeDeviceId);

            // If we fail to enqueue (no subscribers for focus or queue full), degrade this user to a poke;
            // the workspace event stays buffered.
            boolean anyEnqueued = emitWorkspacePokeToUserDevices(userId, subscribers, it.workspaceId, it.excludeDeviceId, it.dto);
            // Also true when no device was eligible (all excluded, or none focused), so such an
            // event is removed as handled.
            if (anyEnqueued) {
                // only remove when the event was actually queued for delivery
                if (pending.removeWorkspace(it.workspaceId)) {
                    gaugeBufferedWorkspaceEvents.decrement();
                }
                sentThisFlush++;
                logDegradeOnce("trace_enq_ok|" + userId + "|" + it.workspaceId,
                    "[TRACE-SSE] workspace_poke enqueued OK user=" + userId + " ws=" + it.workspaceId);
            } else {
                // Reached when every eligible device refused the event. enqueue has already closed
                // those devices, and the event stays buffered behind a poke.
                pending.markPoke(it.excludeDeviceId);
                metrics.degradedToPoke("no_subscribers_or_backpressure");
                logDegradeOnce("no_enqueued|" + userId + "|" + it.workspaceId,
                    "[SSE] degraded to poke: could not enqueue workspace_poke userId=" + userId + " workspaceId=" + it.workspaceId);
            }
        }
    }

    /**
     * Offers a token due heartbeatMs after the last send, or after now if nothing was sent yet,
     * and bumps the sequence so older tokens for this subscriber go stale. For example, a last
     * send at 100,000 ms with heartbeatMs 20,000 gives a due time of 120,000.
     */
    private void scheduleIdleHeartbeat(Subscriber s) {
        if (s == null) return;
        if (heartbeatMs <= 0) return;
        if (s.closed) return;
        long nowMs = System.currentTimeMillis();
        long base = (s.lastSendAtMs > 0) ? s.lastSendAtMs : nowMs;
        long dueAtMs = base + heartbeatMs;
        long seq = s.bumpHeartbeatSeq();
        idleHeartbeats.offer(new IdleHeartbeat(dueAtMs, seq, s));
    }

    /**
     * Fast-tick scheduler that only wakes up for subscribers that are truly idle and due.
     * This avoids scanning every subscriber on every tick and avoids the tight absolute scheduling cadence.
     */
    @Scheduled(fixedDelayString = "${sync.sse.heartbeat.tick-ms:250}")
    public void heartbeat() {

        // DelayQueue.poll returns only tokens whose delay has expired, so the loop stops at the
        // first token that is not yet due, and that token stays queued.
        if (subs.isEmpty()) return;
        if (idleHeartbeats.isEmpty()) return;

        var hb = this.fatHeartbeatEvent;
        // Fallback in case the ping was not built at startup; later ticks reuse it.
        if (hb == null) {
            hb = new OutboundEvent("ping", new Comment(fatPingComment(heartbeatBytes)));
            this.fatHeartbeatEvent = hb;
        }

        // Read once for the whole pass; tokens polled later in the pass are judged against this
        // instant.
        long nowMs = System.currentTimeMillis();
        while (true) {
            var tok = idleHeartbeats.poll();
            if (tok == null) break;

            Subscriber s = tok.subscriber;
            if (s == null) continue;
            // Tokens for closed subscribers are discarded and not rescheduled, so closed
            // connections leave the queue over time.
            if (s.closed) continue;

            // Ignore stale tokens (another token has been scheduled since).
            if (tok.seq != s.heartbeatSeq()) continue;

            // Still busy: skip; the drain loop schedules a new idle heartbeat when it finishes.
            if (s.queueSize() > 0 || s.draining.get()) continue;

            // Recompute against lastSendAtMs (user activity cancels idle heartbeat).
            long last = s.lastSendAtMs;
            // For example, with a heartbeat of 20,000 ms and a last send 5,000 ms ago, the
            // subscriber is not idle, so a new token due 15,000 ms from now takes this one's
            // place.
            if (last > 0 && (nowMs - last) < heartbeatMs) {
                scheduleIdleHeartbeat(s);
                continue;
            }

            // Enqueuing onto an empty queue bumps the sequence and starts a drain, whose finish
            // schedules the next token, so pings repeat every heartbeatMs while the connection is
            // idle.
            enqueue(s.userId, s, hb, null);
        }
    }

    /**
     * Refresh cheap runtime-state gauges. Counters are updated inline in hot paths.
     */
    @Scheduled(fixedDelayString = "${sync.sse.metrics.refresh-ms:5000}")
    public void refreshGauges() {
        // Keep scheduler overhead tiny; this is just a handful of atomic reads + gauge updates.
        try {
            // clampGauge keeps negative or overflowing sums out of the int gauges; map sizes are
            // read directly.
            metrics.setUsers(clampGauge(gaugeUsers.sum()));
            metrics.setConnections(clampGauge(gaugeConnections.sum()));
            metrics.setSubscriberQueueSum(clampGauge(gaugeSubscriberQueueSum.sum()));
            metrics.setUserPending(userPending.size());
            metrics.setWorkspacePending(workspacePending.size());
            metrics.setBufferedWorkspaceEvents(clampGauge(gaugeBufferedWorkspaceEvents.sum()));
        } catch (Exception ignore) {
            // best-effort only
        }
    }

    /**
     * Returns true if at least one device accepted the event, or if no device was eligible for it.
     */
    private boolean emitWorkspacePokeToUserDevices(
        UUID userId,
        CopyOnWriteArrayList<Subscriber> subscribers,
        UUID workspaceId,
        UUID excludeDeviceId,
        WorkspacePokeEventDTO dto
    ) {
        // Focus routing: if any of this user's connected devices is focused on this workspace,
        // deliver only to the focused devices.
        Set<UUID> focused = focusService.getFocusedDevices(userId, workspaceId);
        // The restriction applies only if a focused device is connected in this list; focus on a
        // device with no connection leaves delivery open to all devices.
        boolean hasFocusedHere = false;
        if (!focused.isEmpty()) {
            for (Subscriber s : subscribers) {
                if (focused.contains(s.deviceId)) {
                    hasFocusedHere = true;
                    break;
                }
            }
        }

        boolean restrict = hasFocusedHere && !focused.isEmpty();

        logDegradeOnce("trace_focus_route|" + userId + "|" + workspaceId,
            "[TRACE-SSE] ROUTE user=" + userId + " ws=" + workspaceId
                + " focusedCount=" + focused.size()
                + " hasFocusedHere=" + hasFocusedHere
                + " restrict=" + restrict);

        boolean any = false;
        boolean anyQueueFull = false;
        boolean attempted = false;

        // One event object is shared by every device's queue.
        OutboundEvent ev = new OutboundEvent("workspace_poke", dto);
        for (Subscriber s : subscribers) {
            if (excludeDeviceId != null && excludeDeviceId.equals(s.deviceId)) continue;
            if (restrict && !focused.contains(s.deviceId)) continue;

            // Set only for devices that pass both the exclusion and the focus filters; it
            // separates "no device was eligible" from "every eligible device refused".
            attempted = true;
            boolean ok = enqueue(userId, s, ev, "backpressure_queue_full");
            if (ok) {
                any = true;
            } else {
                anyQueueFull = true;
            }
        }

        // If other devices miss the workspace event, degrade to a per-user poke for those devices too.
        if (anyQueueFull) {
            // At least one device's queue was full, and enqueue has closed that device. A user
            // poke is buffered, excluding the same device as this event.
            bufferUserPoke(userId, excludeDeviceId);
            metrics.degradedToPoke("backpressure_queue_full");
            logDegradeOnce("queue_full|" + userId, "[SSE] degraded to poke: subscriber queue full userId=" + userId);
        }
        // For example, with two eligible devices where one accepts and one is full, it returns
        // true and buffers a poke. If both are full, it returns false. If none is eligible, it
        // returns true.
        return any || !attempted;
    }

    /**
     * Sends one event to every connection except the excluded device. A refused enqueue closes
     * that device inside enqueue and is only counted here; no poke is buffered.
     */
    private void enqueueToUserSubscribers(
        UUID userId,
        CopyOnWriteArrayList<Subscriber> subscribers,
        UUID excludeDeviceId,
        OutboundEvent event,
        String degradeReason
    ) {
        boolean anyQueueFull = false;
        for (Subscriber s : subscribers) {
            if (excludeDeviceId != null && excludeDeviceId.equals(s.deviceId)) continue;
            boolean ok = enqueue(userId, s, event, degradeReason);
            if (!ok) anyQueueFull = true;
        }
        if (anyQueueFull) {
            metrics.degradedToPoke("backpressure_queue_full");
        }
    }

    /**
     * Appends to the connection's bounded queue and starts a drain if none is running. A refusal,
     * because the queue is at capacity or the connection is already closed, disconnects the
     * subscriber and returns false.
     */
    private boolean enqueue(UUID userId, Subscriber s, OutboundEvent ev, String degradeReason) {
        if (userId == null || s == null || ev == null) return false;

        // Measured before the offer, so only the step from an empty queue invalidates
        // idle-heartbeat tokens.
        boolean wasIdle = (s.queueSize() == 0);
        if (!s.offer(ev, subscriberQueueMax)) {
            metrics.droppedQueueFull.increment();
            metrics.dropped("subscriber_queue_full");
            metrics.disconnectedQueueFull.increment();
            metrics.disconnected("queue_full");
            unsubscribe(userId, s, "queue_full");
            if (degradeReason != null) metrics.degradedToPoke(degradeReason);
            return false;
        }

        // Activity cancels any previously scheduled idle heartbeat (if scheduled).
        if (wasIdle) s.bumpHeartbeatSeq();

        // Counted only after a successful offer; drain decrements it once per polled event.
        gaugeSubscriberQueueSum.increment();
        scheduleDrain(userId, s);
        return true;
    }

    private void scheduleDrain(UUID userId, Subscriber s) {
        // Ensure at most one drain loop per subscriber at a time (prevents ExecutorService task blow-up).
        if (!s.draining.compareAndSet(false, true)) return;
        // On rejection the flag is released and the connection is closed, which empties its queue
        // and corrects the queue gauge in unsubscribe.
        try {
            sseExecutor.execute(() -> drain(userId, s));
        } catch (RejectedExecutionException ex) {
            s.draining.set(false);
            metrics.droppedExecutorRejected.increment();
            metrics.dropped("executor_rejected");
            metrics.degradedToPoke("executor_rejected");
            logDegradeOnce("executor_rejected", "[SSE] degraded to poke: sseExecutor rejected tasks (server overload)");
            unsubscribe(userId, s, "executor_rejected");
        }
    }

    /**
     * Sends queued events in FIFO order until the queue is empty or a send fails or is too slow.
     * Comment payloads go out as SSE comment lines; all others go out as named events with JSON
     * data.
     */
    private void drain(UUID userId, Subscriber s) {
        try {
            while (true) {
                OutboundEvent ev = s.poll();
                if (ev == null) return;
                gaugeSubscriberQueueSum.decrement();

                long startNs = System.nanoTime();
                try {
                    if (ev.payload instanceof Comment c) {
                        s.emitter.send(SseEmitter.event().comment(c.text));
                    } else {
                        s.emitter.send(SseEmitter.event().name(ev.name).data(ev.payload, MediaType.APPLICATION_JSON));
                    }
                    // Set only after a successful send; it is the baseline for idle heartbeats.
                    s.lastSendAtMs = System.currentTimeMillis();

                    logDegradeOnce("trace_send|" + userId + "|" + s.deviceId + "|" + ev.name,
                        "[TRACE-SSE] SENT user=" + userId + " dev=" + s.deviceId + " event=" + ev.name);
                } catch (IOException io) {
                    metrics.disconnectedIo.increment();
                    metrics.disconnected("io");
                    unsubscribe(userId, s, "io");
                    return;
                } catch (IllegalStateException ise) {
                    // Emitter closed/completed
                    metrics.disconnected("closed");
                    unsubscribe(userId, s, "closed");
                    return;
                } catch (Exception e) {
                    metrics.disconnected("send_error");
                    unsubscribe(userId, s, "send_error");
                    return;
                } finally {
                    // Runs for failed sends too, so a slow failing send still counts. For example,
                    // with 2000 ms and a streak of 3, sends of 2500, 2100 and 3000 ms in a row
                    // disconnect on the third, while a 100 ms send in between resets the count.
                    long durNs = System.nanoTime() - startNs;
                    metrics.sendTimer.record(durNs, TimeUnit.NANOSECONDS);
                    long durMs = TimeUnit.NANOSECONDS.toMillis(durNs);
                    if (slowSendMs > 0 && durMs > slowSendMs) {
                        s.slowStreak++;
                        if (s.slowStreak >= Math.max(1, maxSlowStreak)) {
                            metrics.disconnectedSlowClient.increment();
                            metrics.disconnected("slow_client");
                            logDegradeOnce("slow_client|" + userId + "|" + s.deviceId,
                                "[SSE] disconnect slow client: userId=" + userId
                                    + " deviceId=" + s.deviceId
                                    + " lastSendMs=" + durMs);
                            unsubscribe(userId, s, "slow_client");
                            return;
                        }
                    } else {
                        s.slowStreak = 0;
                    }
                }

                // Only successful sends reach this point, since every failure path has already
                // returned.
                switch (ev.name) {
                    case "hello" -> metrics.sentHello.increment();
                    case "ping" -> metrics.sentPing.increment();
                    case "poke" -> metrics.sentPoke.increment();
                    case "workspace_poke" -> metrics.sentWorkspacePoke.increment();
                    default -> {
                        // no-op
                    }
                }
            }
        } finally {
            // The flag is cleared before the queue check, so an enqueue racing with the last poll
            // either starts its own drain or is caught by the check below. compareAndSet in
            // scheduleDrain keeps it to one loop.
            s.draining.set(false);
            // If more arrived while we were finishing, schedule again.
            if (s.queueSize() > 0) scheduleDrain(userId, s);
            else scheduleIdleHeartbeat(s);
        }
    }

    /**
     * Removes the subscriber from the user's list, dropping the user's entry and gauge count when
     * the list empties, then closes the subscriber and subtracts any events it discarded.
     */
    private void unsubscribe(UUID userId, Subscriber s, String reason) {
        if (userId == null || s == null) return;

        subs.computeIfPresent(userId, (k, list) -> {
            boolean removed = list.remove(s);
            if (removed) gaugeConnections.decrement();
            if (list.isEmpty()) {
                gaugeUsers.decrement();
                return null;
            }
            return list;
        });

        // Mark emitter closed and drop queued work; clear counted pending outbound items.
        int cleared = 0;
        // Closing also completes the emitter; any exception from that is swallowed so the list
        // removal above still stands.
        try { cleared = s.closeAndReturnClearedCount(); } catch (Exception ignore) {}
        if (cleared > 0) gaugeSubscriberQueueSum.add(-cleared);
    }

    /**
     * For example, -3 becomes 0, 3,000,000,000 becomes Integer.MAX_VALUE, and 42 stays 42.
     */
    private int clampGauge(long v) {
        if (v <= 0) return 0;
        if (v >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) v;
    }

    /**
     * Logs a message at most once per key while the cache entry lives, which is 60 seconds from
     * the write. Keys that include a user or workspace ID let each one log separately.
     */
    private void logDegradeOnce(String key, String msg) {
        if (key == null || key.isBlank() || msg == null) return;

        // Suppress noisy TRACE logs by default (can be enabled via sync.sse.trace.enabled=true).
        if (!traceEnabled && key.startsWith("trace_")) {
            return;
        }

        if (degradeLogOnce.getIfPresent(key) != null) return;
        degradeLogOnce.put(key, Boolean.TRUE);
        loggingService.logInfo(msg);
    }

    /**
     * Best-effort introspection helper for operating the SSE hub.
     */
    public Map<String, Object> debugSnapshotForUser(UUID userId) {
        // Uses an insertion-ordered map so keys appear in the order they are added; a null user
        // gives zero connections and null pending fields.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", userId != null ? userId.toString() : null);

        CopyOnWriteArrayList<Subscriber> list = (userId == null) ? null : subs.get(userId);
        out.put("connections", (list == null) ? 0 : list.size());

        List<Map<String, Object>> conns = new ArrayList<>();
        if (list != null) {
            for (Subscriber s : list) {
                if (s == null) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("deviceId", s.deviceId != null ? s.deviceId.toString() : null);
                row.put("queueSize", s.queueSize());
                row.put("slowStreak", s.slowStreak);
                row.put("closed", s.closed);
                row.put("draining", s.draining.get());
                conns.add(row);
            }
        }
        out.put("subscribers", conns);

        out.put("subsUsers", subs.size());
        out.put("workspacePending", workspacePending.size());
        out.put("userPending", userPending.size());

        UserPending up = (userId == null) ? null : userPending.get(userId);
        if (up != null) {
            out.put("userPending_poke", up.pokePending);
            out.put("userPending_wsEvents", up.workspaceEventCount());
        } else {
            out.put("userPending_poke", null);
            out.put("userPending_wsEvents", null);
        }
        return out;
    }

    /**
     * Compact snapshot of internal runtime state for high-signal periodic logging.
     * Keep it cheap: counts only.
     */
    public Snapshot runtimeSnapshot() {
        // Gauges are clamped; map sizes are read directly.
        return new Snapshot(
            clampGauge(gaugeUsers.sum()),
            clampGauge(gaugeConnections.sum()),
            workspacePending.size(),
            userPending.size(),
            clampGauge(gaugeSubscriberQueueSum.sum()),
            clampGauge(gaugeBufferedWorkspaceEvents.sum())
        );
    }

    /**
     * The fields are read one after another without a lock, so the counts can come from slightly
     * different moments.
     */
    public record Snapshot(
        int users,
        int connections,
        int workspacePending,
        int userPending,
        int subscriberQueueSum,
        int bufferedWorkspaceEvents
    ) {}

    /**
     * For example, 4096 gives "ping " followed by 4091 x characters, 4096 in all; 100 is raised to
     * 256 and 20000 is lowered to 8192.
     */
    private static String fatPingComment(int bytes) {
        int n = Math.max(256, Math.min(bytes, 8192));
        StringBuilder sb = new StringBuilder(n + 16);
        sb.append("ping ");
        while (sb.length() < n) {
            sb.append('x');
        }
        return sb.toString();
    }

    /**
     * Marks a payload that drain sends as an SSE comment line instead of a named data event.
     */
    private record Comment(String text) {}

    /**
     * name is the SSE event name that drain uses for the send and for the sent counters; payload
     * is sent as JSON unless it is a Comment.
     */
    private record OutboundEvent(String name, Object payload) {}

    /**
     * Delay-queue token that becomes available at dueAtMs. seq ties it to the subscriber's
     * heartbeat sequence at scheduling time, so any later bump makes it stale.
     */
    private static final class IdleHeartbeat implements Delayed {
        final long dueAtMs;
        final long seq;
        final Subscriber subscriber;

        IdleHeartbeat(long dueAtMs, long seq, Subscriber subscriber) {
            this.dueAtMs = dueAtMs;
            this.seq = seq;
            this.subscriber = subscriber;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Zero or negative once the due time has passed, which is when DelayQueue releases the
            // token.
            long delayMs = dueAtMs - System.currentTimeMillis();
            return unit.convert(delayMs, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            if (other == this) return 0;
            // Earlier due times sort first, so the DelayQueue head is the earliest token.
            long o = (other instanceof IdleHeartbeat ih) ? ih.dueAtMs : 0L;
            return Long.compare(dueAtMs, o);
        }
    }

    /**
     * One SSE connection, holding its bounded FIFO queue, drain flag, heartbeat sequence, last
     * send time and slow-send streak. Queue changes lock the subscriber, while qSize is atomic so
     * queueSize can be read without the lock.
     */
    private static final class Subscriber {
        final UUID userId;
        final UUID deviceId;
        final SseEmitter emitter;

        // Coalesces multiple enqueues into a single drain task (prevents ExecutorService queue blow-up).
        final AtomicBoolean draining = new AtomicBoolean(false);

        /**
         * Mirrors q's length; it is changed only inside the synchronized offer, poll and close.
         */
        final AtomicInteger qSize = new AtomicInteger(0);

        // Bumped to invalidate previously scheduled idle-heartbeat tokens.
        final AtomicLong heartbeatSeq = new AtomicLong(0L);
        // Wall-clock time of last successful SSE send (any event). Used for "idle heartbeat" decisions.
        volatile long lastSendAtMs = 0L;

        // Bounded outbound buffer (avoid memory blow-up if client is stuck)
        final ArrayDeque<OutboundEvent> q = new ArrayDeque<>();

        /**
         * Read and changed only by the drain loop, which runs at most once at a time per
         * subscriber.
         */
        int slowStreak = 0;

        // Defense-in-depth: stale map entries can occur if callbacks are missed; never drain/send to a closed emitter.
        volatile boolean closed = false;

        Subscriber(UUID userId, UUID deviceId, SseEmitter emitter) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.emitter = emitter;
        }

        long heartbeatSeq() {
            return heartbeatSeq.get();
        }

        long bumpHeartbeatSeq() {
            return heartbeatSeq.incrementAndGet();
        }

        /**
         * Refuses when the subscriber is closed or full, with a capacity of at least 1. The lock
         * makes the closed check and the add atomic with closeAndReturnClearedCount, so nothing is
         * added after close.
         */
        synchronized boolean offer(OutboundEvent ev, int maxQueue) {
            if (closed) return false;
            int cap = Math.max(1, maxQueue);
            if (qSize.get() >= cap) return false;
            q.addLast(ev);
            qSize.incrementAndGet();
            return true;
        }

        /**
         * Returns null when the queue is empty, which ends the drain loop.
         */
        synchronized OutboundEvent poll() {
            if (q.isEmpty()) return null;
            OutboundEvent ev = q.pollFirst();
            if (ev != null) qSize.decrementAndGet();
            return ev;
        }

        int queueSize() {
            return qSize.get();
        }

        /**
         * Takes effect once: the first call marks the subscriber closed, empties the queue,
         * completes the emitter and returns the number of dropped events. Later calls return 0, so
         * the gauge is corrected only once.
         */
        synchronized int closeAndReturnClearedCount() {
            if (closed) return 0;
            closed = true;
            // Invalidate any pending idle-heartbeat tokens quickly (drain loop will observe closed anyway).
            heartbeatSeq.incrementAndGet();

            int cleared = qSize.get();
            q.clear();
            qSize.set(0);
            try { emitter.complete(); } catch (Exception ignore) {}
            return cleared;
        }
    }

    /**
     * Latest pending event for one workspace plus the origin of the change. It is replaced as a
     * whole in compute, so remove(key, value) can tell whether a newer version arrived.
     */
    private static final class WorkspacePending {
        final WorkspacePokeEventDTO dto;
        final UUID originUserId;
        final UUID originDeviceId;

        WorkspacePending(WorkspacePokeEventDTO dto, UUID originUserId, UUID originDeviceId) {
            this.dto = dto;
            this.originUserId = originUserId;
            this.originDeviceId = originDeviceId;
        }
    }

    /**
     * One user's buffered event for a workspace, together with the device to skip when sending it.
     */
    private static final class BufferedWorkspaceEvent {
        final UUID workspaceId;
        final UUID excludeDeviceId;
        final WorkspacePokeEventDTO dto;

        BufferedWorkspaceEvent(UUID workspaceId, UUID excludeDeviceId, WorkspacePokeEventDTO dto) {
            this.workspaceId = workspaceId;
            this.excludeDeviceId = excludeDeviceId;
            this.dto = dto;
        }

        /**
         * Returns seq if present, else the timestamp, else 0; flushUser uses this to order events
         * newest first.
         */
        long sortKey() {
            Long seq = dto.getSeq();
            Long ts = dto.getTimestampMs();
            if (seq != null) return seq;
            if (ts != null) return ts;
            return 0L;
        }
    }

    /**
     * Per-user buffer holding at most one event per workspace, a poke flag with an optional
     * excluded device, and a one-second send window.
     */
    private static final class UserPending {
        // Store only the latest buffered event per workspace (coalesced latest-by-workspace)
        final ConcurrentHashMap<UUID, BufferedWorkspaceEvent> byWorkspace = new ConcurrentHashMap<>();

        volatile boolean pokePending = false;
        volatile UUID pokeExcludeDeviceId = null;

        // Rate limiting (best-effort). Concurrency may overshoot by a small amount.
        long windowStartMs = 0L;
        int sentInWindow = 0;

        void markPoke(UUID excludeDeviceId) {
            this.pokePending = true;
            this.pokeExcludeDeviceId = excludeDeviceId;
        }

        /**
         * Applies the same seq rule as bufferWorkspacePoke. The one-element array lets the lambda
         * report whether a new key was created, since it cannot assign a local variable.
         */
        boolean upsertWorkspace(UUID workspaceId, WorkspacePokeEventDTO dto, UUID excludeDeviceId) {
            if (workspaceId == null || dto == null) return false;
            final boolean[] added = {false};
            byWorkspace.compute(workspaceId, (k, prev) -> {
                if (prev == null) {
                    added[0] = true;
                    return new BufferedWorkspaceEvent(workspaceId, excludeDeviceId, dto);
                }
                Long prevSeq = prev.dto.getSeq();
                Long newSeq = dto.getSeq();
                if (prevSeq != null && newSeq != null && newSeq <= prevSeq) return prev;
                return new BufferedWorkspaceEvent(workspaceId, excludeDeviceId, dto);
            });
            return added[0];
        }

        boolean hasWorkspace(UUID workspaceId) {
            if (workspaceId == null) return false;
            return byWorkspace.containsKey(workspaceId);
        }

        List<BufferedWorkspaceEvent> snapshotWorkspaceEvents() {
            return new ArrayList<>(byWorkspace.values());
        }

        int workspaceEventCount() {
            return byWorkspace.size();
        }

        boolean removeWorkspace(UUID workspaceId) {
            if (workspaceId == null) return false;
            return byWorkspace.remove(workspaceId) != null;
        }

        /**
         * Returns the number of entries removed, so the caller can lower the buffered-events gauge
         * by that amount.
         */
        int clearWorkspaces() {
            int n = byWorkspace.size();
            byWorkspace.clear();
            return n;
        }

        /**
         * Empty means no poke is owed and no workspace events are buffered; flush then removes the
         * entry.
         */
        boolean isEmpty() {
            return !pokePending && byWorkspace.isEmpty();
        }

        void refreshRateWindow() {
            long now = System.currentTimeMillis();
            if (windowStartMs == 0 || (now - windowStartMs) >= 1000L) {
                windowStartMs = now;
                sentInWindow = 0;
            }
        }

        /**
         * For example, with a cap of 50, calls 1 through 50 return true and the 51st returns false
         * until refreshRateWindow opens a new window.
         */
        boolean tryAcquire(int maxPerSecond) {
            int cap = Math.max(1, maxPerSecond);
            if (sentInWindow >= cap) return false;
            sentInWindow++;
            return true;
        }
    }
}
