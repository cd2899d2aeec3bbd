package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * State of sync and UX for one server URL, captured at `at`. The two maps are keyed by plain
 * strings; this record fixes no key format.
 */
public record DesktopUxSnapshotDTO(
        String serverUrl,
        Instant at,
        TrustSignal trust,
        Connectivity connectivity,
        Sync sync,
        DesktopSseClientStatusDTO sse,
        DesktopFocusStateDTO focus,
        Dirty dirty,
        DesktopDownloadsSummaryDTO downloads,
        boolean workspaceListReady,
        long pendingChangesCount,
        Map<String, WorkspaceSyncStatus> workspaces,
        Map<String, SurfaceSyncStatus> surfaces
) {
    public record WorkspaceSyncStatus(
            String phase,
            Instant lastFullSyncAt
    ) {}

    public record SurfaceSyncStatus(
            String phase,
            Instant lastOkAt,
            Instant lastErrorAt,
            String lastError
    ) {}
    public record TrustSignal(
            String state,
            String message,
            Instant lastOkAt,
            Instant lastErrorAt,
            String lastError
    ) {}

    /**
     * serverUp is a boxed Boolean, so null is a separate value from true and false. localUp is
     * primitive and is always set.
     */
    public record Connectivity(
            boolean localUp,
            Boolean serverUp,
            Instant localLastCheckedAt,
            Instant serverLastCheckedAt
    ) {}

    /**
     * lastError* fields and consecutiveFailures are separate from the lastPullOkAt and
     * lastPushOkAt success timestamps.
     */
    public record Sync(
            String phase,
            Instant lastPullOkAt,
            Instant lastPushOkAt,
            Instant lastAttemptAt,
            Instant lastErrorAt,
            String lastErrorCode,
            String lastErrorMessage,
            int consecutiveFailures,
            Instant nextRetryAt,
            long updateCounter
    ) {}

    public record Dirty(
            int dirtyWorkspacesCount,
            int totalBadgeCount,
            List<DesktopWorkspaceDirtyDTO> dirtyWorkspaces,
            List<DesktopWorkspaceBadgeCountDTO> badges
    ) {}
}
