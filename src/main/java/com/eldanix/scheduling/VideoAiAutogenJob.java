/*
 * Finds recent uploaded FULL-pipeline videos and, per source attachment, makes sure AI subtitles
 * (with their transcript) and chapters exist, generating whichever is missing. The scheduled tick
 * queries candidates under a cluster-wide singleton, and enqueueCandidates takes a per-source DB
 * lease for each one and hands it to a dedicated executor. There processAsync runs processLeased
 * and then releases the lease. The scheduler thread and the worker threads share
 * inFlightSourceIds, so this node does not queue a source again while it is still pending.
 * Progress goes to the optional lifecycle service, while claims, failures and backoff are kept in
 * VideoAiAutogenRetryState.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoChapterRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.service.ArtifactAttemptResult;
import com.eldanix.service.MediaArtifactLifecycleService;
import com.eldanix.service.UploadedVideoMeetingPromoter;
import com.eldanix.service.UploadedVideoTranscriptAdopter;
import com.eldanix.service.VideoAiAutogenRetryState;
import com.eldanix.service.VideoChaptersService;
import com.eldanix.service.VideoSubtitleService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Polls for recently stored uploaded FULL videos and enqueues background generation jobs.
 */
@Component
@ConditionalOnProperty(name = "video.ai.autogen.enabled", havingValue = "true")
public class VideoAiAutogenJob {
    /**
     * These three collaborators are optional and may be null when no bean exists, so every use
     * below is null-checked; without artifactLifecycleService the mark helpers do nothing.
     */
    @Autowired(required = false)
    private MediaArtifactLifecycleService artifactLifecycleService;
    @Autowired(required = false)
    private UploadedVideoTranscriptAdopter uploadedVideoTranscriptAdopter;
    @Autowired(required = false)
    private UploadedVideoMeetingPromoter uploadedVideoMeetingPromoter;

    private static final Logger log = LoggerFactory.getLogger(VideoAiAutogenJob.class);

    private final ClusterJobRunner clusterJobRunner;
    private final DbLeaseService leaseService;

    private final VideoAssetRepository videoRepo;
    private final VideoSubtitleTrackRepository subtitleRepo;
    private final VideoChapterRepository chapterRepo;
    private final VideoSubtitleService subtitleService;
    private final VideoChaptersService chaptersService;
    /**
     * Holds claim, done, waiting and failure bookkeeping per source and artifact type; markFailed
     * returns the outcome that markRetry turns into a permanent failure or a delayed retry.
     */
    private final VideoAiAutogenRetryState retryState;

    /**
     * Generation runs here, off the scheduler thread; when its queue cannot take a task, execute
     * throws TaskRejectedException, which enqueueCandidates handles.
     */
    private final TaskExecutor videoAiAutogenExecutor;

    /**
     * Node-local guard against queueing one source twice, concurrent because the scheduler thread
     * adds ids and worker threads remove them. An id is added before its lease is requested and
     * removed on every exit path: a lease error, no lease, a rejected task, and processAsync's
     * finally block.
     */
    private final Set<UUID> inFlightSourceIds = ConcurrentHashMap.newKeySet();

    /**
     * Besides the schedule, pollMs sizes the scan lease in tick, with a floor of 5 s.
     */
    @Value("${video.ai.autogen.pollMs:5000}")
    private long pollMs;

    @Value("${video.ai.autogen.initialDelayMs:10000}")
    private long initialDelayMs;

    /**
     * For example, 24 hours puts the cutoff 86,400,000 ms before now; the long literal in tick
     * keeps the product from overflowing int.
     */
    @Value("${video.ai.autogen.lookbackHours:24}")
    private int lookbackHours;

    /**
     * Page size of the candidate query; tick floors it at 1, so 0 or a negative value still
     * fetches one candidate.
     */
    @Value("${video.ai.autogen.batchSize:25}")
    private int batchSize;

    /**
     * Default 7,200,000 ms is two hours; acquireLeases floors it at 60 s, and the lease stays held
     * until processAsync finishes.
     */
    @Value("${video.ai.autogen.perVideoLeaseTtlMs:7200000}")
    private long perVideoLeaseTtlMs;

