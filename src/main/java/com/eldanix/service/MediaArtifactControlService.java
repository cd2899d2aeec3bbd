/*
 * Serves an admin view of media artifact tasks: listing the tasks of one video or one source
 * attachment, and rescheduling a single task by id. A retry first checks that the type is one of
 * four retryable types and that the task is neither READY nor RUNNING. For transcript, subtitles
 * and chapters it also bumps the owning video's update time and resets the shared autogen retry
 * state. The task row itself is then reset to an immediately due RETRY_SCHEDULED state.
 */
package com.eldanix.service;

import com.eldanix.dto.video.MediaArtifactTaskAdminDTO;
import com.eldanix.model.MediaArtifactTask;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.MediaArtifactTaskRepository;
import com.eldanix.repository.VideoAssetRepository;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class MediaArtifactControlService {
    /**
     * MEETING_SUMMARY is retryable here but is not a video AI type, so its retry skips the video
     * and retry-state steps.
     */
    private static final Set<String> RETRYABLE_TYPES = Set.of("TRANSCRIPT", "SUBTITLES", "CHAPTERS", "MEETING_SUMMARY");

    private final MediaArtifactTaskRepository taskRepository;
    private final VideoAssetRepository videoAssetRepository;
    private final VideoAiAutogenRetryState retryState;

    @Transactional(readOnly = true)
    public List<MediaArtifactTaskAdminDTO> list(UUID videoId, UUID sourceAttachmentId) {
        // Comparing the two null checks rejects both the case where both ids are missing and the
        // case where both are given, so exactly one filter id is accepted.
        if ((videoId == null) == (sourceAttachmentId == null)) {
            throw new IllegalArgumentException("Exactly one of videoId or sourceAttachmentId is required");
        }
        List<MediaArtifactTask> tasks = videoId != null
                ? taskRepository.findByVideoIdOrderByArtifactType(videoId.toString())
                : taskRepository.findBySourceAttachmentIdOrderByArtifactType(sourceAttachmentId.toString());
        return tasks.stream().map(MediaArtifactTaskAdminDTO::from).toList();
    }

    @Transactional
    public MediaArtifactTaskAdminDTO retry(String taskId) {
        if (taskId == null || taskId.isBlank()) throw new IllegalArgumentException("taskId is required");
        MediaArtifactTask task = taskRepository.findById(taskId)
                .orElseThrow(() -> new NoSuchElementException("Media artifact task not found"));
        if (!RETRYABLE_TYPES.contains(task.getArtifactType())) {
            throw new IllegalArgumentException("Artifact type does not support manual retry");
        }
        // Only READY and RUNNING are refused; every other status, such as a failed, waiting or
        // pending one, can be reset.
        if ("READY".equals(task.getStatus()) || "RUNNING".equals(task.getStatus())) {
            throw new IllegalStateException("Artifact task in status " + task.getStatus() + " cannot be retried");
        }
        Date now = new Date();
        // The video lookup and retry-state reset run before the task is changed, so a missing
        // video or a malformed id aborts the transaction with the task untouched.
        if (isVideoAiTask(task)) {
            UUID videoId = parseUuid(task.getVideoId(), "videoId");
            UUID sourceAttachmentId = parseUuid(task.getSourceAttachmentId(), "sourceAttachmentId");
            VideoAsset video = videoAssetRepository.findById(videoId)
                    .orElseThrow(() -> new NoSuchElementException("Video asset not found"));
            video.setUpdatedAt(now);
            videoAssetRepository.save(video);
            retryState.resetForManualRetry(sourceAttachmentId, task.getArtifactType());
        }
        task.setStatus("RETRY_SCHEDULED");
        task.setOutcome(ArtifactAttemptOutcome.RETRY_SCHEDULED.name());
        // Setting attemptCount to 0 and nextAttemptAt to now makes the task due at once with a
        // fresh attempt count.
        task.setAttemptCount(0);
        task.setNextAttemptAt(now);
        task.setStartedAt(null);
        task.setCompletedAt(null);
        task.setDependencyReason(null);
        task.setLastErrorCategory(null);
        task.setLastErrorMessage(null);
        task.setUpdatedAt(now);
        MediaArtifactTask saved = taskRepository.save(task);
        log.info("Godmode scheduled media artifact retry. taskId={} videoId={} sourceAttachmentId={} artifactType={} attempts={}",
                saved.getId(), saved.getVideoId(), saved.getSourceAttachmentId(), saved.getArtifactType(),
                saved.getAttemptCount());
        return MediaArtifactTaskAdminDTO.from(saved);
    }

    private static boolean isVideoAiTask(MediaArtifactTask task) {
        return "TRANSCRIPT".equals(task.getArtifactType())
                || "SUBTITLES".equals(task.getArtifactType())
                || "CHAPTERS".equals(task.getArtifactType());
    }

    /**
     * UUID.fromString throws NullPointerException on null and IllegalArgumentException on bad
     * text; both become an IllegalStateException naming the field.
     */
    private static UUID parseUuid(String value, String field) {
        try { return UUID.fromString(value); }
        catch (RuntimeException e) { throw new IllegalStateException("Media artifact task has invalid " + field, e); }
    }
}
