/*
 * Serves a meeting's stored tone reading and starts a new reading. The two GET routes differ only
 * in how they reach the video: one takes it directly, the other resolves a summary page to its
 * video. Both require view access and then share read, which turns an empty result from
 * MeetingToneService.toneFor into 404. The POST route is gated by canChangeMeeting, which looks at
 * the video's latest recording, and it maps an empty build result to 409. Error bodies use
 * ApiErrorResponse with a code string.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.MeetingToneService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The emotional tone read for a meeting.
 *
 * <p>Reading the tone never calls a model.
 */
@RestController
@RequestMapping("/v1")
@RequiredArgsConstructor
public class MeetingToneController {

    private final MeetingToneService toneService;
    private final MeetingModelQueryService meetingModelQueryService;
    private final VideoStatusService videoStatusService;
    /**
     * Used only by canChangeMeeting, to find who started the meeting and which summary page
     * belongs to it.
     */
    private final LiveKitRecordingRepository recordingRepository;
    private final AccessManager accessManager;

    @GetMapping("/videos/{videoId}/meeting-tone")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Emotional tone of a meeting over time",
            description = "Marked stretches of positive and negative, the strip "
                    + "that draws them, and the quotes behind each mark. Never "
                    + "calls a model.")
    public ResponseEntity<?> toneForVideo(
            @PathVariable UUID videoId,
            @RequestParam(name = "buckets", required = false) Integer buckets,
            @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return forbidden();
        }
        // buckets stays null when the query parameter is absent and is passed to the service
        // unchanged.
        return read(videoId, buckets);
    }

    @GetMapping("/pages/{pageId}/meeting-tone")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Emotional tone for a summary page")
    public ResponseEntity<?> toneForPage(
            @PathVariable UUID pageId,
            @RequestParam(name = "buckets", required = false) Integer buckets,
            @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // A page that is not a meeting summary resolves to empty and gets 404 before any view
        // check runs.
        Optional<UUID> videoId = meetingModelQueryService.resolveVideoIdForPage(pageId);
        if (videoId.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                            "Not a meeting summary page", "ERR_NOT_FOUND"));
        }
        // Access is checked on the resolved video, not on the page itself.
        if (!videoStatusService.canViewVideoAsset(
                videoId.get(), currentUser.getId())) {
            return forbidden();
        }
        return read(videoId.get(), buckets);
    }

    /**
     * Read the meeting again. Only the meeting starter or an editor of its
     * summary page may do this.
     */
    @PostMapping("/videos/{videoId}/meeting-tone/rebuild")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Read a meeting for tone again")
    public ResponseEntity<?> rebuild(
            @PathVariable UUID videoId,
            @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // No one can pass without a recording, so a video that has none always gets 403 here.
        if (!canChangeMeeting(videoId, currentUser.getId())) return forbidden();

        // The explicit ResponseEntity<?> type witness lets the map branch and the orElseGet branch
        // share one type. An empty Optional from build becomes 409; otherwise the kept spans are
        // returned under "spans" with success set to true.
        return toneService.build(videoId, currentUser.getId())
                .<ResponseEntity<?>>map(kept -> ResponseEntity.ok(
                        Map.of("success", true, "spans", kept)))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false,
                                "This meeting cannot be read for tone yet",
                                "ERR_MEETING_TONE_UNAVAILABLE")));
    }

    private ResponseEntity<?> read(UUID videoId, Integer buckets) {
        // An empty result is reported as a missing video.
        return toneService.toneFor(videoId, buckets)
                .<ResponseEntity<?>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Video not found", "ERR_NOT_FOUND")));
    }

    /** The meeting starter, or whoever may edit its summary page. */
    private boolean canChangeMeeting(UUID videoId, UUID userId) {
        if (userId == null) return false;
        // Only the most recently created recording for the video counts, so older recordings with
        // other starters or pages are ignored.
        LiveKitRecording recording = recordingRepository
                .findFirstByVideoIdOrderByCreatedAtDesc(videoId).orElse(null);
        if (recording == null) return false;
        // The starter passes without any page check.
        if (userId.equals(recording.getStartedBy())) return true;
        UUID pageId = recording.getSummaryPageId();
        // When the recording has no summary page, only the starter may rebuild. Otherwise the user
        // needs EDIT on that page, and the user id is passed as a string.
        return pageId != null
                && accessManager.hasPermission(userId.toString(), pageId, AccessRight.EDIT);
    }

    /**
     * Shared 401 body for the routes when no principal is injected.
     */
    private static ResponseEntity<?> unauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(new ApiErrorResponse(false,
                        "Authentication required", "ERR_UNAUTHORIZED"));
    }

    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }
}
