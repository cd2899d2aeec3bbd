package com.eldanix.service.portrait;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.service.MediaArtifactLifecycleService;

import java.time.Duration;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Runs portrait extraction of a meeting through the durable artifact queue.
 *
 * <p>A meeting whose page or stored recording is not there yet, and a failed
 * extraction, are tried again later; every other outcome closes the task, so
 * the poster that waits for portraits can go on. Missing portraits never
 * change the meeting.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MeetingPortraitCoordinator {

    private static final String TYPE = MediaArtifactLifecycleService.PORTRAITS;
    /** When to look again at a meeting that is not ready for portraits yet. */
    private static final Duration NOT_READY_DELAY = Duration.ofMinutes(2);
    /** When to try a failed extraction again. */
    private static final Duration RETRY_DELAY = Duration.ofMinutes(10);

    private final MediaArtifactLifecycleService lifecycleService;
    private final MeetingPortraitService portraitService;
    private final LiveKitRecordingRepository recordingRepository;

    /**
     * Queues portrait extraction. Does nothing when no face detector is available, or when a
     * portrait task for the recording is already queued or done.
     */
    public void enqueue(LiveKitRecording recording) {
        if (recording == null || recording.getVideoId() == null || recording.getSourceAttachmentId() == null) {
            return;
        }
        try {
            if (!portraitService.isAvailable()) {
                return;
            }
            boolean known = lifecycleService.list(recording.getSourceAttachmentId()).stream()
                    .anyMatch(task -> TYPE.equals(task.getArtifactType())
                            && !"FAILED_PERMANENT".equals(task.getStatus()));
            if (known) {
                return;
            }
            lifecycleService.waiting(recording.getVideoId(), recording.getSourceAttachmentId(), TYPE,
                    "портреты ждут разбора записи");
        } catch (Exception e) {
            log.warn("Portrait extraction was not queued; the meeting is unaffected. recordingId={} error={}",
                    recording.getId(), e.getMessage());
        }
    }

    /** Extracts the portraits; called by the queue worker. */
    public MeetingPortraitService.Result run(UUID videoId, UUID sourceAttachmentId) {
        LiveKitRecording recording = recordingRepository.findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        if (recording == null) {
            // Nothing left to extract from: the task is closed rather than retried forever.
            lifecycleService.ready(videoId, sourceAttachmentId, TYPE);
            return MeetingPortraitService.Result.of("NOT_FOUND", "no recording for this attachment");
        }
        lifecycleService.running(videoId, sourceAttachmentId, TYPE);
        try {
            MeetingPortraitService.Result result = portraitService.extract(recording.getId());
            String status = result.status();
            if ("NOT_READY".equals(status)) {
                lifecycleService.retry(videoId, sourceAttachmentId, TYPE,
                        new IllegalStateException(String.join("; ", result.notes())), NOT_READY_DELAY);
            } else if ("FAILED".equals(status)) {
                lifecycleService.retry(videoId, sourceAttachmentId, TYPE,
                        new IllegalStateException(String.join("; ", result.notes())), RETRY_DELAY);
            } else {
                lifecycleService.ready(videoId, sourceAttachmentId, TYPE);
            }
            log.info("Meeting portraits run. recordingId={} status={} portraits={}",
                    recording.getId(), status, result.portraits().size());
            return result;
        } catch (RuntimeException e) {
            lifecycleService.retry(videoId, sourceAttachmentId, TYPE, e, RETRY_DELAY);
            return MeetingPortraitService.Result.of("FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
