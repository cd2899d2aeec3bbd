/*
 * Each poll, under the cluster singleton "video-ready-reconcile", loads up to batchSize uploaded
 * videos still in PROCESSING and asks VideoStatusService to reconcile each one's stored ready
 * state. Only videos for which it returns true are counted as marked READY. A failure on one video
 * is logged and the rest of the batch continues, while videos past the page are left for later
 * ticks.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoState;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.VideoStatusService;

import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Reconciles uploaded videos still in PROCESSING against their stored artifact state and marks
 * them READY when processing is in fact complete.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(
        name = "video.ready-reconcile.enabled",
        havingValue = "true",
        matchIfMissing = true
)
public class VideoReadyStateReconcileJob {

    private final ClusterJobRunner clusterJobRunner;
    private final VideoAssetRepository videoRepo;
    private final VideoStatusService videoStatusService;

    @Value("${video.ready-reconcile.batch-size:50}")
    private int batchSize;

    @Value("${video.ready-reconcile.lease-ttl-ms:30000}")
    private long leaseTtlMs;

    @Scheduled(
            fixedDelayString = "${video.ready-reconcile.poll-ms:10000}",
            initialDelayString = "${video.ready-reconcile.initial-delay-ms:15000}"
    )
    public void tick() {
        // The lease TTL is floored at 10 s, so a configured 5000 ms still gives 10 s.
        clusterJobRunner.runSingleton(
                "video-ready-reconcile",
                Duration.ofMillis(Math.max(10_000L, leaseTtlMs)),
                this::reconcileBatch
        );
    }

    void reconcileBatch() {
        // batchSize is floored at 1, and the query always reads the first page.
        List<VideoAsset> candidates = videoRepo.findUploadedByStateForReadyReconcile(
                VideoState.PROCESSING,
                PageRequest.of(0, Math.max(1, batchSize))
        );
        if (candidates == null || candidates.isEmpty()) {
            return;
        }

        int updated = 0;
        for (VideoAsset video : candidates) {
            if (video == null || video.getId() == null) {
                continue;
            }
            try {
                // Each video is reconciled by id, and an exception is caught per video so it
                // cannot abort the batch.
                if (videoStatusService.reconcileStoredReadyState(video.getId())) {
                    updated++;
                }
            } catch (Exception e) {
                log.warn("Video ready reconcile failed for {}", video.getId(), e);
            }
        }
        if (updated > 0) {
            log.info("Video ready reconcile marked {} video(s) READY", updated);
        }
    }
}
