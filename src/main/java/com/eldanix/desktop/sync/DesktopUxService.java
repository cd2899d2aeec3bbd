/*
 * Builds the desktop client's status views for one server: a full snapshot, a lightweight pulse of
 * what changed since the last acknowledgement, and the acknowledgement that moves that baseline.
 * Each public method first normalizes the server URL, then gathers connectivity, the persisted
 * local sync state, workspace dirty and badge lists, the download summary and the count of local
 * unsynced changes from injected services. Most of these reads sit in best-effort try blocks, so a
 * failing source leaves a default value instead of failing the whole call. computeTrust reduces
 * the inputs to one state and message that snapshot and pulse both expose. pulse reads the
 * acknowledged timestamp that ackPulse writes into the persisted UX state for the same URL.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.DesktopUxState;
import com.eldanix.desktop.model.DesktopUxStateRepository;
import com.eldanix.desktop.model.DesktopWorkspaceSyncState;
import com.eldanix.desktop.model.DesktopWorkspaceSyncStateRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.desktop.model.PendingAttachmentDownloadRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.service.ChangeLogService;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the Spring profile "desktop" is active.
 */
@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopUxService {

    private final DesktopConnectivityMonitor connectivityMonitor;
    private final AuthDataService authDataService;
    private final LocalSyncStateRepository localSyncStateRepository;
    private final DesktopWorkspaceAwarenessService workspaceAwarenessService;
    private final DesktopWorkspaceFocusService focusService;
    private final DesktopAttachmentDownloadService downloadService;
    private final PendingAttachmentDownloadRepository pendingRepo;
    private final DesktopSyncPushClient pushClient;
    /**
     * Holds the per-server UX row whose pulseAckedAt is the baseline that pulse counts from and
     * ackPulse moves.
     */
    private final DesktopUxStateRepository uxStateRepository;
    private final DesktopWorkspaceSyncStateRepository workspaceSyncStateRepository;
    private final LocalSyncService localSyncService;
    private final LoggingService loggingService;
    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Assembles the full status view; every section except the persisted sync state and trust is
     * gathered best-effort, so the result can carry nulls or empty lists.
     */
    public DesktopUxSnapshotDTO snapshot(String serverUrl) {
        final String s = normalizeServerUrl(serverUrl);
        final Instant now = Instant.now();

        DesktopUxSnapshotDTO.Connectivity connectivity = connectivitySnapshot(s);
        LocalSyncState st = loadLocalSyncState(s);
        DesktopUxSnapshotDTO.Sync sync = toSyncDto(st);

        List<DesktopWorkspaceDirtyDTO> dirty = List.of();
        List<DesktopWorkspaceBadgeCountDTO> badges = List.of();
        // Both lists share one try, so if listDirty throws, badges stays empty as well; the
        // failure is logged, unlike the silent best-effort blocks below.
        try {
            dirty = workspaceAwarenessService.listDirty(s, true);
            badges = workspaceAwarenessService.listBadges(s);
        } catch (Exception e) {
            loggingService.logException(e);
        }

        // Orders badges by pendingCount, highest first, read reflectively; a badge whose count
        // can't be read sorts as 0. Example: counts 2, 7, 0 become 7, 2, 0.
        List<DesktopWorkspaceBadgeCountDTO> badgeList = (badges == null ? List.<DesktopWorkspaceBadgeCountDTO>of() : badges).stream()
                .sorted(Comparator.comparingInt(b -> safeInt(readLong(b, "pendingCount", "getPendingCount"))).reversed())
                .toList();

        // Compute dirty summary (REQUIRED shape).
        int dirtyWorkspacesCount = dirty == null ? 0 : dirty.size();
        // The total comes from the dirty list, not from badges, with each pendingCount clamped to
        // int range.
        int totalBadgeCount = 0;
        if (dirty != null) {
            for (DesktopWorkspaceDirtyDTO d : dirty) {
                totalBadgeCount += safeInt(readLong(d, "pendingCount", "getPendingCount"));
            }
        }

        DesktopUxSnapshotDTO.Dirty dirtyBlock =
                new DesktopUxSnapshotDTO.Dirty(
                        dirtyWorkspacesCount,
                        totalBadgeCount,
                        dirty == null ? List.of() : dirty,
                        badgeList
                );

        // Stays null both when no focus is stored and when the lookup throws.
        DesktopFocusStateDTO focus = null;
        try {
            focus = focusService.get(s).orElse(null);
        } catch (Exception ignore) {
            // best-effort
        }

        DesktopDownloadsSummaryDTO downloads = null;
        try {
            downloads = downloadService.summary(s);
        } catch (Exception ignore) {
            // best-effort
        }

        // Optional: visibility into SSE client loop.
        DesktopSseClientStatusDTO sse = null;
        try {
            sse = pushClient.getStatus(s);
        } catch (Exception ignore) {
            // best-effort
        }

        // The same count is returned to the caller and decides, through computeTrust, whether the
        // state can be QUEUED.
        long pendingChangesCount = countLocalPendingChanges();
        boolean localPendingChanges = pendingChangesCount > 0L;

        // TrustSignal (REQUIRED shape)
        DesktopUxSnapshotDTO.TrustSignal trust = computeTrust(now, connectivity, sync, dirtyBlock, downloads,
                localPendingChanges);

        // Workspace sync states (best-effort)
        Map<String, DesktopUxSnapshotDTO.WorkspaceSyncStatus> workspaces = new HashMap<>();
        // Keys are workspace id strings; rows without an id are skipped, and a repeated id keeps
        // the last row read.
        try {
            UUID userId = resolveUserIdForServer(s);
            if (userId != null) {
                List<DesktopWorkspaceSyncState> wsStates =
                        workspaceSyncStateRepository.findByUserIdAndServerUrl(userId, s);
                for (DesktopWorkspaceSyncState ws : wsStates) {
                    if (ws.getWorkspaceId() == null) {
                        continue;
                    }
                    workspaces.put(
                            ws.getWorkspaceId().toString(),
                            new DesktopUxSnapshotDTO.WorkspaceSyncStatus(
                                    ws.getPhase(),
                                    ws.getLastFullSyncAt()
                            )
                    );
                }
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }

        // Needs the map built above, so it must run after the workspace loop.
        boolean workspaceListReady = isWorkspaceListReady(st, workspaces);

        // Surface states reuse the sync and trust values computed above, so they agree with the
        // top-level trust state.
        return new DesktopUxSnapshotDTO(
                s,
                now,
                trust,
                connectivity,
                sync,
                sse,
                focus,
                dirtyBlock,
                downloads,
                workspaceListReady,
                pendingChangesCount,
                workspaces,
                surfaceStates(sync, trust, downloads)
        );
    }

    /**
     * Lightweight delta vs the last acknowledged baseline.
     */
    public DesktopUxPulseDTO pulse(String serverUrl) {
        // Counts changes strictly after the stored baseline, and also reports current totals that
        // need attention.
        final String s = normalizeServerUrl(serverUrl);
        final Instant now = Instant.now();

        // On the first call a UX row is created and saved without pulseAckedAt, so ackPulse later
        // updates that row and this call counts from the epoch.
        DesktopUxState ux = uxStateRepository.findByServerUrl(s).orElse(null);
        if (ux == null) {
            ux = DesktopUxState.builder()
                    .serverUrl(s)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            ux = uxStateRepository.save(ux);
        }

        Instant baseline = ux.getPulseAckedAt();
        // With the epoch as baseline, every dirty workspace that has any lastEventAt counts as
        // changed.
        if (baseline == null) {
            // Default window: show everything "since epoch" so the user sees the true current state.
            baseline = Instant.EPOCH;
        }

        // Workspace changes since baseline from dirty summary timestamps (best-effort).
        List<DesktopWorkspaceDirtyDTO> dirtyNow = List.of();
        int changedWorkspaces = 0;
        long dirtyBadgeDelta = 0L;
        // Example: baseline 10:00, workspace A with event 10:05 and 3 pending, B with event 09:50
        // and 5 pending, gives changedWorkspaces 1 and dirtyBadgeDelta 3; a negative pendingCount
        // adds 0. If listDirty throws, dirtyNow stays the empty list.
        try {
            dirtyNow = workspaceAwarenessService.listDirty(s, true);
            for (DesktopWorkspaceDirtyDTO d : dirtyNow) {
                Instant evAt = readInstant(d, "lastEventAt", "getLastEventAt");
                if (evAt != null && evAt.isAfter(baseline)) {
                    changedWorkspaces++;
                    dirtyBadgeDelta += Math.max(0L, readLong(d, "pendingCount", "getPendingCount"));
                }
            }
        } catch (Exception ignore) {
            // best-effort
        }

        int dirtyWorkspacesCount = dirtyNow == null ? 0 : dirtyNow.size();
        int totalBadgeCount = 0;
        if (dirtyNow != null) {
            for (DesktopWorkspaceDirtyDTO d : dirtyNow) {
                totalBadgeCount += safeInt(readLong(d, "pendingCount", "getPendingCount"));
            }
        }
        // Badges are left empty here because computeTrust reads only the dirty workspace count
        // from this block.
        DesktopUxSnapshotDTO.Dirty dirtyBlockForTrust =
                new DesktopUxSnapshotDTO.Dirty(dirtyWorkspacesCount, totalBadgeCount, dirtyNow == null ? List.of() : dirtyNow, List.of());

        // Current download summary (approvals and errors).
        DesktopDownloadsSummaryDTO downloads = null;
        try {
            downloads = downloadService.summary(s);
        } catch (Exception ignore) {
            // best-effort
        }

        // These are current totals from the summary, not counts since the baseline.
        int approvalsPending = downloads == null ? 0 : downloads.approvalsPending();
        int downloadErrors = downloads == null ? 0 : downloads.error();

        // Current sync health (best-effort).
        DesktopUxSnapshotDTO.Sync sync = toSyncDto(loadLocalSyncState(s));
        boolean syncError = isSyncErrorActive(sync);

        // We also count downloads completed since baseline as a "changes" signal.
        long completedSince = 0L;
        long newErrorsSince = 0L;
        long newApprovalsSince = 0L;
        // Scans every download row for the server; a failure here leaves completedSince at 0
        // without affecting the rest of the pulse.
        try {
            List<com.eldanix.desktop.model.PendingAttachmentDownload> all =
                    pendingRepo.findByServerUrlOrderByCreatedAtDesc(s);
            for (com.eldanix.desktop.model.PendingAttachmentDownload p : all) {
                // updatedAt wins over createdAt, so a row created before the baseline but updated
                // after it still counts; a row with neither timestamp is skipped.
                Instant ts = coalesce(p.getUpdatedAt(), p.getCreatedAt());
                if (ts == null || !ts.isAfter(baseline)) continue;
                // One row can count in more than one tally, for example as complete and as
                // requiring approval.
                if (p.getStatus() == com.eldanix.desktop.model.PendingAttachmentDownload.Status.COMPLETE) completedSince++;
                if (p.getStatus() == com.eldanix.desktop.model.PendingAttachmentDownload.Status.ERROR) newErrorsSince++;
                if (p.isRequiresApproval()) newApprovalsSince++;
            }
        } catch (Exception ignore) {
            // best-effort
        }

        // Example: 1 changed workspace plus 2 downloads completed since the baseline gives
        // changesCount 3.
        long changesCount = changedWorkspaces + completedSince;
        // Casting before adding keeps the sum in long. Example: 2 approvals, 1 download error and
        // an active sync error give 4.
        long needsAttention = (long) approvalsPending + (long) downloadErrors + (syncError ? 1L : 0L);

        // Reuse trust computation to provide a single-glance state.
        DesktopUxSnapshotDTO.Connectivity connectivity = connectivitySnapshot(s);
        // Reuses the snapshot's trust logic, with a fresh unsynced-change count, so pulse and
        // snapshot report the same state for the same inputs.
        DesktopUxSnapshotDTO.TrustSignal trust = computeTrust(now, connectivity, sync, dirtyBlockForTrust, downloads,
                countLocalPendingChanges() > 0L);

        // The wording depends on whether the baseline is still the epoch.
        String msg = buildPulseMessage(changesCount, needsAttention, baseline);

        // Only the trust state goes out; the trust message is replaced by the pulse message.
        return new DesktopUxPulseDTO(
                s,
                baseline,
                now,
                changesCount,
                needsAttention,
                changedWorkspaces,
                dirtyBadgeDelta,
                approvalsPending,
                downloadErrors,
                syncError,
                trust == null ? null : trust.state(),
                msg
        );
    }

    /**
     * Makes now the new baseline so the next pulse counts only later events.
     */
    public DesktopUxPulseDTO ackPulse(String serverUrl) {
        final String s = normalizeServerUrl(serverUrl);
        final Instant now = Instant.now();
        // A missing row is created here, with updatedAt filled in just below before saving.
        DesktopUxState st = uxStateRepository.findByServerUrl(s).orElse(null);
        if (st == null) {
            st = DesktopUxState.builder()
                    .serverUrl(s)
                    .createdAt(now)
                    .build();
        }
        // The baseline is persisted before the totals are read, so a pulse right after this call
        // counts from this instant.
        st.setPulseAckedAt(now);
        st.setUpdatedAt(now);
        uxStateRepository.save(st);

        DesktopDownloadsSummaryDTO downloads = null;
        try {
            downloads = downloadService.summary(s);
        } catch (Exception ignore) {
            // best-effort
        }
        int approvalsPending = downloads == null ? 0 : downloads.approvalsPending();
        int downloadErrors = downloads == null ? 0 : downloads.error();
        // Attention uses the same formula as pulse: approvals plus download errors plus one for an
        // active sync error.
        boolean syncError = isSyncErrorActive(toSyncDto(loadLocalSyncState(s)));
        long needsAttention = (long) approvalsPending + (long) downloadErrors + (syncError ? 1L : 0L);

        // Return a fresh pulse with zero deltas (new baseline) and current totals.
        return new DesktopUxPulseDTO(
                s,
                now,
                now,
                0L,
                needsAttention,
                0,
                0L,
                approvalsPending,
                downloadErrors,
                syncError,
                "ACKED",
                "Acknowledged"
        );
    }

    /**
     * Maps the stored sync row to the DTO; a missing row yields phase "NONE" with empty times and
     * zero counters.
     */
    private DesktopUxSnapshotDTO.Sync toSyncDto(LocalSyncState st) {
        if (st == null) {
            return new DesktopUxSnapshotDTO.Sync(
                    "NONE",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    0L
            );
        }

        // A blank phase is reported as "UNKNOWN", which isWorkspaceListReady treats as not ready.
        String phase = st.getLastSyncPhase() == null || st.getLastSyncPhase().isBlank() ? "UNKNOWN" : st.getLastSyncPhase();

        Instant lastPullOkAt = null;
        try {
            // The stored value is read as epoch milliseconds; zero or negative means no successful
            // pull.
            Long ts = st.getLastSyncTimestamp();
            if (ts != null && ts > 0) {
                lastPullOkAt = Instant.ofEpochMilli(ts);
            }
        } catch (Exception ignore) {
            // best-effort
        }

        Instant lastAttemptAt = toInstant(st.getLastAttemptAt());
        String errCode = emptyToNull(st.getLastErrorCode());
        String errMsg = emptyToNull(st.getLastErrorMessage());
        // An error time exists only when an error code is present, and it is the last attempt
        // time, so a message without a code gives no error time.
        Instant lastErrorAt = errCode != null ? lastAttemptAt : null;
        // A null failure count becomes 0.
        int failures = safeInt(st.getConsecutiveFailures());
        Instant nextRetryAt = toInstant(st.getNextRetryAt());

        // The last sequence number becomes the update counter; values of zero or below leave it at
        // 0.
        long updateCounter = 0L;
        try {
            Long seq = st.getLastSeq();
            if (seq != null && seq > 0) {
                updateCounter = seq;
            }
        } catch (Exception ignore) {
            // best-effort
        }

        // Only the pull time is set from the stored row, so maxInstant in callers effectively uses
        // the pull time alone.
        return new DesktopUxSnapshotDTO.Sync(
                phase,
                lastPullOkAt,
                null,
                lastAttemptAt,
                lastErrorAt,
                errCode,
                errMsg,
                failures,
                nextRetryAt,
                updateCounter
        );
    }

    /**
     * Any stored workspace sync state means the list is ready; otherwise a set phase other than
     * NONE or UNKNOWN, in any case, counts as ready.
     */
    private static boolean isWorkspaceListReady(LocalSyncState st, Map<String, DesktopUxSnapshotDTO.WorkspaceSyncStatus> workspaces) {
        if (workspaces != null && !workspaces.isEmpty()) {
            return true;
        }
        if (st == null || st.getLastSyncPhase() == null || st.getLastSyncPhase().isBlank()) {
            return false;
        }
        String phase = st.getLastSyncPhase().toUpperCase(java.util.Locale.ROOT);
        return !"NONE".equals(phase) && !"UNKNOWN".equals(phase);
    }

    /**
     * Collapses the inputs into one state and message by fixed precedence, plus the last success
     * time, error time and error text.
     */
    private DesktopUxSnapshotDTO.TrustSignal computeTrust(
            Instant now,
            DesktopUxSnapshotDTO.Connectivity connectivity,
            DesktopUxSnapshotDTO.Sync sync,
            DesktopUxSnapshotDTO.Dirty dirty,
            DesktopDownloadsSummaryDTO downloads,
            boolean localPendingChanges
    ) {
        Boolean serverReachable = connectivity == null ? null : connectivity.serverUp();

        // A sticky warning code counts as a sync error even when a success is newer than the
        // error.
        boolean stickyWarning = sync != null && LocalSyncService.isStickyWarningCode(sync.lastErrorCode());
        boolean syncError = isSyncErrorActive(sync) || stickyWarning;
        boolean downloadError = downloads != null && downloads.error() > 0;
        boolean approvals = downloads != null && downloads.approvalsPending() > 0;

        // Backlog means dirty workspaces or downloads that are queued, downloading or paused.
        boolean backlog = false;
        if (dirty != null && dirty.dirtyWorkspacesCount() > 0) {
            backlog = true;
        }
        if (downloads != null && (downloads.queued() > 0 || downloads.downloading() > 0 || downloads.paused() > 0)) {
            backlog = true;
        }

        // A rate-limit-like code only matters while a sync error is active, so an old code after a
        // newer success doesn't quarantine.
        boolean rateLimited = sync != null && sync.lastErrorCode() != null
                && isRateLimitLikeSyncError(sync.lastErrorCode())
                && (syncError);

        String state;
        String message;

        // Precedence runs QUARANTINED, OFFLINE, ERROR, ATTENTION, QUEUED, SYNCING, SYNCED.
        // Example: pending approvals while the server is definitely offline give OFFLINE.
        if (rateLimited) {
            state = "QUARANTINED";
            message = "Sync is paused by server limits — will continue in background";
        } else if (DesktopServerReachability.isDefinitelyOffline(serverReachable)) {
            state = "OFFLINE";
            message = "Offline — will sync when online";
        } else if (downloadError || syncError) {
            state = "ERROR";
            message = "Needs attention — errors present";
        } else if (approvals) {
            state = "ATTENTION";
            message = "Needs approval";
        } else if (localPendingChanges) {
            state = "QUEUED";
            message = "Local changes queued for sync";
        } else if (backlog) {
            state = "SYNCING";
            message = "Syncing";
        } else {
            state = "SYNCED";
            message = "Synced";
        }

        // The later of the two success times, or whichever one is present.
        Instant lastOkAt = sync == null ? null : maxInstant(sync.lastPullOkAt(), sync.lastPushOkAt());
        Instant lastErrorAt = sync == null ? null : sync.lastErrorAt();
        // Error text prefers the message, then the code, then a fixed download-error text.
        String lastError = null;
        if (sync != null && sync.lastErrorMessage() != null && !sync.lastErrorMessage().isBlank()) {
            lastError = sync.lastErrorMessage();
        } else if (sync != null && sync.lastErrorCode() != null && !sync.lastErrorCode().isBlank()) {
            lastError = sync.lastErrorCode();
        } else if (downloadError) {
            lastError = "Download errors present";
        }

        return new DesktopUxSnapshotDTO.TrustSignal(state, message, lastOkAt, lastErrorAt, lastError);
    }

    // Number of local changes not yet synced for this device; 0 when unknown.
    private long countLocalPendingChanges() {
        try {
            // A null device id yields 0, as does any failure below.
            UUID deviceId = deviceIdResolver.resolve(null);
            return deviceId == null ? 0L : changeLogService.countUnsyncedChanges(deviceId);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * The fallback availability check is passed as a supplier, so resolve decides whether it is
     * called at all.
     */
    private DesktopUxSnapshotDTO.Connectivity connectivitySnapshot(String serverUrl) {
        boolean localUp = connectivityMonitor.isLocalNetworkUp();
        Boolean probedServerUp = connectivityMonitor.isServerReachable(serverUrl);
        Boolean serverUp = DesktopServerReachability.resolve(
                localUp,
                probedServerUp,
                () -> localSyncService.isNetworkAvailable(serverUrl));
        return new DesktopUxSnapshotDTO.Connectivity(
                localUp,
                serverUp,
                connectivityMonitor.getLastCheckedAt(),
                connectivityMonitor.getServerLastCheckedAt(serverUrl)
        );
    }

    /**
     * An error is active when a code exists without a time, or when its time is after the last
     * success. Example: error 10:05 with last success 10:00 is active; with last success 10:10 it
     * is cleared.
     */
    private boolean isSyncErrorActive(DesktopUxSnapshotDTO.Sync sync) {
        if (sync == null) {
            return false;
        }
        Instant errAt = sync.lastErrorAt();
        String errCode = sync.lastErrorCode();
        if (errAt == null && (errCode == null || errCode.isBlank())) {
            return false;
        }
        Instant lastOk = maxInstant(sync.lastPullOkAt(), sync.lastPushOkAt());
        if (errAt == null) {
            return true;
        }
        return lastOk == null || errAt.isAfter(lastOk);
    }

    /**
     * The code is trimmed and uppercased before matching, so " rate_limited " matches.
     */
    private static boolean isRateLimitLikeSyncError(String code) {
        if (code == null || code.isBlank()) {
            return false;
        }
        String normalized = code.trim().toUpperCase(java.util.Locale.ROOT);
        return "SYNC_QUARANTINED".equals(normalized)
                || "RATE_LIMITED".equals(normalized)
                || "QUARANTINED".equals(normalized)
                || "IN_FLIGHT".equals(normalized);
    }

    /**
     * Builds one status per surface named in DESKTOP_SURFACES, all sharing the same phase and
     * trust times.
     */
    private Map<String, DesktopUxSnapshotDTO.SurfaceSyncStatus> surfaceStates(
            DesktopUxSnapshotDTO.Sync sync,
            DesktopUxSnapshotDTO.TrustSignal trust,
            DesktopDownloadsSummaryDTO downloads
    ) {
        Map<String, DesktopUxSnapshotDTO.SurfaceSyncStatus> out = new HashMap<>();
        String phase = surfacePhase(sync, trust);
        Instant lastOkAt = trust == null ? null : trust.lastOkAt();
        Instant lastErrorAt = trust == null ? null : trust.lastErrorAt();
        String lastError = trust == null ? null : trust.lastError();

        for (String surface : DESKTOP_SURFACES) {
            String surfacePhase = phase;
            String surfaceError = lastError;
            Instant surfaceErrorAt = lastErrorAt;
            // The "disk" surface alone turns to ERROR when download errors exist, taking the
            // current time if trust has no error time.
            if ("disk".equals(surface) && downloads != null && downloads.error() > 0) {
                surfacePhase = "ERROR";
                surfaceError = "Download errors present";
                if (surfaceErrorAt == null) {
                    surfaceErrorAt = Instant.now();
                }
            }
            out.put(surface, new DesktopUxSnapshotDTO.SurfaceSyncStatus(
                    surfacePhase,
                    lastOkAt,
                    surfaceErrorAt,
                    surfaceError
            ));
        }
        return out;
    }

    /**
     * A SYNC_PARTIAL sync phase wins over any trust state; otherwise the trust state maps to a
     * surface phase, with unlisted states such as SYNCING falling to "SYNCING".
     */
    private static String surfacePhase(DesktopUxSnapshotDTO.Sync sync, DesktopUxSnapshotDTO.TrustSignal trust) {
        String syncPhase = sync == null ? null : emptyToNull(sync.phase());
        if ("SYNC_PARTIAL".equalsIgnoreCase(syncPhase)) {
            return "PARTIAL";
        }
        String state = trust == null ? null : emptyToNull(trust.state());
        if (state == null) {
            return "UNKNOWN";
        }
        return switch (state.toUpperCase(java.util.Locale.ROOT)) {
            case "SYNCED", "OK", "LOCAL_ONLY" -> "SYNCED";
            case "OFFLINE" -> "LOCAL_CACHE";
            case "QUEUED" -> "PENDING_LOCAL_CHANGES";
            case "ERROR" -> "ERROR";
            case "QUARANTINED" -> "PAUSED";
            case "ATTENTION" -> "ATTENTION";
            default -> "SYNCING";
        };
    }

    /**
     * Returns null when no user resolves for the URL, no row exists, or the lookup throws.
     */
    private LocalSyncState loadLocalSyncState(String serverUrl) {
        try {
            UUID userId = resolveUserIdForServer(serverUrl);
            if (userId == null) {
                return null;
            }
            return localSyncStateRepository.findByUserIdAndServerUrl(userId, serverUrl).orElse(null);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Tries active authenticated data for the normalized URL, then stored data for that URL with
     * one trailing slash, then the URL exactly as passed.
     */
    private UUID resolveUserIdForServer(String serverUrl) {
        try {
            if (serverUrl == null || serverUrl.isBlank()) {
                return null;
            }
            String key = normalizeServerUrl(serverUrl);
            java.util.Optional<com.eldanix.desktop.model.AuthData> auth = authDataService.getActiveAuthenticatedAuthData(key);
            if (auth.isEmpty()) {
                auth = authDataService.getAuthData(key + "/");
            }
            if (auth.isEmpty()) {
                auth = authDataService.getAuthData(serverUrl);
            }
            String uid = auth.map(com.eldanix.desktop.model.AuthData::getUserId).orElse(null);
            if (uid == null || uid.isBlank()) {
                return null;
            }
            // A user id that isn't a valid UUID throws here and ends in null via the catch.
            return UUID.fromString(uid);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Null-tolerant maximum: returns the other value when one is null, and null only when both
     * are.
     */
    private static Instant maxInstant(Instant a, Instant b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    /**
     * Returns the first value unless it is null.
     */
    private static Instant coalesce(Instant a, Instant b) {
        return a != null ? a : b;
    }

    private static Instant toInstant(java.util.Date d) {
        return d == null ? null : d.toInstant();
    }

    // ---- Reflective DTO accessors (record accessor first, then bean getter) ----

    private static long readLong(Object obj, String recordAccessor, String getter) {
        // Tries the record-style accessor first, then the bean getter; a missing method or a
        // non-numeric result falls through to 0.
        if (obj == null) {
            return 0L;
        }

        Object v = invokeNoArg(obj, recordAccessor);
        if (v instanceof Number n) {
            return n.longValue();
        }

        v = invokeNoArg(obj, getter);
        if (v instanceof Number n) {
            return n.longValue();
        }

        return 0L;
    }

    /**
     * Accepts either Instant or Date from either accessor; anything else gives null.
     */
    private static Instant readInstant(Object obj, String recordAccessor, String getter) {
        if (obj == null) {
            return null;
        }

        Object v = invokeNoArg(obj, recordAccessor);
        if (v instanceof Instant i) {
            return i;
        }
        if (v instanceof java.util.Date d) {
            return d.toInstant();
        }

        v = invokeNoArg(obj, getter);
        if (v instanceof Instant i) {
            return i;
        }
        if (v instanceof java.util.Date d) {
            return d.toInstant();
        }

        return null;
    }

    /**
     * getMethod finds only public no-argument methods; any lookup or invocation failure returns
     * null.
     */
    private static Object invokeNoArg(Object obj, String methodName) {
        if (obj == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        try {
            java.lang.reflect.Method m = obj.getClass().getMethod(methodName);
            return m.invoke(obj);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * A null boxed value becomes 0.
     */
    private static int safeInt(Integer v) {
        return v == null ? 0 : v;
    }

    /**
     * Clamps to int range instead of wrapping. Example: 3,000,000,000 becomes 2,147,483,647.
     */
    private static int safeInt(long v) {
        if (v < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (v > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) v;
    }

    /**
     * Returns the trimmed text, or null when nothing but whitespace remains.
     */
    private static String emptyToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isBlank() ? null : t;
    }

    /**
     * An epoch or null baseline gets the "Pulse:" wording because nothing has been acknowledged
     * yet.
     */
    private static String buildPulseMessage(long changes, long attention, Instant baseline) {
        if (baseline == null || baseline.equals(Instant.EPOCH)) {
            return "Pulse: " + changes + " changes · " + attention + " need attention";
        }
        return "Since last check: " + changes + " changes · " + attention + " need attention";
    }

    /**
     * Strips every trailing slash after trimming; a URL of only slashes becomes the empty string.
     */
    private static String normalizeServerUrl(String serverUrl) {
        String s = java.util.Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Fixed surface keys, in this order, for which surfaceStates always emits one entry each.
     */
    private static final List<String> DESKTOP_SURFACES = List.of(
            "pages",
            "projects",
            "tasks",
            "forms",
            "flow",
            "disk"
    );
}