    public VideoAiAutogenJob(ClusterJobRunner clusterJobRunner,
                             DbLeaseService leaseService,
                             VideoAssetRepository videoRepo,
                             VideoSubtitleTrackRepository subtitleRepo,
                             VideoChapterRepository chapterRepo,
                             VideoSubtitleService subtitleService,
                             VideoChaptersService chaptersService,
                             VideoAiAutogenRetryState retryState,
                             @Qualifier("videoAiAutogenExecutor") TaskExecutor videoAiAutogenExecutor) {
        this.clusterJobRunner = clusterJobRunner;
        this.leaseService = leaseService;
        this.videoRepo = videoRepo;
        this.subtitleRepo = subtitleRepo;
        this.chapterRepo = chapterRepo;
        this.subtitleService = subtitleService;
        this.chaptersService = chaptersService;
        this.retryState = retryState;
        this.videoAiAutogenExecutor = videoAiAutogenExecutor;
    }

    // A candidate together with the per-source lease held while it is processed.
    private record LeasedCandidate(VideoAssetRepository.VideoAiAutogenCandidate candidate, DbLeaseService.Lease lease) {
    }

    @Scheduled(fixedDelayString = "${video.ai.autogen.pollMs:5000}", initialDelayString = "${video.ai.autogen.initialDelayMs:10000}")
    public void tick() {
        // With both AI features off, the tick returns before even requesting the cluster lease.
        if (!subtitleService.isAiEnabled() && !chaptersService.isAiEnabled()) {
            return;
        }

        // pollMs 5000 gives a 5 s lease, and a smaller value such as 2000 is still raised to 5 s.
        Duration scanTtl = Duration.ofMillis(Math.max(5_000L, pollMs));
        clusterJobRunner.runSingleton("videoAiAutogen", scanTtl, () -> {
            Date since = new Date(System.currentTimeMillis() - (lookbackHours * 3600_000L));
            List<VideoAssetRepository.VideoAiAutogenCandidate> candidates = videoRepo
                    .findRecentUploadedForAiAutogen(since,
                            VideoPipelineMode.FULL,
                            VideoState.FAILED,
                            PageRequest.of(0, Math.max(1, batchSize)));
            if (candidates == null || candidates.isEmpty()) {
                return;
            }
            enqueueCandidates(candidates);
        });
    }

    private void enqueueCandidates(List<VideoAssetRepository.VideoAiAutogenCandidate> candidates) {
        for (VideoAssetRepository.VideoAiAutogenCandidate candidate : candidates) {
            // The source attachment id keys both the in-flight guard and the lease, so a candidate
            // without one cannot be tracked and is skipped.
            if (candidate == null || candidate.getSourceAttachmentId() == null) {
                continue;
            }
            UUID sourceId = candidate.getSourceAttachmentId();
            // add returns false when the id is already pending on this node.
            if (!inFlightSourceIds.add(sourceId)) {
                continue;
            }
            List<LeasedCandidate> leased;
            try {
                // On an exception the id is un-marked and the error rethrown, which also stops the
                // loop for the rest of this batch.
                leased = acquireLeases(List.of(candidate));
            } catch (RuntimeException e) {
                inFlightSourceIds.remove(sourceId);
                throw e;
            }
            // An empty list means the lease is held elsewhere or the candidate lacks a video,
            // owner or source id.
            if (leased.isEmpty()) {
                inFlightSourceIds.remove(sourceId);
                continue;
            }
            LeasedCandidate item = leased.get(0);
            try {
                // From here the worker task owns the lease and releases it when processing ends.
                videoAiAutogenExecutor.execute(() -> processAsync(item));
            } catch (TaskRejectedException e) {
                // Both the in-flight mark and the lease are undone, so a later tick can pick the
                // candidate up again.
                inFlightSourceIds.remove(sourceId);
                releaseLeases(leased, Set.of());
                log.warn(
                        "Video AI worker queue is full; candidate will be retried. videoId={} sourceAttachmentId={} bytesTotal={}",
                        candidate.getId(), sourceId, candidate.getBytesTotal());
            }
        }
    }

