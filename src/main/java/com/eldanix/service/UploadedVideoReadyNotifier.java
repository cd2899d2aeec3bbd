/*
 * Decides whether an uploaded video's owner gets a VIDEO_PROCESSING_READY notification, and
 * creates it at most once per recipient and attachment. notifyIfSettled runs a chain of early
 * exits: the video must exist with a source attachment and an owner, must not back a meeting
 * recording, must not already have this notification, and must have a settled pipeline. It must
 * also pass the owner's preferences when a preference service is present. A live SSE push is tried
 * only after addNotificationOnceAndFlush reports a new row, and a failed push is logged without
 * changing the true result.
 */
package com.eldanix.service;

import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.model.NotificationType;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.NotificationRepository;
import com.eldanix.repository.VideoAssetRepository;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends the owner one in-app notification when an uploaded video's processing pipeline has settled.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class UploadedVideoReadyNotifier {

    /**
     * The one type drives the duplicate lookup, the preference check, the title and description
     * keys and the SSE event name.
     */
    private static final NotificationType TYPE = NotificationType.VIDEO_PROCESSING_READY;

    private final VideoAssetRepository videoRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final VideoStatusService videoStatusService;
    private final MeetingWorkspaceResolver workspaceResolver;
    private final NotificationService notificationService;
    private final NotificationRepository notificationRepository;

    /**
     * Optional bean: when it is absent the field stays null and preferences are not checked.
     */
    @Autowired(required = false)
    private NotificationPreferenceService notificationPreferenceService;

    @Autowired(required = false)
    private NotificationSseService notificationSseService;

    /**
     * One delivery result drives one best-effort live push.
     */
    public boolean notifyIfSettled(UUID videoId) {
        if (videoId == null) {
            return false;
        }
        VideoAsset video = videoRepository.findById(videoId).orElse(null);
        if (video == null || video.getSourceAttachmentId() == null || video.getOwnerId() == null) {
            return false;
        }

        // Meetings own their own ready notification lifecycle.
        UUID attachmentId = video.getSourceAttachmentId();
        // Returning false here means the attachment gets no upload notification, even once its
        // pipeline settles.
        if (recordingRepository.findBySourceAttachmentId(attachmentId).isPresent()) {
            return false;
        }

        UUID recipient = video.getOwnerId();
        // Exiting early on the recipient, type and attachment triple skips the pipeline query for
        // videos already notified.
        if (notificationRepository.existsByUserIdAndNotificationTypeAndObjectId(recipient, TYPE, attachmentId)) {
            return false;
        }
        if (!videoStatusService.isPipelineSettled(videoId)) {
            return false;
        }

        UUID workspaceId = workspaceResolver.resolveForAttachment(attachmentId);
        if (notificationPreferenceService != null
                && !notificationPreferenceService.isNotificationAllowed(recipient, workspaceId, TYPE)) {
            return false;
        }

        // Creating the notification only once is the final gate against duplicates.
        NotificationCreateRequest request = new NotificationCreateRequest(
                recipient,
                recipient,
                workspaceId,
                TYPE,
                TYPE.name(),
                TYPE.name() + "_DESC",
                openLink(video),
                attachmentId,
                video.getOriginalFileName(),
                false,
                Map.of(
                        "videoId", videoId.toString(),
                        "attachmentId", attachmentId.toString()
                )
        );
        // False means no row was created, for example because a concurrent call created it first,
        // so no push is sent.
        if (!notificationService.addNotificationOnceAndFlush(request)) {
            return false;
        }
        if (notificationSseService != null) {
            // The notification is already flushed, so a failed push only loses the live update and
            // the caller still gets true.
            try {
                notificationSseService.sendNotificationCreated(recipient, TYPE.name(), attachmentId);
            } catch (Exception e) {
                log.warn("Live delivery of video ready notification failed. videoId={}", videoId, e);
            }
        }
        return true;
    }

    /**
     * A video with parentType "page" in any letter case and parentId P links to "/pages/P"; every
     * other parent gives a null link.
     */
    private String openLink(VideoAsset video) {
        UUID pageId = pageParentId(video);
        return pageId == null ? null : "/pages/" + pageId;
    }

    private UUID pageParentId(VideoAsset video) {
        return "PAGE".equalsIgnoreCase(video.getParentType()) ? video.getParentId() : null;
    }
}
