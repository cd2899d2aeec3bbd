/*
 * A video's owner can start, on a background executor, subtitle adoption from the video's source
 * attachment followed by promotion of the video. The request thread only loads the VideoAsset and
 * checks ownership. Both service calls run later in one task, and the client gets 202 Accepted
 * without waiting. The controller is registered only when the desktop profile is inactive.
 */
package com.eldanix.controller;

import com.eldanix.model.VideoAsset;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UploadedVideoMeetingPromoter;
import com.eldanix.service.UploadedVideoTranscriptAdopter;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos")
@Profile("!desktop")
public class UploadedVideoTranscriptController {

    private final UploadedVideoTranscriptAdopter adopter;
    private final VideoAssetRepository videoAssetRepository;
    private final UploadedVideoMeetingPromoter promoter;
    /**
     * Tasks submitted to this named executor run off the request thread, so their failures never
     * reach the HTTP response.
     */
    private final TaskExecutor executor;

    public UploadedVideoTranscriptController(
            UploadedVideoTranscriptAdopter adopter,
            VideoAssetRepository videoAssetRepository,
            UploadedVideoMeetingPromoter promoter,
            @Qualifier("videoAiAutogenExecutor") TaskExecutor executor
    ) {
        this.adopter = adopter;
        this.videoAssetRepository = videoAssetRepository;
        this.promoter = promoter;
        this.executor = executor;
    }

    /**
     * Starts, in the background, adopting the subtitles of the video's source attachment
     * and promoting the video. Only the owner of the {@link VideoAsset} may do this.
     */
    @PostMapping("/{videoId}/transcript/adopt-subtitles")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> adopt(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser) {
        VideoAsset video = videoAssetRepository.findById(videoId).orElse(null);
        if (video == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Video not found: " + videoId, "ERR_NOT_FOUND"));
        }
        // A missing principal or a different owner id, including a null one, gives 403. The 404
        // check runs first.
        if (currentUser == null || !currentUser.getId().equals(video.getOwnerId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The attachment id is read on the request thread, so the task captures a plain UUID
        // rather than the entity.
        UUID sourceAttachmentId = video.getSourceAttachmentId();
        executor.execute(() -> {
            // adopt runs before promote in the same task; if adopt throws, promote is skipped.
            adopter.adopt(sourceAttachmentId);
            promoter.promote(videoId, sourceAttachmentId);
        });
        // The 202 only means the task was submitted; Map.of needs its three values non-null, which
        // they are here.
        return ResponseEntity.accepted()
                .body(Map.of("success", true, "videoId", videoId, "started", true));
    }
}
