/*
 * Serves one read-only endpoint that returns a video's meeting model. It first requires a
 * signed-in user, then asks the video status service whether that user may view the video asset,
 * and only then asks the query service for the model, answering 404 when that service throws
 * NoSuchElementException.
 */
package com.eldanix.controller;

import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only access to a video's meeting model for authenticated viewers of the
 * video asset.
 */
@RestController
@RequestMapping("/v1/videos")
@lombok.AllArgsConstructor
public class MeetingModelController {

    /**
     * Both services come in through the constructor that Lombok generates for these final fields.
     */
    private final MeetingModelQueryService meetingModelQueryService;
    private final VideoStatusService videoStatusService;

    @GetMapping("/{videoId}/meeting-model")
    @Operation(summary = "Meeting model",
            description = "Participants, chapters and transcript segments with their time ranges. "
                    + "Never starts processing and never rebuilds the summary page.")
    public ResponseEntity<?> getMeetingModel(@PathVariable UUID videoId,
                                             @CurrentUser UserPrincipal currentUser) {
        // With no PreAuthorize on this endpoint, a missing principal is handled here and answered
        // as 401 rather than 403.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        // Only viewers of the video asset may read its meeting model.
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // Permission is checked before the model is loaded, so a caller without view rights learns
        // nothing about the model.
        try {
            MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId);
            return ResponseEntity.ok(model);
        } catch (NoSuchElementException notFound) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Video not found", "ERR_NOT_FOUND"));
        }
    }
}
