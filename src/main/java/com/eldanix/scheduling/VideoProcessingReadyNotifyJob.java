package com.eldanix.scheduling;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.repository.MediaArtifactTaskRepository;
import com.eldanix.service.UploadedVideoReadyNotifier;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Sweeps the media-artifact tasks for uploaded videos touched within a recent window and asks the
 * notifier to announce each one whose processing has settled. The sweep runs under a cluster
 * singleton lease so only one pod notifies per tick.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "video.processing-ready-notify.enabled", havingValue = "true", matchIfMissing = true)
public class VideoProcessingReadyNotifyJob {

    private final ClusterJobRunner clusterJobRunner;
    private final MediaArtifactTaskRepository artifactRepository;
    private final UploadedVideoReadyNotifier notifier;

    @Value("${video.processing-ready-notify.batch-size:100}")
    private int batchSize;

    @Value("${video.processing-ready-notify.window-minutes:30}")
    private int windowMinutes;

    @Value("${video.processing-ready-notify.lease-ttl-ms:30000}")
    private long leaseTtlMs;

    @Scheduled(fixedDelayString = "${video.processing-ready-notify.poll-ms:10000}",
               initialDelayString = "${video.processing-ready-notify.initial-delay-ms:20000}")
    public void tick() {
        // Only one node sweeps per tick. The lease TTL is at least 10,000 ms.
        clusterJobRunner.runSingleton(
                "video-processing-ready-notify",
                Duration.ofMillis(Math.max(10_000L, leaseTtlMs)),
                this::sweep
        );
    }

    void sweep() {
        // With the default of 30 minutes, since is now minus 1,800,000 ms. Both the window and the
        // page size are floored at 1.
        Date since = new Date(System.currentTimeMillis()
                - Duration.ofMinutes(Math.max(1, windowMinutes)).toMillis());
        // A full page leaves the rest of the backlog for the next tick; it is logged so a slowly
        // draining backlog is visible.
        List<String> videoIds = artifactRepository.findVideoIdsTouchedSince(
                since, PageRequest.of(0, Math.max(1, batchSize)));
        if (videoIds == null || videoIds.isEmpty()) {
            return;
        }
        if (videoIds.size() >= batchSize) {
            log.info("Video processing ready: batch full at {} video(s), the rest wait for the next tick",
                    videoIds.size());
        }
        int notified = 0;
        // Blank ids and ids that are not UUIDs are skipped without logging.
        for (String raw : videoIds) {
            UUID videoId = parseUuid(raw);
            if (videoId == null) {
                continue;
            }
            try {
                // Only videos the notifier reports as notified are counted.
                if (notifier.notifyIfSettled(videoId)) {
                    notified++;
                }
            } catch (Exception e) {
                // One video's failure must not abort the sweep for the rest of the batch.
                log.warn("Video processing ready notify failed for {}", raw, e);
            }
        }
        if (notified > 0) {
            log.info("Video processing ready: notified about {} video(s)", notified);
        }
    }

    /**
     * Returns null for null, blank or malformed input. Surrounding whitespace is trimmed before
     * parsing.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
