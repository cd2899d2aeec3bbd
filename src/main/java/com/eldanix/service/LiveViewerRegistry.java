package com.eldanix.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Heartbeat-based viewer presence for live sessions.
 *
 * <p>Each watcher heartbeats to the server; this registry tracks the last
 * heartbeat per {@code (liveId -> userId)} and a sweep evicts stale entries
 * (closed tab, network drop) so {@code viewerCount} does not drift. Joins and
 * leaves are explicit too, so the sweep is the safety net.
 */
@Service
@Profile("!desktop")
public class LiveViewerRegistry {

    /** {@code liveId -> (userId -> presence)}. */
    private final Map<UUID, Map<UUID, Presence>> sessions = new ConcurrentHashMap<>();

    /** A single viewer's presence within a session. */
    public record Presence(UUID userId, long joinedAt, long lastSeen) {}

    /**
     * Record a join for a viewer. Idempotent by userId — a second tab from the
     * same user is one viewer.
     *
     * @return the session's viewer count after this call
     */
    public int join(UUID liveId, UUID userId) {
        long now = System.currentTimeMillis();
        // Creates the per-session map atomically on the first join.
        Map<UUID, Presence> m = sessions.computeIfAbsent(liveId, k -> new ConcurrentHashMap<>());
        // A repeated join keeps the original joinedAt and only refreshes lastSeen.
        m.merge(userId, new Presence(userId, now, now),
            (old, ignored) -> new Presence(userId, old.joinedAt(), now));
        return m.size();
    }

    /** Heartbeat from an existing viewer. @return viewer count (0 if unknown session). */
    public int heartbeat(UUID liveId, UUID userId) {
        Map<UUID, Presence> m = sessions.get(liveId);
        if (m == null) return 0;
        long now = System.currentTimeMillis();
        // computeIfPresent does not add an unknown viewer. The returned count includes everyone
        // still present.
        m.computeIfPresent(userId, (k, p) -> new Presence(userId, p.joinedAt(), now));
        return m.size();
    }

    /** Explicit leave. @return the session's viewer count after removal. */
    public int leave(UUID liveId, UUID userId) {
        Map<UUID, Presence> m = sessions.get(liveId);
        // The per-session map is kept even when the last viewer leaves. Only clear removes it.
        if (m == null) return 0;
        m.remove(userId);
        return m.size();
    }

    /** Snapshot of current viewers for the viewer panel. */
    public List<Presence> viewers(UUID liveId) {
        Map<UUID, Presence> m = sessions.get(liveId);
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    public int count(UUID liveId) {
        Map<UUID, Presence> m = sessions.get(liveId);
        return m == null ? 0 : m.size();
    }

    /** Drop all presence for a session (called when the broadcast ends). */
    public void clear(UUID liveId) {
        sessions.remove(liveId);
    }

    /**
     * Evict viewers whose heartbeat is older than {@code graceMillis}.
     * @return per-session new viewer counts so the caller can persist
     * {@code viewerCount} + emit a presence event.
     */
    public Map<UUID, Integer> sweepStale(long graceMillis) {
        // For example, a grace of 30000 at time 100000 gives a cutoff of 70000. Entries last seen
        // before 70000 are evicted, and one seen exactly at 70000 stays.
        long cutoff = System.currentTimeMillis() - graceMillis;
        Map<UUID, Integer> changed = new HashMap<>();
        for (Map.Entry<UUID, Map<UUID, Presence>> e : sessions.entrySet()) {
            Map<UUID, Presence> m = e.getValue();
            int before = m.size();
            m.values().removeIf(p -> p.lastSeen() < cutoff);
            // Only sessions that lost viewers are reported. Empty maps stay in the registry.
            if (m.size() != before) changed.put(e.getKey(), m.size());
        }
        return changed;
    }

    /** All sessions currently tracked by the registry. */
    public Set<UUID> activeSessions() {
        // This is a live view of the keys rather than a copy.
        return sessions.keySet();
    }
}
