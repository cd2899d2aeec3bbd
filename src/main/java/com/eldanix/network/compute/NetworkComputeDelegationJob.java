/*
 * Runs a periodic sweep that finds recent videos still lacking a transcript and drives their
 * neighbour requests forward. It exists only when network.compute.client.enabled is true. Each
 * tick hands the sweep to clusterJobRunner. A sweep first queues requests for recently uploaded
 * videos and for finished room recordings, but only if delegation is usable and local AI
 * transcription is off. It then advances up to batchSize due delegations by one step each.
 */
package com.eldanix.network.compute;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.VideoState;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.RecordingStatuses;
import com.eldanix.service.VideoSubtitleService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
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
 * Finds local work this installation cannot do itself and asks a neighbour.
 */
@Slf4j
@RequiredArgsConstructor
@Component
@ConditionalOnProperty(name = "network.compute.client.enabled", havingValue = "true")
public class NetworkComputeDelegationJob {

    private final ClusterJobRunner clusterJobRunner;
    private final NetworkComputeDelegationService delegationService;
    private final VideoAssetRepository videoAssetRepository;
    private final TranscriptRevisionRepository transcriptRevisionRepository;
    private final VideoSubtitleService subtitleService;
    private final LiveKitRecordingRepository liveKitRecordingRepository;

    /**
     * Caps both the candidate pages per query and the number of due rows advanced per sweep;
     * values below 1 act as 1.
     */
    @Value("${network.compute.client.batchSize:3}")
    private int batchSize;

    /**
     * How far back candidates are searched; 0 or a negative value becomes a one-hour window.
     */
    @Value("${network.compute.client.lookbackHours:24}")
    private int lookbackHours;

    /**
     * Reads the same property as the service's default kind, so queued requests use that kind
     * unless configured differently.
     */
    @Value("${network.compute.client.kind:MEETING_ANALYSIS}")
    private String kind;

    @Scheduled(fixedDelayString = "${network.compute.client.pollMs:10000}",
            initialDelayString = "${network.compute.client.initialDelayMs:20000}")
    public void tick() {
        clusterJobRunner.runSingleton("networkComputeDelegations", Duration.ofMinutes(2), this::sweep);
    }

    private void sweep() {
        // Queueing happens first so that fresh PENDING rows, whose nextAttemptAt is null, are
        // already due. They can be advanced in this same sweep if the batch has room after older
        // rows.
        enqueueVideosThisInstallationCannotTranscribeItself();

        List<NetworkComputeDelegation> due = delegationService.due(batchSize);
        // Each advance commits in its own transaction. Catching here keeps one broken row from
        // halting the rest of the batch.
        for (NetworkComputeDelegation row : due) {
            try {
                delegationService.advance(row.getId());
            } catch (Exception e) {
                log.warn("Delegation step failed unexpectedly. delegationId={} errorType={}",
                        row.getId(), e.getClass().getSimpleName());
            }
        }
    }

    private void enqueueVideosThisInstallationCannotTranscribeItself() {
        // Only an installation without its own AI transcription asks a neighbour.
        if (!delegationService.isEnabled() || subtitleService.isAiEnabled()) {
            return;
        }
        // Example: with lookbackHours 24, since is 24 hours before now; with 0 it is one hour
        // before now.
        Date since = Date.from(Instant.now().minus(Math.max(1, lookbackHours), ChronoUnit.HOURS));
        enqueueUploadedVideos(since);
        enqueueTerminalRoomRecordings(since);
    }

    private void enqueueUploadedVideos(Date since) {
        // Fetches at most one page of batchSize recent uploads; each one is checked for an
        // existing transcript before a request is made.
        List<VideoAssetRepository.VideoAiAutogenCandidate> candidates = videoAssetRepository.findRecentUploadedForAiAutogen(
                since, null, VideoState.FAILED, PageRequest.of(0, Math.max(1, batchSize)));
        for (VideoAssetRepository.VideoAiAutogenCandidate video : candidates) {
            requestIfMissingTranscript(video.getId(), video.getSourceAttachmentId());
        }
    }

    /**
     * Room recordings that finished with media but still have no transcript.
     */
    private void enqueueTerminalRoomRecordings(Date since) {
        // Uses the same window and page size as the uploads, limited to recordings whose status is
        // in RecordingStatuses.TERMINAL.
        List<LiveKitRecording> recordings = liveKitRecordingRepository.findTerminalWithMediaMissingTranscript(
                since, RecordingStatuses.TERMINAL, PageRequest.of(0, Math.max(1, batchSize)));
        for (LiveKitRecording recording : recordings) {
            requestIfMissingTranscript(recording.getVideoId(), recording.getSourceAttachmentId());
        }
    }

    /**
     * Skip anything already transcribed.
     */
    private void requestIfMissingTranscript(UUID videoId, UUID sourceAttachmentId) {
        // Without a video id there is nothing to key the request to, and without source media
        // there is nothing to send, so both cases are skipped quietly.
        if (videoId == null || sourceAttachmentId == null) {
            return;
        }
        // An active transcript revision for the media counts as already transcribed, whichever way
        // it was produced.
        boolean alreadyHasWords = transcriptRevisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .isPresent();
        if (alreadyHasWords) {
            return;
        }
        try {
            // request returns the existing row, FAILED ones included, so a refused or given-up
            // video is not asked again on a later sweep.
            delegationService.request(videoId, kind, null);
        } catch (Exception e) {
            // Only the exception type is logged; the same video will be tried again on the next
            // sweep while it stays a candidate.
            log.warn("Could not queue a request to the neighbour. videoId={} errorType={}",
                    videoId, e.getClass().getSimpleName());
        }
    }
}