    /**
     * The lease is released before the in-flight id is cleared, so a tick that sees the id free
     * also finds the lease free; the finally block runs even if processLeased throws.
     */
    private void processAsync(LeasedCandidate item) {
        UUID sourceId = item.candidate().getSourceAttachmentId();
        // If processLeased throws, the finally block still gets this empty set and releases the
        // lease.
        Set<String> failedLeaseKeys = new HashSet<>();
        try {
            failedLeaseKeys = processLeased(List.of(item));
        } finally {
            releaseLeases(List.of(item), failedLeaseKeys);
            inFlightSourceIds.remove(sourceId);
        }
    }

    /**
     * Returns only candidates whose lease was won, so the result can be shorter than the input; a
     * configured TTL of 30000 ms is raised to 60 s.
     */
    private List<LeasedCandidate> acquireLeases(
            List<VideoAssetRepository.VideoAiAutogenCandidate> candidates) {
        List<LeasedCandidate> leased = new ArrayList<>();
        Duration ttl = Duration.ofMillis(Math.max(60_000L, perVideoLeaseTtlMs));
        for (VideoAssetRepository.VideoAiAutogenCandidate candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            UUID videoId = candidate.getId();
            UUID ownerId = candidate.getOwnerId();
            UUID sourceId = candidate.getSourceAttachmentId();
            if (videoId == null || ownerId == null || sourceId == null) {
                continue;
            }
            // The key uses the source attachment, not the video, so two videos on one source never
            // process it at once.
            String leaseKey = "video-ai-autogen:" + sourceId;
            Optional<DbLeaseService.Lease> leaseOpt = leaseService.tryAcquire(leaseKey, ttl);
            leaseOpt.ifPresent(lease -> leased.add(new LeasedCandidate(candidate, lease)));
        }
        return leased;
    }

