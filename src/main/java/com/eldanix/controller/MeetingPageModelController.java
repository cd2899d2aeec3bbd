/*
 * Serves GET /v1/pages/{pageId}/meeting-model, a chain of checks that ends with a meeting model or
 * an ApiErrorResponse. It rejects an anonymous caller, maps the page to a video id through the
 * query service, checks that the caller may view that video, and only then loads the model. Each
 * check stops the chain with its own status: 401, 404, 403, or 404 again when the model lookup
 * throws.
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
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Given a meeting summary page id, resolve the recording behind it and return its model.
 * <p>
 * A plain document page resolves no recording and gets a 404.
 */
@RestController
@RequestMapping("/v1/pages")
@RequiredArgsConstructor
public class MeetingPageModelController {

    private final MeetingModelQueryService meetingModelQueryService;
    /**
     * Used only for the per-video view check, with the caller's user id.
     */
    private final VideoStatusService videoStatusService;

    @GetMapping("/{pageId}/meeting-model")
    @Operation(summary = "Meeting model for a summary page",
            description = "Resolves the recording behind this page and returns its model. 404 when the page is not a meeting summary.")
    public ResponseEntity<?> getMeetingModelForPage(@PathVariable UUID pageId,
                                                    @CurrentUser UserPrincipal currentUser) {
        // Checked first because currentUser.getId() is dereferenced further down, so an anonymous
        // call gets 401 before any lookup runs.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }

        Optional<UUID> videoId = meetingModelQueryService.resolveVideoIdForPage(pageId);
        if (videoId.isEmpty()) {
            // A plain document page.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not a meeting summary page", "ERR_NOT_FOUND"));
        }

        // The rights check runs on the resolved video id, not the page id, and before the model is
        // loaded, so a denied caller gets 403 without the model ever being fetched.
        if (!videoStatusService.canViewVideoAsset(videoId.get(), currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }

        // A page can resolve to a video id whose model lookup then throws NoSuchElementException.
        // That case is caught and reported as 404 with a different message from the plain-page
        // case, though both use ERR_NOT_FOUND.
        try {
            MeetingModelResponse model = meetingModelQueryService.getMeetingModel(videoId.get());
            return ResponseEntity.ok(model);
        } catch (NoSuchElementException notFound) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Video not found", "ERR_NOT_FOUND"));
        }
    }
}
