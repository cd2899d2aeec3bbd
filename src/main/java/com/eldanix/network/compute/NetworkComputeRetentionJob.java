/*
 * On a fixed delay, and only when network.compute.enabled is true, tick hands sweep to
 * clusterJobRunner.runSingleton under the key networkComputeRetention with a five-minute duration.
 * sweep makes two independent passes with one shared timestamp. The first sends each job whose
 * borrowed media is due to NetworkComputeMedia.purge, then clears the job's media references and
 * stamps the purge time. The second nulls the stored result JSON of jobs whose results are due.
 */
package com.eldanix.network.compute;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodically purges borrowed media and stored results of network compute
 * jobs once their retention has passed.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "network.compute.enabled", havingValue = "true")
public class NetworkComputeRetentionJob {

    private static final Logger log = LoggerFactory.getLogger(NetworkComputeRetentionJob.class);

    private final ClusterJobRunner clusterJobRunner;
    private final NetworkComputeJobRepository jobRepository;
    private final NetworkComputeMedia media;

    /**
     * Defaults to 50. The Math.max(1, …) guards below turn a zero or negative setting into a page
     * of one, since PageRequest.of rejects sizes below one.
     */
    @Value("${network.compute.retention.batchSize:50}")
    private int batchSize;

    /**
     * Five minutes between the end of one run and the start of the next, with the first run one
     * minute after startup, unless the properties say otherwise.
     */
    @Scheduled(
            fixedDelayString = "${network.compute.retention.fixedDelayMs:300000}",
            initialDelayString = "${network.compute.retention.initialDelayMs:60000}"
    )
    public void tick() {
        clusterJobRunner.runSingleton("networkComputeRetention", Duration.ofMinutes(5), this::sweep);
    }

    @Transactional
    public void sweep() {
        Date now = new Date();

        // Only the first page is read, so one pass handles at most batchSize jobs; now serves both
        // as the query cutoff and as the stamp written below.
        for (NetworkComputeJob job : jobRepository.findSourcesToPurge(now, PageRequest.of(0, Math.max(1, batchSize)))) {
            try {
                media.purge(job.getSourceAttachmentId(), job.getVideoId());
            } catch (Exception e) {
                // Left for the next tick, so one failure does not hold up the
                // rest of the batch.
                log.warn(
                        "Could not purge borrowed media; will try again. jobId={} errorType={}",
                        job.getId(),
                        e.getClass().getSimpleName()
                );
                // Skipping the save leaves this job's references and purge time exactly as they
                // were.
                continue;
            }

            // purge silently skips records that are not external-node media, so the job is still
            // marked purged and unlinked in that case.
            job.setSourcePurgedAt(now);
            job.setSourceAttachmentId(null);
            job.setVideoId(null);
            job.setUpdatedAt(now);
            jobRepository.save(job);
            log.info("Purged borrowed media after its retention. jobId={}", job.getId());
        }

        for (NetworkComputeJob job : jobRepository.findResultsToPurge(now, PageRequest.of(0, Math.max(1, batchSize)))) {
            job.setResultJson(null);
            job.setUpdatedAt(now);
            jobRepository.save(job);
        }
    }
}