    /**
     * Looks up existing subtitles and chapters for all source ids in two bulk queries, then for
     * each candidate records what exists, self-heals, and generates what is missing. When
     * subtitles are enabled, chapters wait for them.
     */
    private Set<String> processLeased(List<LeasedCandidate> leased) {
        Set<String> failedLeaseKeys = new HashSet<>();
        Set<UUID> sourceIds = leased.stream()
                .map(item -> item.candidate().getSourceAttachmentId())
                .collect(Collectors.toSet());
        if (sourceIds.isEmpty()) {
            return failedLeaseKeys;
        }

        Set<UUID> subtitleReadySourceIds = subtitleRepo.findReadySourceAttachmentIds(sourceIds);
        Set<UUID> chapterReadySourceIds = chapterRepo.findReadySourceAttachmentIds(sourceIds);

        // The flags are read again because the task runs later than the tick that queued it.
        boolean subtitlesEnabled = subtitleService.isAiEnabled();
        boolean chaptersEnabled = chaptersService.isAiEnabled();
        if (!subtitlesEnabled && !chaptersEnabled) {
            return failedLeaseKeys;
        }

        for (LeasedCandidate item : leased) {
            VideoAssetRepository.VideoAiAutogenCandidate candidate = item.candidate();
            UUID videoId = candidate.getId();
            UUID ownerId = candidate.getOwnerId();
            UUID sourceId = candidate.getSourceAttachmentId();

            boolean hasSubs = subtitleReadySourceIds.contains(sourceId);
            boolean hasChapters = chapterReadySourceIds.contains(sourceId);

            // A ready subtitle track counts as both the transcript and the subtitles.
            if (hasSubs) {
                markReady(videoId, sourceId, "TRANSCRIPT");
                markReady(videoId, sourceId, "SUBTITLES");
                // Self-heal: an existing subtitle track is adopted as a transcript on every sweep.
                if (uploadedVideoTranscriptAdopter != null) {
                    try {
                        uploadedVideoTranscriptAdopter.adopt(sourceId);
                    } catch (Exception e) {
                        log.warn("Failed to adopt subtitles as a transcript. videoId={} sourceAttachmentId={}",
                                videoId, sourceId, e);
                    }
                }
                // Self-heal: an already transcribed recording is promoted to a meeting.
                if (uploadedVideoMeetingPromoter != null) {
                    try {
                        uploadedVideoMeetingPromoter.promote(videoId, sourceId);
                    } catch (Exception e) {
                        log.warn("Failed to promote an uploaded recording to a meeting. videoId={} sourceAttachmentId={}",
                                videoId, sourceId, e);
                    }
                }
            }
            if (hasChapters) {
                markReady(videoId, sourceId, "CHAPTERS");
            }
            // Both artifacts exist; only repair chapters whose coverage is incomplete.
            if (hasSubs && hasChapters) {
                // A repair failure is only logged and touches no retry state.
                if (chaptersEnabled) {
                    try {
                        chaptersService.ensureChaptersCoverageIfIncomplete(videoId, ownerId);
                    } catch (Exception e) {
                        log.warn("Failed to repair video AI chapters coverage. videoId={} sourceAttachmentId={} ownerId={}",
                                videoId, sourceId, ownerId, e);
                    }
                }
                continue;
            }

            // For example, with both features on, subtitles present and chapters absent, wantsSubs
            // is false and wantsChapters true, so the media check and transcription are skipped
            // and chapters run with subtitlesReady already true.
            boolean wantsSubs = subtitlesEnabled && !hasSubs;
            boolean wantsChapters = chaptersEnabled && !hasChapters;
            // Nothing is claimed in retryState on this path, so waiting for media consumes no
            // attempt. Chapters are marked waiting too because they need the transcript.
            if (wantsSubs && !subtitleService.isTranscriptionMediaReady(sourceId)) {
                markWaiting(videoId, sourceId, "TRANSCRIPT", "TRANSCRIPTION_MEDIA_NOT_READY");
                markWaiting(videoId, sourceId, "SUBTITLES", "TRANSCRIPTION_MEDIA_NOT_READY");
                if (wantsChapters) {
                    markWaiting(videoId, sourceId, "CHAPTERS", "TRANSCRIPT_NOT_READY");
                }
                continue;
            }
            if (!wantsSubs && !wantsChapters) {
                continue;
            }

            // Starts as hasSubs and can turn true during this pass, which lets chapters run in the
            // same sweep right after the subtitles.
            boolean subtitlesReady = hasSubs;
            if (wantsSubs) {
                // Returns the transcription types actually claimed. When it is empty, generation
                // is skipped and subtitlesReady stays false, so the chapters below are marked
                // waiting for the transcript.
                Set<String> claimed = retryState.claimGroup(videoId, sourceId, ownerId,
                        VideoAiAutogenRetryState.TRANSCRIPTION_TYPES);
                if (!claimed.isEmpty()) {
                    try {
                        for (String type : claimed) {
                            markRunning(videoId, sourceId, type);
                        }
                        ArtifactAttemptResult result = subtitleService.ensureDefaultTrackIfMissing(videoId, ownerId);
                        // Falls back to the repository in case a ready track exists even though
                        // this attempt did not report ready.
                        subtitlesReady = result.isReady() || subtitleRepo.existsReadyBySourceAttachmentId(sourceId);
                        if (subtitlesReady) {
                            markReady(videoId, sourceId, "TRANSCRIPT");
                            markReady(videoId, sourceId, "SUBTITLES");
                            // Every transcription type is marked done, not just the ones claimed
                            // in this pass.
                            for (String type : VideoAiAutogenRetryState.TRANSCRIPTION_TYPES) {
                                retryState.markDone(sourceId, type);
                            }
                        } else if (result.consumesAttempt()) {
                            IllegalStateException failure = attemptFailure(result);
                            markTranscriptionFailed(videoId, sourceId, claimed, failure);
                        } else {
                            markWaiting(videoId, sourceId, "TRANSCRIPT", result.code());
                            markWaiting(videoId, sourceId, "SUBTITLES", result.code());
                            markDurableWaiting(sourceId, claimed, result.code());
                        }
                    } catch (Exception e) {
                        // Any exception, including one thrown while marking running, counts as a
                        // failed attempt for every claimed type.
                        markTranscriptionFailed(videoId, sourceId, claimed, e);
                    }
                }
            }
            // Chapters run only when subtitles are disabled or ready, including ready from this
            // same pass.
            if (wantsChapters && (!subtitlesEnabled || subtitlesReady)) {
                if (retryState.claim(videoId, sourceId, ownerId, "CHAPTERS")) {
                    try {
                        markRunning(videoId, sourceId, "CHAPTERS");
                        ArtifactAttemptResult result = chaptersService.ensureChaptersIfMissing(videoId, ownerId);
                        if (result.isReady() || chapterRepo.existsReadyBySourceAttachmentId(sourceId)) {
                            markReady(videoId, sourceId, "CHAPTERS");
                            retryState.markDone(sourceId, "CHAPTERS");
                        } else if (result.consumesAttempt()) {
                            IllegalStateException failure = attemptFailure(result);
                            markRetry(videoId, sourceId, "CHAPTERS", failure,
                                    retryState.markFailed(sourceId, "CHAPTERS", failure));
                        } else {
                            markWaiting(videoId, sourceId, "CHAPTERS", result.code());
                            retryState.markWaiting(sourceId, "CHAPTERS", result.code());
                        }
                    } catch (Exception e) {
                        markRetry(videoId, sourceId, "CHAPTERS", e,
                                retryState.markFailed(sourceId, "CHAPTERS", e));
                    }
                }
            } else if (wantsChapters) {
                // Reached when chapters are wanted but the enabled subtitles are still not ready.
                markWaiting(videoId, sourceId, "CHAPTERS", "TRANSCRIPT_NOT_READY");
            }
        }
        return failedLeaseKeys;
    }

