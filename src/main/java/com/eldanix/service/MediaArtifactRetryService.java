/*
 * Lets a user with EDIT permission on a video's parent reschedule one of the video's transcript,
 * subtitle or chapter tasks. The type is normalised and checked, and access is checked before the
 * source attachment is read. The shared retry state is then reset, failed participant tracks are
 * retried where that applies, and the lifecycle service resets the task.
 */
package com.eldanix.service;

import com.eldanix.model.AccessRight;
import com.eldanix.model.MediaArtifactTask;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.VideoAssetRepository;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Human-initiated retry for a video's AI artifacts (transcript, subtitles,
 * chapters), rooted on the video and its source attachment.
 */
@Service
@RequiredArgsConstructor
public class MediaArtifactRetryService {
    /**
     * MEETING_SUMMARY is absent, so here it cannot be retried through a video.
     */
    private static final List<String> RETRYABLE_TYPES = List.of("TRANSCRIPT", "SUBTITLES", "CHAPTERS");

    private final VideoAssetRepository videoRepo;
    private final AccessManager        accessManager;
    private final MediaArtifactLifecycleService lifecycle;
    private final VideoAiAutogenRetryState retryState;

    /**
     * Both optional beans may be absent; the participant track step then does nothing.
     */
    @Autowired(required = false)
    private LiveKitRecordingRepository recordingRepository;

    @Autowired(required = false)
    private LiveKitParticipantRecordingProcessor participantProcessor;

    @Transactional
    public MediaArtifactTask retry(UUID videoId, String rawType, UUID userId) {
        // Input is trimmed and upper-cased, so " subtitles " becomes SUBTITLES, while null becomes
        // an empty string and fails the type check.
        String type = rawType == null ? "" : rawType.trim().toUpperCase(Locale.ROOT);
        if (!RETRYABLE_TYPES.contains(type)) throw new IllegalArgumentException("Unknown artifact type: " + rawType);
        VideoAsset video = videoRepo.findById(videoId)
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        if (!accessManager.hasPermission(userId.toString(), video.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
        UUID source = video.getSourceAttachmentId();
        if (source == null) throw new IllegalStateException("Video has no source attachment yet");
        retryState.resetForManualRetry(source, type);
        // Chapter retries skip this step; transcript and subtitle retries also retry the
        // recording's failed participant tracks.
        if (!"CHAPTERS".equals(type)) retryFailedParticipantTracks(source);
        video.setUpdatedAt(new Date());
        videoRepo.save(video);
        // retryByHuman creates the task if none exists yet for this source and type.
        return lifecycle.retryByHuman(videoId, source, type);
    }

    private void retryFailedParticipantTracks(UUID source) {
        if (recordingRepository == null || participantProcessor == null) return;
        recordingRepository.findBySourceAttachmentId(source)
                .ifPresent(recording -> participantProcessor.retryFailedTracks(recording.getId()));
    }
}
