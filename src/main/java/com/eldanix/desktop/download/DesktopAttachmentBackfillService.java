/*
 * Periodically queues legacy attachments for automatic download, once per authenticated server.
 * Each scheduled run walks the authenticated servers and skips those whose local sync has not
 * reached BOOTSTRAP_DONE or that already have a marker file under ~/.layers. For each remaining
 * server it pages through the attachment repository and passes each live attachment to the
 * download policy service. The marker is written after each server's pass so later runs skip that
 * server, and the running flag keeps invocations from overlapping.
 */
package com.eldanix.desktop.download;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.repository.AttachmentRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * One-time best-effort backfill for legacy attachments.
 *
 * IMPORTANT:
 *  - Runs only for initialized servers (BOOTSTRAP_DONE).
 *  - One-time per server via marker file.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopAttachmentBackfillService {

    private final AttachmentRepository attachmentRepository;
    private final DesktopDownloadPolicyService policyService;
    private final AuthDataService authDataService;
    private final LocalSyncStateRepository localSyncStateRepository;
    private final LoggingService loggingService;

    @Value("${desktop.attachments.backfill.enabled:true}")
    private boolean backfillEnabled;

    @Value("${desktop.attachments.backfill.max-per-run:2000}")
    private int maxPerRun;

    @Value("${desktop.attachments.backfill.page-size:200}")
    private int pageSize;

    /**
     * Guards backfillDueServers against a second concurrent invocation; the finally block clears
     * it even when a run throws.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Scheduled(
            initialDelayString = "${desktop.attachments.backfill.initial-delay-ms:120000}",
            fixedDelayString = "${desktop.attachments.backfill.interval-ms:600000}"
    )
    public void backfillDueServers() {
        if (!backfillEnabled) return;
        if (!running.compareAndSet(false, true)) return;
        try {
            for (AuthData auth : authenticatedServers()) {
                String serverUrl = normalize(auth.getServerUrl());
                if (serverUrl.isBlank()) continue;
                if (!isBootstrapDone(auth, serverUrl)) continue;
                // A marker here means an earlier pass finished; if the marker check itself fails,
                // the server is treated as not yet done.
                if (isMarkerPresent(serverUrl)) continue;

                int queued = backfillServer(serverUrl);
                // Written whatever backfillServer returned, including after a page query failed or
                // the per-run cap was hit, so that server is not revisited.
                writeMarker(serverUrl);
                loggingService.logInfo("[DL-BACKFILL] finished for " + serverUrl + " queuedCandidates=" + queued);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        } finally {
            running.set(false);
        }
    }

    private int backfillServer(String serverUrl) {
        int seen = 0;
        int page = 0;
        // The cap is at least 1, and the page size is clamped to 20..500: 200 stays 200, 5 becomes
        // 20 and 1000 becomes 500.
        int limit = Math.max(1, maxPerRun);
        int size = Math.min(Math.max(20, pageSize), 500);

        while (seen < limit) {
            Pageable pageable = PageRequest.of(page, size);
            List<Attachment> batch;
            try {
                batch = attachmentRepository.findAll(pageable).getContent();
            } catch (Exception e) {
                loggingService.logException(e);
                break;
            }
            if (batch == null || batch.isEmpty()) break;

            for (Attachment a : batch) {
                if (a == null || a.getId() == null) continue;
                // Attachments with a null id or marked deleted neither count toward the cap nor
                // reach the policy service.
                if (a.isDeleted()) continue;
                seen++;

                try {
                    // A failure on one attachment is logged and does not stop the pass.
                    policyService.onAttachmentSeenInInitAutoDocsSafe(serverUrl, a.getId(), a.getFileName());
                } catch (Exception e) {
                    loggingService.logException(e);
                }

                if (seen >= limit) break;
            }

            // A short page means the last page was read, which saves one empty query.
            if (batch.size() < size) break;
            page++;
        }

        return seen;
    }

    private List<AuthData> authenticatedServers() {
        try {
            // Keeps only non-null authenticated entries with a non-blank server URL; any failure
            // yields an empty list, so the run does nothing.
            return authDataService.getAllAuthData().stream()
                    .filter(a -> a != null && a.isAuthenticated())
                    .filter(a -> a.getServerUrl() != null && !a.getServerUrl().isBlank())
                    .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    private boolean isBootstrapDone(AuthData auth, String serverUrl) {
        try {
            if (auth.getUserId() == null) return false;
            // A user ID that is not a UUID throws here and is reported as not bootstrapped.
            UUID userId = UUID.fromString(auth.getUserId());
            LocalSyncState st = localSyncStateRepository.findByUserIdAndServerUrl(userId, serverUrl).orElse(null);
            return st != null && "BOOTSTRAP_DONE".equals(st.getLastSyncPhase());
        } catch (Exception e) {
            return false;
        }
    }

    private Path markerPath(String serverUrl) {
        // The hex hash of the lowercased URL names the marker, so URLs differing only in case
        // share one marker.
        String key = Integer.toHexString(serverUrl.toLowerCase(Locale.ROOT).hashCode());
        return Path.of(System.getProperty("user.home"), ".layers", "attachment-backfill-" + key);
    }

    private boolean isMarkerPresent(String serverUrl) {
        try {
            return Files.exists(markerPath(serverUrl));
        } catch (Exception e) {
            return false;
        }
    }

    private void writeMarker(String serverUrl) {
        try {
            Path p = markerPath(serverUrl);
            Files.createDirectories(p.getParent());
            Files.writeString(p, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    private static String normalize(String url) {
        if (url == null) return "";
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
}
