package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopFocusContext;
import com.eldanix.desktop.model.DesktopFocusContextRepository;
import com.eldanix.desktop.model.DesktopWorkspaceDirty;
import com.eldanix.desktop.model.DesktopWorkspaceDirtyRepository;
import com.eldanix.log.LoggingService;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Profile("desktop")
@RequiredArgsConstructor
@Service
public class DesktopWorkspaceAwarenessService {

    /**
     * Upper bound passed to bumpDirty for a workspace's pending count.
     */
    public static final int MAX_BADGE_COUNT = 999;

    private final DesktopFocusContextRepository focusRepository;
    private final DesktopWorkspaceDirtyRepository dirtyRepository;

    private final LoggingService loggingService;

    /**
     * A null workspace, a blank server URL or a missing focus row all mean not focused.
     */
    public boolean isFocusedWorkspace(String serverUrl, java.util.UUID workspaceId) {
        if (workspaceId == null) return false;
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return false;

        DesktopFocusContext ctx = focusRepository.findByServerUrl(normalized).orElse(null);
        return ctx != null
                && ctx.getWorkspaceId() != null
                && workspaceId.equals(ctx.getWorkspaceId());
    }

    /**
     * Bumps the existing dirty row for (server, workspace), or else inserts one with pendingCount
     * 1. A null workspace or blank server is a no-op.
     */
    public void markWorkspaceDirty(String serverUrl, java.util.UUID workspaceId, java.util.UUID itemId, Long seq, Long timestampMs) {
        if (workspaceId == null) return;
        // Logged before normalization, so the raw serverUrl appears.
        loggingService.logInfo("[SSE-B1.5] DIRTY mark server=" + serverUrl + " ws=" + workspaceId + " item=" + itemId + " seq=" + seq + " ts=" + timestampMs);

        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return;
        // A null, zero or negative timestamp falls back to now; e.g. 0 gives Instant.now().
        Instant eventAt = (timestampMs != null && timestampMs > 0)
                ? Instant.ofEpochMilli(timestampMs)
                : Instant.now();

        // A failed bump is swallowed and counted as 0 rows, so an insert is then tried.
        int updated = 0;
        try {
            updated = dirtyRepository.bumpDirty(normalized, workspaceId, itemId, seq, eventAt, MAX_BADGE_COUNT);
        } catch (Exception ignored) {
        }
        // A positive count means a row existed and was updated.
        if (updated > 0) return;
        try {
            dirtyRepository.save(
                    DesktopWorkspaceDirty.builder()
                            .serverUrl(normalized)
                            .workspaceId(workspaceId)
                            .lastItemId(itemId)
                            .lastSeq(seq)
                            .lastEventAt(eventAt)
                            .pendingCount(1)
                            .acked(false)
                            .build()
            );
            loggingService.logInfo("[SSE-B1.5] DIRTY saved ws=" + workspaceId);
        } catch (DataIntegrityViolationException race) {
            // Another writer inserted the row first; bump it instead.
            try {
                dirtyRepository.bumpDirty(normalized, workspaceId, itemId, seq, eventAt, MAX_BADGE_COUNT);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * With onlyUnacked set, acked rows are left out. Rows come newest event first.
     */
    public List<DesktopWorkspaceDirtyDTO> listDirty(String serverUrl, boolean onlyUnacked) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return List.of();
        List<DesktopWorkspaceDirty> rows = onlyUnacked
                ? dirtyRepository.findByServerUrlAndAckedFalseOrderByLastEventAtDesc(normalized)
                : dirtyRepository.findByServerUrlOrderByLastEventAtDesc(normalized);
        return rows.stream()
                .map(r -> DesktopWorkspaceDirtyDTO.builder()
                        .workspaceId(r.getWorkspaceId())
                        .lastItemId(r.getLastItemId())
                        .lastSeq(r.getLastSeq())
                        .lastEventAt(r.getLastEventAt())
                        .pendingCount(r.getPendingCount())
                        .acked(r.isAcked())
                        .build())
                .toList();
    }

    /**
     * Unlike listDirty(onlyUnacked=true), acked rows are included.
     */
    public List<DesktopWorkspaceBadgeCountDTO> listBadges(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return List.of();
        return dirtyRepository.findByServerUrlOrderByLastEventAtDesc(normalized).stream()
                .map(r -> DesktopWorkspaceBadgeCountDTO.builder()
                        .workspaceId(r.getWorkspaceId())
                        .pendingCount(r.getPendingCount())
                        .lastEventAt(r.getLastEventAt())
                        .acked(r.isAcked())
                        .build())
                .toList();
    }

    /**
     * Does nothing if no row exists. The row is kept and only flagged acked.
     */
    public void ackWorkspace(String serverUrl, java.util.UUID workspaceId) {
        if (workspaceId == null) return;

        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return;

        DesktopWorkspaceDirty row = dirtyRepository.findByServerUrlAndWorkspaceId(normalized, workspaceId).orElse(null);
        if (row == null) return;

        row.setAcked(true);
        dirtyRepository.save(row);
    }

    /**
     * Deletes every dirty row for the server. Failures are swallowed.
     */
    public void clearDirty(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return;
        try {
            dirtyRepository.deleteByServerUrl(normalized);
        } catch (Exception ignored) {
        }
    }

    /**
     * Best-effort cleanup after a successful sync.
     * With a known local last seq, rows covered by it are cleared and the rest normalized;
     * otherwise all dirty rows for the server are cleared.
     */
    public void reconcileAfterSuccessfulSync(String serverUrl, Long localLastSeq) {
        String normalized = normalizeServerUrl(serverUrl);
        if (normalized.isBlank()) return;

        if (localLastSeq == null || localLastSeq <= 0) {
            // Unknown/empty local state => cannot reconcile incrementally.
            clearDirty(normalized);
            return;
        }

        // Both steps share one try block, so if the delete throws, normalization is skipped.
        try {
            dirtyRepository.deleteClearedBySeq(normalized, localLastSeq);
            dirtyRepository.normalizeRemainingAfterSync(normalized, localLastSeq);
        } catch (Exception ignored) {
        }
    }

    private static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null) return "";
        String s = serverUrl.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
