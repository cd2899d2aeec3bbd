package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.ParentType;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.VideoAssetRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Promotes an uploaded video to a meeting recording: when its transcript reads
 * like a conversation, a {@code LiveKitRecording} row is written for it,
 * stamped with the source attachment, and the meeting summary page is built.
 *
 * Judging whether a file is such a recording is a guess made from its
 * transcript, and the thresholds are configurable.
 */
@Slf4j
@Service
public class UploadedVideoMeetingPromoter {

    /*
     * Prefix of the egress id given to recordings promoted from uploads.
     */
    static final String EGRESS_PREFIX = "upload:";

    private static final String STATUS_COMPLETE = "COMPLETE";

    /**
     * The initializers are the defaults when the bean is built without property injection. Spring
     * overwrites them after construction.
     */
    @Value("${meeting.upload.promote.enabled:true}")
    private boolean enabled = true;

    /**
     * Minimum number of transcript segments for a file to count as a meeting.
     */
    @Value("${meeting.upload.promote.minSegments:40}")
    private int minSegments = 40;

    /** And the segments have to span at least this many seconds. */
    @Value("${meeting.upload.promote.minSpeechSeconds:300}")
    private int minSpeechSeconds = 300;

    private final VideoAssetRepository videoRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final EntityManager entityManager;
    private final MeetingArtifactsService meetingArtifactsService;

    public UploadedVideoMeetingPromoter(VideoAssetRepository videoRepository,
            LiveKitRecordingRepository recordingRepository, TranscriptRevisionRepository revisionRepository,
            TranscriptSegmentRepository segmentRepository, EntityManager entityManager,
            MeetingArtifactsService meetingArtifactsService) {
        this.videoRepository = videoRepository;
        this.recordingRepository = recordingRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.entityManager = entityManager;
        this.meetingArtifactsService = meetingArtifactsService;
    }

    /**
     * Writes the file down as a recording once it has transcribed and the
     * transcript reads like a conversation. Quiet in every case it declines.
     *
     * @return the new recording id, or empty when this file is not a recording
     */
    public Optional<UUID> promote(UUID videoId, UUID sourceAttachmentId) {
        if (!enabled || videoId == null || sourceAttachmentId == null) {
            return Optional.empty();
        }

        // A retry must not create a second recording for the same attachment.
        if (recordingRepository.findBySourceAttachmentId(sourceAttachmentId).isPresent()) {
            return Optional.empty();
        }

        final VideoAsset video = videoRepository.findById(videoId).orElse(null);
        // The owner is required because it becomes the recording's startedBy.
        if (video == null || video.getOwnerId() == null) {
            return Optional.empty();
        }

        // The transcript heuristic runs before the workspace lookup, so files that are not
        // meetings never trigger workspace queries.
        if (!looksLikeAMeeting(sourceAttachmentId)) {
            return Optional.empty();
        }

        final UUID workspaceId = workspaceOf(video);
        if (workspaceId == null) {
            // No workspace could be resolved from the video's parent.
            log.info("Uploaded recording has no workspace to file a meeting page in. videoId={}", videoId);
            return Optional.empty();
        }

        final LiveKitRecording recording = new LiveKitRecording();
        recording.setId(UUID.randomUUID());
        // An upload was never recorded in a room.
        recording.setRoomId(null);
        recording.setWorkspaceId(workspaceId);
        // Derived from the attachment id, so each promoted upload gets a distinct egress id of the
        // form "upload:" followed by that id.
        recording.setEgressId(EGRESS_PREFIX + sourceAttachmentId);
        recording.setStatus(STATUS_COMPLETE);
        recording.setSourceAttachmentId(sourceAttachmentId);
        recording.setVideoId(videoId);
        recording.setStartedBy(video.getOwnerId());
        recording.setCreatedAt(new Date());
        // Saved before the page build, and that build's failure is only logged.
        recordingRepository.save(recording);

        log.info("Uploaded recording promoted to a meeting. videoId={} recordingId={} workspaceId={}",
                videoId, recording.getId(), workspaceId);

        // Build the page right away.
        try {
            meetingArtifactsService.upsertMeetingSummaryPageForVideo(sourceAttachmentId);
        } catch (Exception e) {
            // A failed page build must not undo the saved recording.
            log.warn("Could not build the meeting page for an upload. videoId={} recordingId={} errorType={} error={}",
                    videoId, recording.getId(), e.getClass().getSimpleName(), e.getMessage());
        }
        return Optional.of(recording.getId());
    }

    /*
     * Heuristic: the active transcript needs enough segments spanning enough time.
     */
    private boolean looksLikeAMeeting(UUID sourceAttachmentId) {
        // Only the highest active revision counts. A file with no active transcript revision is
        // never a meeting.
        final UUID revisionId = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .map(r -> r.getId())
                .orElse(null);
        if (revisionId == null) {
            return false;
        }

        final List<TranscriptSegment> segments = segmentRepository.findByRevisionIdOrderByOrdinalAsc(revisionId);
        // This check comes first, so get(0) below has an element whenever minSegments is at least
        // 1.
        if (segments.size() < minSegments) {
            return false;
        }

        final long firstStartMs = segments.get(0).getStartMs();
        final long lastEndMs = segments.get(segments.size() - 1).getEndMs();
        // The span runs from the first segment's start to the last segment's end in ordinal order,
        // truncated to whole seconds and clamped at 0. With the defaults, 40 segments spanning
        // 300000 ms pass, and 299999 ms gives 299 s and fails.
        final long spanSec = Math.max(0L, (lastEndMs - firstStartMs) / 1000L);
        return spanSec >= minSpeechSeconds;
    }

    private UUID workspaceOf(VideoAsset video) {
        if (video.getParentId() == null || video.getParentType() == null) {
            return null;
        }
        final ParentType parentType;
        try {
            // valueOf is case-sensitive. Any parent type that is not an exact constant name yields
            // no workspace rather than an exception.
            parentType = ParentType.valueOf(video.getParentType());
        } catch (IllegalArgumentException e) {
            return null;
        }

        final Optional<? extends WorkspaceItem> parent = entityManager.findWorkspaceItemById(video.getParentId(), parentType);
        if (parent.isEmpty()) {
            return null;
        }
        // The resolved top-level id is accepted only after it loads as a Workspace row.
        final UUID candidate = entityManager.findTopWorkspaceIdForItem(parent.get());
        if (candidate == null) {
            return null;
        }
        // Refuse anything that does not resolve to a real workspace row.
        return entityManager.findWorkspaceItemById(candidate, ParentType.WORKSPACE)
                .filter(Workspace.class::isInstance)
                .map(WorkspaceItem::getId)
                .orElse(null);
    }
}