    /**
     * Records a separate failure and outcome in retryState for each claimed type, then reports
     * each one.
     */
    private void markTranscriptionFailed(UUID videoId,
                                         UUID sourceId,
                                         Set<String> claimed,
                                         Exception error) {
        for (String type : claimed) {
            markRetry(videoId, sourceId, type, error,
                    retryState.markFailed(sourceId, type, error));
        }
    }

    /**
     * Stores the wait reason per claimed type without recording an attempt failure.
     */
    private void markDurableWaiting(UUID sourceId,
                                    Set<String> claimed,
                                    String reason) {
        for (String type : claimed) {
            retryState.markWaiting(sourceId, type, reason);
        }
    }

    private void markWaiting(UUID videoId, UUID sourceId, String type, String reason) {
        if (artifactLifecycleService != null) {
            artifactLifecycleService.waiting(videoId, sourceId, type, reason);
        }
    }

    private void markRunning(UUID videoId, UUID sourceId, String type) {
        if (artifactLifecycleService != null) {
            artifactLifecycleService.running(videoId, sourceId, type);
        }
    }

    private void markReady(UUID videoId, UUID sourceId, String type) {
        if (artifactLifecycleService != null) {
            artifactLifecycleService.ready(videoId, sourceId, type);
        }
    }

    /**
     * The caller evaluates retryState.markFailed before this runs, so backoff is recorded even
     * when the lifecycle service is absent.
     */
    private void markRetry(UUID videoId,
                           UUID sourceId,
                           String type,
                           Exception error,
                           VideoAiAutogenRetryState.FailureOutcome outcome) {
        if (artifactLifecycleService == null) {
            return;
        }
        if (outcome != null && outcome.terminal()) {
            artifactLifecycleService.failedPermanently(videoId, sourceId, type, error);
            return;
        }
        // When no outcome is given, the retry defaults to 2 minutes.
        Duration delay = outcome == null ? Duration.ofMinutes(2) : outcome.delay();
        artifactLifecycleService.retry(videoId, sourceId, type, error, delay);
    }

    /**
     * A null result or code gives "ARTIFACT_ATTEMPT_FAILED". Code "X" with message "y" gives "X:
     * y", and code "X" with no message gives just "X".
     */
    private static IllegalStateException attemptFailure(ArtifactAttemptResult result) {
        String code = result == null || result.code() == null
                ? "ARTIFACT_ATTEMPT_FAILED"
                : result.code();
        String message = result == null || result.message() == null
                ? code
                : code + ": " + result.message();
        return new IllegalStateException(message);
    }

    /**
     * Leases whose key is in failedLeaseKeys are not released here. Each release error is logged
     * on its own, so the remaining leases are still released.
     */
    private void releaseLeases(List<LeasedCandidate> leased, Set<String> failedLeaseKeys) {
        for (LeasedCandidate item : leased) {
            if (item == null || item.lease() == null) {
                continue;
            }
            if (failedLeaseKeys != null && failedLeaseKeys.contains(item.lease().key())) {
                continue;
            }
            try {
                leaseService.release(item.lease());
            } catch (Exception e) {
                log.warn("Failed to release video AI autogen lease for sourceAttachmentId={}",
                        item.candidate() == null ? null : item.candidate().getSourceAttachmentId(), e);
            }
        }
    }

}
