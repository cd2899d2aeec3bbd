package com.eldanix.config;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks applied config changes and process uptime for restart signaling.
 * Keys under restart-only prefixes such as {@code spring.datasource.} still
 * require a full JVM restart even after a refresh.
 */
public class ConfigChangeLog {

    private static final List<String> RESTART_ONLY_PREFIXES = List.of(
            "spring.datasource.",
            "server.port",
            "server.ssl.",
            "spring.servlet.multipart.",
            "admin.jwt");

    private final Instant startedAt;
    private final Map<String, Instant> changedAfterStart = new LinkedHashMap<>();
    private Instant lastRefreshAt;

    /**
     * The start time comes from the JVM runtime, so it reflects process start rather than when
     * this object was created.
     */
    public ConfigChangeLog() {
        this(Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()));
    }

    /**
     * Package-private so a fixed start instant can be supplied.
     */
    ConfigChangeLog(Instant startedAt) {
        this.startedAt = startedAt;
    }

    /** Records a change for {@code key}. */
    public synchronized void recordChange(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        // A plain put would keep a re-changed key at its first position. Removing it first moves
        // the key to the end of the insertion order.
        changedAfterStart.remove(key);
        changedAfterStart.put(key, Instant.now());
    }

    /** Records that a refresh has been applied. */
    public synchronized void recordRefresh() {
        this.lastRefreshAt = Instant.now();
    }

    /** Keys that need a restart and have not been applied via refresh yet. */
    public synchronized List<String> pendingRestart() {
        List<String> pending = new ArrayList<>();
        for (Map.Entry<String, Instant> e : changedAfterStart.entrySet()) {
            // A change counts as applied only if it happened strictly before the last refresh.
            // Restart-only keys stay pending even after a refresh.
            boolean appliedInRefresh = lastRefreshAt != null && e.getValue().isBefore(lastRefreshAt);
            if (!appliedInRefresh || restartOnly(e.getKey())) {
                pending.add(e.getKey());
            }
        }
        return pending;
    }

    public synchronized Instant getStartedAt() {
        return startedAt;
    }

    public synchronized Instant getLastRefreshAt() {
        return lastRefreshAt;
    }

    private static boolean restartOnly(String key) {
        // This is a prefix match, so "admin.jwt" covers every key starting with it.
        return RESTART_ONLY_PREFIXES.stream().anyMatch(key::startsWith);
    }
}
