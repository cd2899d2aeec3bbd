/*
 * Keeps each user's current focus per device, meaning a workspace and an optional item, in a
 * process-local map that is always updated first. When sync.focus.store is "db", setFocus and
 * clearFocus also write or delete a repository row with an expiry time, and a scheduled job
 * deletes rows whose expiry has passed. getFocus and getAllForUser read only the in-memory map.
 * getFocusedDevices uses the database only when the local map has no match for that workspace.
 * Database failures are logged or ignored, and the in-memory change is kept either way.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.model.SyncDeviceFocus;
import com.eldanix.repository.SyncDeviceFocusRepository;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class SyncFocusService {
    /**
     * Snapshot stored per device; updatedAt is the instant setFocus ran, and itemId may be null.
     */
    public record FocusState(UUID workspaceId, UUID itemId, Instant updatedAt) {}

    /**
     * Resolved lazily on each call, so a missing repository bean turns the database steps into
     * no-ops instead of failing startup.
     */
    private final ObjectProvider<SyncDeviceFocusRepository> focusRepoProvider;
    private final LoggingService loggingService;

    @Value("${sync.focus.store:memory}")
    private String focusStore;

    /**
     * Lifetime of a database row; setFocus raises anything below 30 seconds to 30.
     */
    @Value("${sync.focus.ttl-seconds:180}")
    private long focusTtlSeconds;

    // In-memory focus per user, keyed by device
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<UUID, FocusState>> focusByUser = new ConcurrentHashMap<>();

    public SyncFocusService(ObjectProvider<SyncDeviceFocusRepository> focusRepoProvider,
                            LoggingService loggingService) {
        this.focusRepoProvider = focusRepoProvider;
        this.loggingService = loggingService;
    }

    public void setFocus(UUID userId, UUID deviceId, UUID workspaceId, UUID itemId) {
        // Calls with a null user or device are ignored entirely.
        if (userId == null || deviceId == null) return;
        // A null workspace leaves any existing focus untouched; clearFocus is the only way to
        // remove an entry.
        if (workspaceId == null) return;
        // compute runs atomically for this user key, so concurrent first writes for one user share
        // a single inner map instead of replacing each other's.
        focusByUser.compute(userId, (k, v) -> {
            ConcurrentHashMap<UUID, FocusState> inner = v != null ? v : new ConcurrentHashMap<>();
            inner.put(deviceId, new FocusState(workspaceId, itemId, Instant.now()));
            return inner;
        });

        // With the default "memory" store the call ends here.
        if (!isDbStore()) return;
        SyncDeviceFocusRepository repo = focusRepoProvider.getIfAvailable();
        if (repo == null) return;
        try {
            Instant now = Instant.now();
            // Example: ttl-seconds=180 gives an expiry of now+180s; ttl-seconds=10 is raised to
            // now+30s.
            Instant exp = now.plusSeconds(Math.max(30L, focusTtlSeconds));
            // Upserts one row per user and device pair, reusing the existing row when present so
            // the same record is overwritten.
            SyncDeviceFocus row = repo.findByUserIdAndDeviceId(userId, deviceId)
                    .orElseGet(() -> SyncDeviceFocus.builder()
                            .userId(userId)
                            .deviceId(deviceId)
                            .build());
            row.setWorkspaceId(workspaceId);
            row.setItemId(itemId);
            row.setUpdatedAt(now);
            row.setExpiresAt(exp);
            repo.save(row);
        } catch (Exception e) {
            loggingService.logInfo("[SyncFocusService] db setFocus failed: " + e.getMessage());
        }
    }

    public void clearFocus(UUID userId, UUID deviceId) {
        if (userId == null || deviceId == null) return;
        focusByUser.computeIfPresent(userId, (k, m) -> {
            m.remove(deviceId);
            // Returning null makes computeIfPresent drop the user key, so users with no devices
            // left do not keep empty maps.
            return m.isEmpty() ? null : m;
        });

        if (!isDbStore()) return;
        SyncDeviceFocusRepository repo = focusRepoProvider.getIfAvailable();
        if (repo == null) return;
        try {
            repo.deleteByUserIdAndDeviceId(userId, deviceId);
        } catch (Exception e) {
            loggingService.logInfo("[SyncFocusService] db clearFocus failed: " + e.getMessage());
        }
    }

    public Optional<FocusState> getFocus(UUID userId, UUID deviceId) {
        if (userId == null || deviceId == null) return Optional.empty();
        ConcurrentHashMap<UUID, FocusState> m = focusByUser.get(userId);
        if (m == null) return Optional.empty();
        // ofNullable covers a user who has entries for other devices but not this one.
        return Optional.ofNullable(m.get(deviceId));
    }

    public Set<UUID> getFocusedDevices(UUID userId, UUID workspaceId) {
        if (userId == null || workspaceId == null) return Set.of();
        Set<UUID> mem = new HashSet<>();
        ConcurrentHashMap<UUID, FocusState> m = focusByUser.get(userId);
        // Collects device ids whose stored workspace equals the requested one; entries for other
        // workspaces are skipped.
        if (m != null) {
            for (Map.Entry<UUID, FocusState> e : m.entrySet()) {
                FocusState fs = e.getValue();
                if (fs == null) continue;
                if (workspaceId.equals(fs.workspaceId())) {
                    mem.add(e.getKey());
                }
            }
        }
        // If we have local focus, prefer it (fast path)
        if (!mem.isEmpty() || !isDbStore()) return mem;

        // Fallback to DB if there are no local entries
        SyncDeviceFocusRepository repo = focusRepoProvider.getIfAvailable();
        // In database mode, a missing repository yields an empty set rather than the local result,
        // which is already known to be empty here.
        if (repo == null) return Set.of();
        try {
            // The current instant is passed along with the ids; a null list from the repository
            // becomes an empty set.
            List<UUID> ids = repo.findFocusedDeviceIds(userId, workspaceId, Instant.now());
            return ids == null ? Set.of() : new HashSet<>(ids);
        } catch (Exception e) {
            loggingService.logInfo("[SyncFocusService] db getFocusedDevices failed: " + e.getMessage());
            return Set.of();
        }
    }

    public Map<UUID, FocusState> getAllForUser(UUID userId) {
        if (userId == null) return Collections.emptyMap();
        ConcurrentHashMap<UUID, FocusState> m = focusByUser.get(userId);
        if (m == null) return Collections.emptyMap();
        // Returns a read-only view of the live inner map, so callers see later changes but cannot
        // modify it.
        return Collections.unmodifiableMap(m);
    }

    /**
     * Cleanup expired DB-backed focus rows.
     * No-op for in-memory store.
     */
    @Scheduled(fixedDelayString = "${sync.focus.cleanup-ms:60000}")
    public void cleanupExpiredDbFocus() {
        // The route scope is opened before the store check and closed by try-with-resources on
        // every return path.
        try (DbBackgroundSqlRouteContext.Scope ignored = DbBackgroundSqlRouteContext
                .open(DbBackgroundSqlRouteContext.routeGroupForJob("sync-focus-cleanup"))) {
            if (!isDbStore()) return;
            SyncDeviceFocusRepository repo = focusRepoProvider.getIfAvailable();
            if (repo == null) return;
            try {
                repo.deleteByExpiresAtBefore(Instant.now());
            } catch (Exception ignore) {
                // ignore cleanup failures
            }
        }
    }

    private boolean isDbStore() {
        // Comparison ignores case; any other value, including the default "memory", means memory
        // only.
        return "db".equalsIgnoreCase(focusStore);
    }
}
