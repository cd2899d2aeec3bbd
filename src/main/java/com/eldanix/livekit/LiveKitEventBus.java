package com.eldanix.livekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.device.ClientKind;
import com.eldanix.device.PresenceDevices;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * In-process pub/sub for LiveKit-shaped SSE events.
 *
 * <p>Publishers call {@link #publish(Event)}; subscribers (the SSE endpoint) call
 * {@link #subscribe(UUID, Long, SseEmitter)}. A 1000-event ring buffer lets
 * clients reconnect with {@code Last-Event-Id} and recover the gap.
 */
@Component
public class LiveKitEventBus {

    private static final Logger log = LoggerFactory.getLogger(LiveKitEventBus.class);

    /** Ring-buffer size for {@code Last-Event-Id} replay. */
    public static final int BUFFER_SIZE = 1000;

    private static final long HEARTBEAT_INTERVAL_MS = 15_000L;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Ring buffer of recent events, evicted FIFO at {@link #BUFFER_SIZE}. */
    private final Deque<BufferedEvent> ringBuffer = new ArrayDeque<>(BUFFER_SIZE + 8);
    private final Object ringLock = new Object();
    /**
     * The counter is seeded from the clock rather than zero. Ids from a fresh instance therefore
     * start above those of an earlier one, provided the earlier one issued fewer ids than the
     * milliseconds that passed. Started at 1_700_000_000_000, the first id is 1_700_000_000_001.
     */
    private final AtomicLong nextEventId = new AtomicLong(System.currentTimeMillis());

    /** Active subscriptions keyed by a generated subscription id. */
    private final ConcurrentHashMap<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * A LiveKit-shaped server event waiting to be wrapped in an SSE frame and
     * fanned out to subscribers.
     */
    public static final class Event {
        public final String type;
        /** Workspace-wide fan-out target. For personal events (DMs) leave this
         *  null and set {@link #userId}. */
        public final UUID workspaceId;
        /** Per-user fan-out target. When set, the event is also delivered to
         *  the subscriptions owned by this user. */
        public final UUID userId;
        public final UUID roomId;
        public final Map<String, Object> data;

        /** Workspace-wide event. */
        public Event(String type, UUID workspaceId, UUID roomId, Map<String, Object> data) {
            this(type, workspaceId, null, roomId, data);
        }

        /** Event with an optional per-user target. */
        public Event(String type, UUID workspaceId, UUID userId, UUID roomId, Map<String, Object> data) {
            this.type = type;
            this.workspaceId = workspaceId;
            this.userId = userId;
            this.roomId = roomId;
            // Null data becomes an empty map, which serializes to "{}".
            this.data = data != null ? data : new HashMap<>();
        }
    }

    /** Stored copy of an event so it can be replayed on reconnect. */
    private static final class BufferedEvent {
        final long id;
        final String type;
        final UUID workspaceId;
        /** Set for per-user (DM) events — fan-out is gated on sub.userId. */
        final UUID userId;
        final UUID roomId;
        final String dataJson;

        BufferedEvent(long id, String type, UUID workspaceId, UUID userId, UUID roomId, String dataJson) {
            this.id = id;
            this.type = type;
            this.workspaceId = workspaceId;
            this.userId = userId;
            this.roomId = roomId;
            this.dataJson = dataJson;
        }
    }

    private static final class Subscription {
        final String id;
        final UUID workspaceId;
        /** Set for per-user subscriptions; null means "this subscription is
         *  bound to a workspace lane only". On a per-user-mode subscription a
         *  workspace lane is also kept (workspaceId) so server-side
         *  workspace-scoped events can still be addressed to the subscriber,
         *  but DM (workspaceId=null, userId set) events fan out only to the
         *  matching userId. */
        final UUID userId;
        /**
         * null ⇒ wildcard / no filter. Otherwise, the set of LiveKit event
         * names this subscription wants to receive — anything else is filtered
         * out by {@link #accepts(BufferedEvent)}. Resume replay also walks this
         * set so a Last-Event-Id reconnect does not re-deliver buffered events
         * outside it.
         */
        final java.util.Set<String> allowedEventTypes;
        final SseEmitter emitter;
        /**
         * Stable per-client id. Lets the heartbeat/reaper find a specific
         * client's subscription without colliding with other concurrent
         * connections from the same user (e.g. two tabs). null for legacy callers.
         */
        final String clientId;
        /**
         * Top-level device class, or null when unreported. Drives the device
         * stack in the presence list: multiple subscriptions of one kind (two
         * browser tabs) collapse to a single entry at read time.
         */
        final ClientKind clientKind;
        /** When this subscription connected — the per-device online origin. */
        final long openedAt;
        /** Last liveness signal. Seeded at subscribe. */
        volatile long lastHeartbeat;
        /**
         * volatile so that fan-out, heartbeat and reaper threads see a drop made on another
         * thread.
         */
        volatile boolean active = true;

        Subscription(String id, UUID workspaceId, UUID userId, SseEmitter emitter,
                     java.util.Set<String> allowedEventTypes, String clientId,
                     ClientKind clientKind) {
            this.id = id;
            this.clientKind = clientKind;
            this.openedAt = System.currentTimeMillis();
            this.workspaceId = workspaceId;
            this.userId = userId;
            // An empty type set is treated as a wildcard, just like null. Set.copyOf makes an
            // unmodifiable copy and throws NullPointerException if the set holds a null element.
            this.allowedEventTypes = allowedEventTypes != null && !allowedEventTypes.isEmpty()
                ? java.util.Set.copyOf(allowedEventTypes)
                : null;
            this.emitter = emitter;
            this.clientId = clientId;
            this.lastHeartbeat = System.currentTimeMillis();
        }

        boolean accepts(BufferedEvent event) {
            if (allowedEventTypes == null) return true;
            return allowedEventTypes.contains(event.type);
        }

        /**
         * Returns true if this subscription is the right destination for the
         * event based on its lane (workspace vs per-user). A per-user
         * subscription matches events that target either its own userId (DM
         * to me) OR its own workspaceId (server-side workspace-scoped event).
         * Workspace-mode subs only match workspace-targeted events.
         */
        boolean matchesLane(BufferedEvent event) {
            // The lanes are OR'ed. A subscription holding both ids receives workspace events for
            // its workspace and personal events for its user.
            if (event.workspaceId != null && workspaceId != null && Objects.equals(workspaceId, event.workspaceId)) {
                return true;
            }
            if (event.userId != null && userId != null && Objects.equals(userId, event.userId)) {
                return true;
            }
            return false;
        }
    }

    // ------------------------------------------------------------------ publish

    /**
     * Publish an event to every subscription gated on its lane. Workspace-
     * targeted events fan out to subs whose {@code workspaceId} matches;
     * DM events ({@code workspaceId == null}) fan out only to subs whose
     * {@code userId} matches.
     */
    public void publish(Event event) {
        if (event == null) return;
        // An event with neither a workspace nor a user target has no lane, so it is neither
        // buffered nor delivered.
        if (event.workspaceId == null && event.userId == null) return;

        String dataJson;
        try {
            dataJson = objectMapper.writeValueAsString(event.data);
        } catch (JsonProcessingException e) {
            // Fall back to an empty object rather than crash the publisher
            dataJson = "{}";
        }
        // incrementAndGet makes the first id the seed plus one. Ids increase in publish order, but
        // fan-out order across threads is not tied to them.
        publishBuffered(nextEventId.incrementAndGet(), event.type, event.workspaceId, event.userId, event.roomId, dataJson);
    }

    /**
     * Append an already-encoded event to the ring buffer and fan it out to live
     * subscribers. Unlike {@link #publish(Event)} this does NOT synthesize a new
     * SSE {@code id} — the caller supplies one.
     */
    public void publishBuffered(long id, String type, UUID workspaceId, UUID roomId, String dataJson) {
        publishBuffered(id, type, workspaceId, null, roomId, dataJson);
    }

    /**
     * Same as {@link #publishBuffered(long, String, UUID, UUID, String)} but
     * carries an explicit {@code userId} for personal events. Either
     * {@code workspaceId} or {@code userId} (or both) must be non-null —
     * events with both null are stored neither in the ring nor delivered.
     */
    public void publishBuffered(long id, String type, UUID workspaceId, UUID userId, UUID roomId, String dataJson) {
        if (workspaceId == null && userId == null) return;
        BufferedEvent buf = new BufferedEvent(id, type, workspaceId, userId, roomId, dataJson != null ? dataJson : "{}");
        synchronized (ringLock) {
            ringBuffer.addLast(buf);
            // Eviction keeps at most BUFFER_SIZE events, oldest first. The extra initial capacity
            // avoids a resize on the transient 1001st element.
            while (ringBuffer.size() > BUFFER_SIZE) {
                ringBuffer.pollFirst();
            }
        }

        // Fan-out runs outside ringLock, so a slow emitter write never blocks other publishers.
        // Iteration over the concurrent map is weakly consistent: a subscription added mid-loop
        // may or may not see this event.
        for (Subscription sub : subscriptions.values()) {
            if (!sub.active || !sub.matchesLane(buf)) continue;
            if (!sub.accepts(buf)) continue;
            // Both gates below need sub.userId and a roomId. A workspace-only subscription
            // therefore never receives the gated event types, even as a wildcard.
            if (!passesModerationGate(sub, buf)) continue;
            if (!passesRoomAccessGate(sub, buf)) continue;
            deliver(sub, buf);
        }
    }

    /** Register the resolver used to compute DM counterparties (mutual-DM presence). */
    public void setDmCounterpartyResolver(Function<UUID, List<UUID>> resolver) {
        this.dmCounterpartyResolver = resolver;
    }

    /**
     * Register the predicate that decides whether a user is the userId-bound
     * target of a moderation event for a given room. Used to gate the four
     * moderator/requester-only SSE events ({@code join_requested} /
     * {@code join_request_accepted} / {@code join_request_rejected} /
     * {@code join_request_expired}) so non-eligible subscribers in the same
     * workspace never receive them.
     */
    public void setModerationGate(BiPredicate<UUID, UUID> gate) {
        this.moderationGate = gate;
    }

    // --------------------------------------------------------- moderation gate

    private volatile Function<UUID, List<UUID>> dmCounterpartyResolver;
    private volatile BiPredicate<UUID, UUID> moderationGate;

    /** LiveKit-shaped event types that must be visible only to room moderators
     *  + the requester. */
    private static final java.util.Set<String> MODERATION_ONLY_EVENT_TYPES = java.util.Set.of(
        "join_requested",
        "join_request_accepted",
        "join_request_rejected",
        "join_request_expired"
    );

    /**
     * Apply the per-user moderation-event audience filter. Returns true when
     * the event should be delivered to {@code sub}; false when the
     * subscription is in the wrong side of a moderation event.
     *
     * <p>Behaviour:
     * <ul>
     *   <li>Non-moderation event types pass through unconditionally.</li>
     *   <li>Moderation event types reach a subscription only when the
     *       configured {@link #moderationGate} returns true for the
     *       subscriber's userId.</li>
     *   <li>Wildcard subscriptions (allowedEventTypes == null) still get
     *       bounced for moderation events when no gate is configured —
     *       default-deny so a misconfigured deployment cannot leak probe
     *       events to anonymous callers.</li>
     * </ul>
     */
    private boolean passesModerationGate(Subscription sub, BufferedEvent event) {
        if (!MODERATION_ONLY_EVENT_TYPES.contains(event.type)) return true;
        BiPredicate<UUID, UUID> gate = moderationGate;
        // Default-deny: with no gate, no room or a workspace-only subscription, moderation events
        // are never delivered.
        if (gate == null || event.roomId == null || sub.userId == null) {
            // Per-user-bound predicate can only be evaluated against a per-user
            // sub + roomId. When either is missing the sub is not a valid
            // target (default-deny).
            return false;
        }
        try {
            return gate.test(sub.userId, event.roomId);
        } catch (Exception e) {
            log.warn("moderationGate threw; dropping moderation event", e);
            return false;
        }
    }

    // ------------------------------------------------------- room-access gate
    //
    // Sibling of the moderation gate above: chat_message_* events (and
    // participant_publish_permission) carry a roomId but reach every
    // subscription on the workspace lane via the default broadcast path.
    // Without an audience check, a workspace member who is NOT a member
    // of the room would receive every chat message in the room via SSE.
    private volatile BiPredicate<UUID, UUID> roomAccessGate;

    /** Set of event types that are room-scoped on the chat lane and need
     *  per-user audience filtering. */
    private static final java.util.Set<String> ROOM_SCOPED_CHAT_EVENT_TYPES = java.util.Set.of(
            "chat_message",
            "chat_message_edited",
            "chat_message_deleted",
            "chat_message_reaction",
            "chat_mention",
            "participant_publish_permission"
    );

    /**
     * Apply the per-user room-access audience filter for chat events.
     * Returns true when the event should be delivered to {@code sub}; false
     * when the subscription is outside the room's membership.
     *
     * <ul>
     *   <li>Non-chat event types pass through unconditionally.</li>
     *   <li>Chat event types reach a subscription only when the
     *       configured {@link #roomAccessGate} returns true for the
     *       subscriber's userId.</li>
     *   <li>Default-deny when no gate is configured — same posture as
     *       the moderation gate so a misconfigured deployment cannot
     *       leak room content to anyone on the workspace lane.</li>
     * </ul>
     */
    private boolean passesRoomAccessGate(Subscription sub, BufferedEvent event) {
        if (!ROOM_SCOPED_CHAT_EVENT_TYPES.contains(event.type)) return true;
        BiPredicate<UUID, UUID> gate = roomAccessGate;
        // Same default-deny as the moderation gate. Chat events without a roomId reach no
        // subscription.
        if (gate == null || event.roomId == null || sub.userId == null) {
            return false;
        }
        try {
            return gate.test(sub.userId, event.roomId);
        } catch (Exception e) {
            log.warn("roomAccessGate threw; dropping chat event", e);
            return false;
        }
    }

    /** Register the predicate that decides whether userId is a member of
     *  roomId. */
    public void setRoomAccessGate(BiPredicate<UUID, UUID> gate) {
        this.roomAccessGate = gate;
    }

    // ---------------------------------------------------------------- presence
    // Real online/offline tracking. Reference-counted per (userId, workspaceId)
    // so multi-tab connections from one user do NOT emit duplicate online
    // transitions, but only the LAST tab closing emits an offline.

    /** key = userId|workspaceId, value = active SSE subscriptions for that pair. */
    private final ConcurrentHashMap<String, Integer> presenceCounters = new ConcurrentHashMap<>();

    /**
     * clientId → subscription id, used by the heartbeat endpoint to refresh
     * per-client timestamps without a full subscription scan.
     */
    private final ConcurrentHashMap<String, String> subsByClientId = new ConcurrentHashMap<>();

    /** A subscription whose last heartbeat is older than this is reaped. */
    private static final long CLIENT_HEARTBEAT_TIMEOUT_MS = 20_000L;

    /**
     * Callers always pass both ids non-null, so the key never holds the text "null".
     */
    private static String presenceKey(UUID userId, UUID workspaceId) {
        return userId + "|" + workspaceId;
    }

    /**
     * Diagnostic snapshot of the bus's presence + subscription state.
     */
    public Map<String, Object> getDebugState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("subscriptions", subscriptions.size());
        state.put("presenceCounters", new LinkedHashMap<>(presenceCounters));
        state.put("clientIds", new ArrayList<>(subsByClientId.keySet()));
        List<Map<String, Object>> subs = new ArrayList<>();
        for (Map.Entry<String, Subscription> e : subscriptions.entrySet()) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("id", e.getKey());
            s.put("workspaceId", e.getValue().workspaceId != null ? e.getValue().workspaceId.toString() : null);
            s.put("userId", e.getValue().userId != null ? e.getValue().userId.toString() : null);
            subs.add(s);
        }
        state.put("subs", subs);
        return state;
    }

    /**
     * Increment the counter for {@code (userId, workspaceId)} and emit an
     * online transition only on the 0 → 1 edge. Called from {@link #subscribe}
     * when a per-user subscription binds to a workspaceId.
     */
    private void maybeAnnouncePresenceOnline(UUID userId, UUID workspaceId) {
        // compute runs atomically per key, so two tabs opening at once yield counters 1 and 2, and
        // only one of them announces.
        int next = presenceCounters.compute(presenceKey(userId, workspaceId),
                (k, v) -> (v == null ? 0 : v) + 1);
        log.debug("[presence] online++ user=" + userId + " ws=" + workspaceId + " counter=" + next);
        if (next != 1) return;
        // 0 → 1 transition: announce in this workspace, carrying the device
        // stack. The SSE subscription was registered before this runs (see
        // subscribe()), so it sees its own first frame.
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId.toString());
        data.put("online", true);
        java.util.List<PresenceDevices.Entry> devices = visibleDevicesOf(userId);
        PresenceDevices.putInto(data, devices);
        String signature = PresenceDevices.signature(devices);
        // Both memos are set before publishing, so a syncPresenceDevices racing this edge sees the
        // signature as already sent and does not emit a duplicate frame.
        sentDeviceSignature.put(presenceKey(userId, workspaceId), signature);
        // Record on the global (DM) lane too so a reconnect's 0→1 edge reads
        // as "already sent" instead of re-pushing every DM counterparty.
        sentDmDeviceSignature.put(userId, signature);
        publish(new Event("user_presence", workspaceId, null, null, data));
        // Also fan out to anyone who shares a 1:1 DM with this user.
        deliverPresenceToDmCounterparties(userId, data);
    }

    /**
     * Decrement and emit offline on the 1 → 0 edge. Called when a
     * subscription is removed or dropped.
     */
    private void maybeAnnouncePresenceOffline(UUID userId, UUID workspaceId) {
        String key = presenceKey(userId, workspaceId);
        Integer prev = presenceCounters.get(key);
        // The value is decremented, or the key is removed at 1 or below; a returned null means the
        // key is gone. A key that was already missing also returns null, so that call goes on to
        // announce offline. prev is read separately and is only for the log line.
        Integer next = presenceCounters.compute(key, (k, v) -> (v != null && v > 1) ? v - 1 : null);
        log.debug("[presence] online-- user=" + userId + " ws=" + workspaceId + " prev=" + prev + " next=" + (next == null ? "REMOVED" : next.toString()));
        if (next != null) return; // still online in this workspace
        sentDeviceSignature.remove(key);
        // Drop the DM-lane memo too once the user has no sub in any workspace.
        if (!hasAnyPresence(userId)) sentDmDeviceSignature.remove(userId);
        // 1 → 0 edge: announce offline.
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId.toString());
        data.put("online", false);
        publish(new Event("user_presence", workspaceId, null, null, data));
        // Also deliver to anyone who shares a 1:1 DM with this user, once no workspace keeps them online.
        if (!hasAnyPresence(userId)) deliverPresenceToDmCounterparties(userId, data);
    }

    /**
     * Implements mutual-DM presence visibility: when {@code userId} comes
     * online or goes offline, every OTHER user who shares a 1:1 DM with
     * them gets a {@code user_presence} event published on their per-user
     * lane. The workspace fan-out already covers same-workspace subscribers;
     * this catches cross-workspace DM partners.
     */
    private void deliverPresenceToDmCounterparties(UUID userId, Map<String, Object> data) {
        Function<UUID, List<UUID>> resolver = dmCounterpartyResolver;
        if (resolver == null) return;
        // A resolver returning null or an empty list sends no DM presence.
        List<UUID> counterparties = resolver.apply(userId);
        if (counterparties == null || counterparties.isEmpty()) return;
        for (UUID counterpartyId : counterparties) {
            publish(new Event("user_presence", null, counterpartyId, null, data));
        }
    }

    // ------------------------------------------------------------- multi-device
    // Connections are sessions; the device stack collapses N sessions per
    // (user, client kind) to one entry, built from the user's live SSE
    // subscriptions plus the inbound activity signal.

    /** userId -> active SSE subscriptions for that user (this node only). */
    private final ConcurrentHashMap<UUID, Set<Subscription>> subsByUser = new ConcurrentHashMap<>();

    /** userId -> last-activity per device kind. Seeded at subscribe, bumped on
     *  activity pings, swept by {@link #forgetIdleActivity} once the user has
     *  no subscription left. */
    private final ConcurrentHashMap<UUID, Map<ClientKind, Long>> lastActivity = new ConcurrentHashMap<>();

    /** "userId|workspaceId" -> last signature broadcast on that lane; publish
     *  only on change. */
    private final ConcurrentHashMap<String, String> sentDeviceSignature = new ConcurrentHashMap<>();

    /** userId -> last signature pushed to DM counterparties (the global,
     *  cross-workspace path). A single memo per user rather than per-partner
     *  keys. */
    private final ConcurrentHashMap<UUID, String> sentDmDeviceSignature = new ConcurrentHashMap<>();

    /**
     * Striped locks serializing the check-then-act in
     * {@link #syncPresenceDevices(UUID)}: without them two concurrent syncs
     * for one user could read the same "previous" signature and both publish.
     * Striping bounds memory to a fixed array under user churn; two users
     * colliding on a stripe just serialize.
     */
    private final Object[] deviceSyncLocks = newLocks(64);

    private static Object[] newLocks(int n) {
        Object[] locks = new Object[n];
        for (int i = 0; i < n; i++) locks[i] = new Object();
        return locks;
    }

    private Object deviceSyncLockFor(UUID userId) {
        // Masking clears the sign bit so the modulo is never negative. For example, a hashCode of
        // -5 masks to 2147483643, which lands on stripe 59 of 64.
        return deviceSyncLocks[(userId.hashCode() & 0x7fffffff) % deviceSyncLocks.length];
    }

    /** Per-user gate returning true when the user has opted out of SHOWING
     *  the device stack on presence pushes. Delivery is unaffected — the user
     *  still appears in the online set. null means "show"; an exception
     *  hides the stack. */
    private volatile Predicate<UUID> deviceHiddenGate;

    /** Wire the show-devices preference gate. */
    public void setDeviceHiddenGate(Predicate<UUID> gate) {
        this.deviceHiddenGate = gate;
    }

    /**
     * Stamp activity of {@code kind} for {@code userId} and re-emit the user's
     * stack when the collapse signature changes. Calls for a user with no
     * live subscription are dropped (a late ping must not resurrect stale
     * state).
     */
    public void noteActivity(UUID userId, ClientKind kind) {
        if (userId == null || kind == null) return;
        // Liveness gate: without it lastActivity would grow for users who are
        // not online. Unlocked check: a ping racing the last subscription's
        // removal can leave one orphan entry, which forgetIdleActivity sweeps.
        if (!subsByUser.containsKey(userId)) return;
        lastActivity.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(kind, System.currentTimeMillis());
        syncPresenceDevices(userId);
    }

    /**
     * The collapsed device stack for a user, or empty when nobody is online
     * there: one entry per {@link ClientKind} among that user's active
     * subscriptions on this node, stamped with the kind's last activity or,
     * failing that, its earliest open. Does not apply the show-devices gate;
     * see {@link #visibleDevicesOf}.
     */
    public List<PresenceDevices.Entry> devicesOf(UUID userId) {
        if (userId == null) return List.of();
        Set<Subscription> mine = subsByUser.get(userId);
        if (mine == null || mine.isEmpty()) return List.of();
        Map<ClientKind, Long> opened = new EnumMap<>(ClientKind.class);
        for (Subscription s : mine) {
            if (s.active && s.clientKind != null) {
                // Several sessions of one kind collapse to the earliest open time. That time is
                // used only when the kind has no activity stamp.
                opened.merge(s.clientKind, s.openedAt, Math::min);
            }
        }
        if (opened.isEmpty()) return List.of();
        // A user swept from lastActivity falls back to the open times instead of failing.
        Map<ClientKind, Long> activity = lastActivity.getOrDefault(userId, Map.of());
        List<PresenceDevices.Entry> out = new ArrayList<>(opened.size());
        opened.forEach((kind, ts) ->
                out.add(new PresenceDevices.Entry(kind, Instant.ofEpochMilli(activity.getOrDefault(kind, ts)))));
        return PresenceDevices.merge(out);
    }

    /**
     * The stack this user's devices may SHOW on the wire — for the user
     * themselves too, per the opt-out (presence still marks online).
     */
    public List<PresenceDevices.Entry> visibleDevicesOf(UUID userId) {
        List<PresenceDevices.Entry> devices = devicesOf(userId);
        if (devices.isEmpty()) return devices;
        Predicate<UUID> gate = deviceHiddenGate;
        if (gate == null) return devices;
        try {
            // true means hidden: the stack is emptied, but the online flag is still sent.
            return gate.test(userId) ? List.of() : devices;
        } catch (RuntimeException e) {
            // A failing gate hides the stack.
            return List.of();
        }
    }

    /**
     * Re-emit the user's presence frame on every workspace lane where they
     * are online, and to their DM counterparties, when the collapsed device
     * signature changed. The signature is diffed under
     * {@link #deviceSyncLockFor(UUID)} against the per-lane memo.
     */
    private void syncPresenceDevices(UUID userId) {
        Set<Subscription> mine = subsByUser.get(userId);
        if (mine == null || mine.isEmpty()) return;
        // The signature is taken from the visible stack. A hidden stack diffs as empty, and
        // turning on hiding emits a frame that clears the devices.
        List<PresenceDevices.Entry> devices = visibleDevicesOf(userId);
        String signature = PresenceDevices.signature(devices);
        Set<UUID> workspaces = new HashSet<>();
        for (Subscription s : mine) {
            if (s.active && s.workspaceId != null) workspaces.add(s.workspaceId);
        }
        // A user with only DM-only subscriptions has no presence lanes, so nothing is pushed, not
        // even to DM counterparties.
        if (workspaces.isEmpty()) return;

        List<UUID> lanes = new ArrayList<>();
        boolean toDms;
        synchronized (deviceSyncLockFor(userId)) {
            for (UUID workspaceId : workspaces) {
                String key = presenceKey(userId, workspaceId);
                // Skip lanes with no online counter, lanes whose memo already
                // holds this signature, and the self-addressed lane.
                if (presenceCounters.getOrDefault(key, 0) <= 0
                        || signature.equals(sentDeviceSignature.put(key, signature))
                        || workspaceId.equals(userId)) {
                    continue;
                }
                lanes.add(workspaceId);
            }
            // The DM memo is swapped on every sync, even when no workspace lane changed. A
            // reconnect that already recorded this signature at the 0→1 edge therefore skips the
            // counterparty push.
            toDms = !signature.equals(sentDmDeviceSignature.put(userId, signature));
        }
        // Publishing happens outside the stripe lock, so a slow subscriber write never holds up
        // another user's sync on the same stripe.
        if (lanes.isEmpty() && !toDms) return;
        Map<String, Object> data = devicePresenceData(userId, devices);
        for (UUID workspaceId : lanes) {
            publish(new Event("user_presence", workspaceId, null, null, data));
        }
        if (toDms) {
            deliverPresenceToDmCounterparties(userId, data);
        }
    }

    /**
     * A device-visibility preference flipped: re-emit the user's presence NOW
     * so the hidden/allowed devices clear or appear on the next frame.
     */
    @EventListener
    public void onDeviceVisibilityChanged(PresenceDevices.VisibilityChanged event) {
        if (event != null && event.userId() != null) {
            syncPresenceDevices(event.userId());
        }
    }

    /** Online presence payload carrying the device stack. */
    private static Map<String, Object> devicePresenceData(UUID userId, List<PresenceDevices.Entry> devices) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId.toString());
        data.put("online", true);
        PresenceDevices.putInto(data, devices);
        return data;
    }

    private boolean hasAnyPresence(UUID userId) {
        Set<Subscription> mine = subsByUser.get(userId);
        if (mine == null) return false;
        for (Subscription s : mine) {
            // Only active subscriptions bound to a workspace count. This matches the lanes that
            // carry presence counters.
            if (s.active && s.workspaceId != null) return true;
        }
        return false;
    }

    /** Drop activity stamps of users that no longer have any subscription. */
    @Scheduled(fixedDelay = 60_000L)
    public void forgetIdleActivity() {
        // Removing through the keySet view deletes the map entries. This sweeps the orphans that
        // the unlocked check in noteActivity can leave.
        lastActivity.keySet().removeIf(userId -> !subsByUser.containsKey(userId));
    }

    public boolean isUserOnline(UUID userId, UUID workspaceId) {
        return presenceCounters.getOrDefault(presenceKey(userId, workspaceId), 0) > 0;
    }

    /**
     * Refresh the liveness timestamp of the subscription bound to
     * {@code clientId}. Returns false when no live subscription is bound.
     */
    public boolean recordClientHeartbeat(String clientId) {
        if (clientId == null || clientId.isBlank()) return false;
        String subId = subsByClientId.get(clientId);
        if (subId == null) return false;
        Subscription sub = subscriptions.get(subId);
        // The clientId still maps to a subscription that has been removed, so the stale mapping is
        // cleared here.
        if (sub == null) {
            subsByClientId.remove(clientId);
            return false;
        }
        sub.lastHeartbeat = System.currentTimeMillis();
        return true;
    }

    /**
     * Reap subscriptions whose client has missed heartbeats for
     * {@link #CLIENT_HEARTBEAT_TIMEOUT_MS}. Dropping the subscription fires
     * the real 1 to 0 edge and announces offline.
     */
    @Scheduled(fixedDelay = 5_000)
    public void reapStaleClients() {
        // The reaper runs every 5 s, so a silent client is dropped between 20 and 25 s after its
        // last heartbeat.
        long cutoff = System.currentTimeMillis() - CLIENT_HEARTBEAT_TIMEOUT_MS;
        for (Subscription sub : subscriptions.values()) {
            if (!sub.active) continue;
            // Subscriptions without a clientId are never reaped here; only write failures,
            // heartbeat failures or emitter callbacks end them.
            if (sub.clientId == null) continue; // legacy / server-to-server callers are not client-tracked
            if (sub.lastHeartbeat < cutoff) {
                log.debug("[presence] reaper dropping stale sub user=" + sub.userId + " ws=" + sub.workspaceId
                    + " clientId=" + sub.clientId + " lastHeartbeat=" + (System.currentTimeMillis() - sub.lastHeartbeat) + "ms ago");
                // A conditional remove: a reconnect that reused this clientId keeps its own
                // mapping.
                subsByClientId.remove(sub.clientId, sub.id);
                dropSubscription(sub, new IllegalStateException("client heartbeat timed out"));
            }
        }
    }

    /**
     * Bind the currently-online snapshot to a fresh subscription. Replays
     * one {@code user_presence} event per online user so the new connection
     * immediately knows who is here. Filters by the subscription's
     * allowedEventTypes so users without the right audience grant don't see
     * presence pings they shouldn't.
     */
    private void replayPresenceFor(Subscription sub) {
        // A type filter without user_presence skips the whole snapshot, including the DM
        // counterparties.
        if (sub.allowedEventTypes != null
            && !sub.allowedEventTypes.contains("user_presence")) return;
        // Memoize device stacks per user for the whole replay.
        java.util.Map<UUID, java.util.List<com.eldanix.device.PresenceDevices.Entry>> rd =
            new java.util.HashMap<>();
        for (Map.Entry<String, Integer> e : presenceCounters.entrySet()) {
            Integer count = e.getValue();
            if (count == null || count <= 0) continue;
            // The limit of 2 splits on the first separator only. UUID text contains no '|', so a
            // well-formed key always yields exactly two parts.
            String[] parts = e.getKey().split("\\|", 2);
            if (parts.length != 2) continue;
            UUID userId;
            UUID workspaceId;
            try { userId = UUID.fromString(parts[0]); workspaceId = UUID.fromString(parts[1]); }
            catch (IllegalArgumentException ex) { continue; }

            // Filter on the workspace lane: workspace-mode subs only see
            // presence for their own workspaceId.
            if (sub.workspaceId == null || !sub.workspaceId.equals(workspaceId)) continue;

            Map<String, Object> data = new HashMap<>();
            data.put("userId", userId.toString());
            data.put("online", true);
            com.eldanix.device.PresenceDevices.putInto(data, rd.computeIfAbsent(userId, this::visibleDevicesOf));
            String dataJson;
            try {
                dataJson = objectMapper.writeValueAsString(data);
            } catch (JsonProcessingException ex) {
                continue;
            }
            // Snapshot frames take fresh ids but are not buffered. A later Last-Event-Id resume
            // therefore never replays them.
            BufferedEvent be = new BufferedEvent(nextEventId.incrementAndGet(), "user_presence", workspaceId, null, null, dataJson);
            if (!sub.matchesLane(be)) continue;
            if (!sub.accepts(be)) continue;
            deliver(sub, be);
        }

        // Also replay presence entries for DM counterparties of this
        // subscriber who are currently online.
        if (sub.userId != null) {
            Function<UUID, List<UUID>> resolver = dmCounterpartyResolver;
            if (resolver != null) {
                List<UUID> myCounterparties = resolver.apply(sub.userId);
                if (myCounterparties != null) {
                    for (UUID cpId : myCounterparties) {
                        // A counterparty counts as online only if one of their active
                        // subscriptions carries a workspace. DM-only connections do not count.
                        boolean cpOnline = hasAnyPresence(cpId);
                        if (!cpOnline) continue;
                        Map<String, Object> cpData = new HashMap<>();
                        cpData.put("userId", cpId.toString());
                        cpData.put("online", true);
                        com.eldanix.device.PresenceDevices.putInto(cpData, rd.computeIfAbsent(cpId, this::visibleDevicesOf));
                        try {
                            String json = objectMapper.writeValueAsString(cpData);
                            // The event is addressed to this subscriber's own user lane.
                            // user_presence is in neither gated set, so only the type filter
                            // applies.
                            BufferedEvent cpEvent = new BufferedEvent(nextEventId.incrementAndGet(), "user_presence", null, sub.userId, null, json);
                            if (sub.accepts(cpEvent)) deliver(sub, cpEvent);
                        } catch (JsonProcessingException ignore) {
                            // Skip unserializable rather than crash the new subscriber.
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------- subscribe

    /**
     * Open a new SSE subscription for {@code workspaceId}, replaying any buffered
     * events newer than {@code lastEventId} before going live.
     */
    public String subscribe(UUID workspaceId, Long lastEventId, SseEmitter emitter) {
        return subscribe(workspaceId, null, lastEventId, emitter, null);
    }

    /**
     * Open a workspace-mode subscription with an optional per-request event-type
     * filter. Callers that also want per-user (DM) events should use
     * {@link #subscribe(UUID, UUID, Long, SseEmitter, java.util.Set)}.
     */
    public String subscribe(UUID workspaceId, Long lastEventId, SseEmitter emitter,
                            java.util.Set<String> allowedEventTypes) {
        return subscribe(workspaceId, null, lastEventId, emitter, allowedEventTypes);
    }

    /**
     * Open a per-user subscription. {@code workspaceId} may be null (DM-only)
     * or non-null (workspace presence + DM-to-self).
     */
    public String subscribe(UUID workspaceId, UUID userId, Long lastEventId, SseEmitter emitter,
                            java.util.Set<String> allowedEventTypes) {
        return subscribe(workspaceId, userId, lastEventId, emitter, allowedEventTypes, null);
    }

    /**
     * Per-user subscribe overload that carries a stable {@code clientId} from
     * the connecting browser tab. Lets the heartbeat and
     * {@link #reapStaleClients} target the specific subscription instead of
     * racing multiple concurrent connections from the same user.
     */
    public String subscribe(UUID workspaceId, UUID userId, Long lastEventId, SseEmitter emitter,
                            java.util.Set<String> allowedEventTypes, String clientId) {
        return subscribe(workspaceId, userId, lastEventId, emitter, allowedEventTypes, clientId, null);
    }

    /**
     * Full subscribe: also binds the per-device {@code clientKind} so the
     * device stack can collapse sessions by kind. {@code clientKind} is null
     * for unreported / unknown values — those sessions contribute presence
     * but no device chip.
     */
    public String subscribe(UUID workspaceId, UUID userId, Long lastEventId, SseEmitter emitter,
                            java.util.Set<String> allowedEventTypes, String clientId, ClientKind clientKind) {
        String subId = UUID.randomUUID().toString();
        Subscription sub = new Subscription(subId, workspaceId, userId, emitter, allowedEventTypes, clientId, clientKind);
        subscriptions.put(subId, sub);
        if (userId != null) {
            subsByUser.compute(userId, (k, set) -> {
                Set<Subscription> live = set != null ? set : ConcurrentHashMap.newKeySet();
                live.add(sub);
                return live;
            });
        }
        // Open-activity seeding per kind. A fresh MOBILE open (no
        // Last-Event-Id) always restamps the kind; any other open keeps an
        // existing stamp and only seeds a missing one.
        if (userId != null && clientKind != null) {
            Map<ClientKind, Long> byKind = lastActivity.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
            // Only a fresh MOBILE open (no Last-Event-Id) overwrites the stamp. A resume or any
            // other kind keeps the stamp that is already there.
            if (clientKind == ClientKind.MOBILE && lastEventId == null) {
                byKind.put(clientKind, sub.openedAt);
            } else {
                byKind.putIfAbsent(clientKind, sub.openedAt);
            }
        }
        if (clientId != null && !clientId.isBlank()) {
            // A later subscribe with the same clientId overwrites this mapping, so heartbeats then
            // refresh only the newest subscription.
            subsByClientId.put(clientId, subId);
        }

        // The callbacks are registered only after the subscription is in the map, so any close
        // they report always finds it there.
        emitter.onCompletion(() -> removeSubscription(subId));
        emitter.onTimeout(() -> removeSubscription(subId));
        emitter.onError(ex -> removeSubscription(subId));
        // Announce online AFTER the subscription is registered (so the new
        // tab sees its own first presence frame).
        if (userId != null && workspaceId != null) {
            // This runs after registration, so the new subscription receives its own 0→1 presence
            // frame through publish.
            maybeAnnouncePresenceOnline(userId, workspaceId);
        }
        if (userId != null) {
            // The sync runs even for a DM-only subscription, but it returns early when the user
            // has no workspace-bound subscription.
            syncPresenceDevices(userId);
        }

        // Replay buffered events, gated by the sub's lane.
        replayPresenceFor(sub);
        replayIfNeeded(sub, lastEventId);
        return subId;
    }

    private void replayIfNeeded(Subscription sub, Long lastEventId) {
        if (lastEventId == null) return;
        List<BufferedEvent> toReplay = new ArrayList<>();
        long oldest;
        synchronized (ringLock) {
            BufferedEvent first = ringBuffer.peekFirst();
            // An empty ring gives Long.MAX_VALUE, so any id compares as older than the oldest.
            oldest = first != null ? first.id : Long.MAX_VALUE;
            for (BufferedEvent be : ringBuffer) {
                // Only the lane is checked first; the type and audience gates follow so replay
                // matches what live delivery would have sent.
                if (be.id > lastEventId && sub.matchesLane(be)) {
                    // Skip events the sub didn't ask for so resume reconnects
                    // don't replay events the current call's audience filter
                    // would have suppressed live.
                    if (sub.accepts(be) && passesModerationGate(sub, be)
                            && passesRoomAccessGate(sub, be)) {
                        toReplay.add(be);
                    }
                }
            }
        }
        // Resync applies only when the requested id predates the oldest buffered id. An empty ring
        // takes neither path, because toReplay is empty too. Example: the ring holds 5001..6000,
        // so 4000 gets a resync and 5500 gets 5501..6000 after filtering.
        if (lastEventId < oldest && !ringBuffer.isEmpty()) {
            // Reconnected so far behind that the ring has rolled. Client must
            // refetch room state; signal via a synthetic `resync` event.
            List<UUID> roomIds = new ArrayList<>();
            synchronized (ringLock) {
                for (BufferedEvent be : ringBuffer) {
                    // The room list uses the same lane, type and gate filters as live delivery, so
                    // a resync never names a room the subscriber could not receive events for.
                    // Duplicates are skipped, keeping first-seen order.
                    if (sub.matchesLane(be) && be.roomId != null
                            && sub.accepts(be)
                            && passesModerationGate(sub, be)
                            && passesRoomAccessGate(sub, be)
                            && !roomIds.contains(be.roomId)) {
                        roomIds.add(be.roomId);
                    }
                }
            }
            try {
                String payload = objectMapper.writeValueAsString(Map.of("roomIds", roomIds));
                // The resync frame takes a fresh id from the shared counter but is not stored in
                // the ring.
                sub.emitter.send(SseEmitter.event()
                    .id(String.valueOf(nextEventId.incrementAndGet()))
                    .name("resync")
                    .data(payload));
            } catch (IOException e) {
                // The write failed: drop the subscription.
                dropSubscription(sub, e);
            }
            // After a resync, no buffered events are replayed. The client is expected to refetch
            // the listed rooms instead.
            return;
        }
        for (BufferedEvent be : toReplay) {
            deliver(sub, be);
        }
    }

    private void deliver(Subscription sub, BufferedEvent be) {
        try {
            sub.emitter.send(SseEmitter.event()
                .id(String.valueOf(be.id))
                .name(be.type)
                .data(be.dataJson));
        } catch (IOException | IllegalStateException e) {
            // The connection is gone or the emitter is already completed.
            // Complete it now and remove its presence contribution instead of
            // waiting for the async onError callback.
            dropSubscription(sub, e);
        }
    }

    /** Complete a failed SSE subscription and remove it immediately. */
    private void dropSubscription(Subscription sub, Throwable cause) {
        // The atomic map removal keeps presence from being decremented twice when this races
        // removeSubscription or another drop of the same subscription.
        if (subscriptions.remove(sub.id, sub)) {
            sub.active = false;
            decrementPresenceForSubscription(sub);
        }
        try {
            // complete() runs even for an already-inactive subscription. The onCompletion callback
            // that may follow finds the entry removed and does nothing.
            sub.emitter.complete();
        } catch (Exception ignored) {
            // The response may already be gone after an interrupted async access.
        }
    }

    /**
     * Remove a subscription after its emitter completed, timed out or failed.
     * Idempotent: only the first close of a still-active subscription runs
     * presence cleanup.
     */
    private void removeSubscription(String subId) {
        // A second close finds no entry and returns, which makes the emitter callbacks idempotent.
        Subscription sub = subscriptions.remove(subId);
        if (sub == null) return;
        if (!sub.active) return;
        sub.active = false;
        decrementPresenceForSubscription(sub);
    }

    private void decrementPresenceForSubscription(Subscription sub) {
        if (sub.userId != null) {
            // Returning null removes the key, so subsByUser never keeps an empty set. noteActivity
            // and forgetIdleActivity rely on containsKey meaning "has a live subscription".
            subsByUser.computeIfPresent(sub.userId, (k, set) -> {
                set.remove(sub);
                return set.isEmpty() ? null : set;
            });
        }
        // The two-argument remove leaves the mapping alone if a newer subscription has since
        // claimed the same clientId.
        if (sub.clientId != null) subsByClientId.remove(sub.clientId, sub.id);
        if (sub.userId != null && sub.workspaceId != null) {
            // The offline announce runs before the device re-sync. The re-sync then finds this
            // lane's counter gone and skips it, instead of re-emitting an online frame there.
            maybeAnnouncePresenceOffline(sub.userId, sub.workspaceId);
        }
        // Re-sync the device stack for the user's remaining subscriptions.
        if (sub.userId != null) {
            syncPresenceDevices(sub.userId);
        }
    }

    // ---------------------------------------------------------------- heartbeat

    /**
     * Emit SSE comment lines (`: ping`) at a fixed cadence so proxies don't
     * close idle connections, and so dead subscriptions are detected at the
     * next heartbeat instead of waiting for an unrelated publish.
     */
    @Scheduled(fixedDelay = 15_000L)
    public void heartbeat() {
        // Runs every 15 s, matching HEARTBEAT_INTERVAL_MS. A failed ping drops the subscription
        // and fires its offline edge.
        for (Subscription sub : subscriptions.values()) {
            if (!sub.active) continue;
            try {
                sub.emitter.send(SseEmitter.event().comment("ping"));
            } catch (IOException | IllegalStateException e) {
                log.debug("[presence] heartbeat failed → dropping sub user=" + sub.userId + " ws=" + sub.workspaceId + " err=" + e.getClass().getSimpleName());
                dropSubscription(sub, e);
            }
        }
    }

    // ---------------------------------------------------------------- metrics

    /** Number of currently-active subscriptions on this node. */
    public int activeSubscriptionCount() {
        int n = 0;
        for (Subscription s : subscriptions.values()) if (s.active) n++;
        return n;
    }

    /** Number of active subscriptions for a specific workspace. */
    public int activeSubscriptionCount(UUID workspaceId) {
        int n = 0;
        for (Subscription s : subscriptions.values()) {
            // Objects.equals lets a null workspaceId count DM-only subscriptions.
            if (s.active && java.util.Objects.equals(s.workspaceId, workspaceId)) n++;
        }
        return n;
    }

    @PreDestroy
    public void shutdown() {
        // Emitters are completed before the maps are cleared. Callbacks that fire afterwards find
        // nothing to remove.
        for (Subscription sub : subscriptions.values()) {
            try { sub.emitter.complete(); } catch (Exception ignored) {}
        }
        subscriptions.clear();
        presenceCounters.clear();
        subsByUser.clear();
        lastActivity.clear();
        sentDeviceSignature.clear();
        sentDmDeviceSignature.clear();
        synchronized (ringLock) {
            ringBuffer.clear();
        }
    }
}
