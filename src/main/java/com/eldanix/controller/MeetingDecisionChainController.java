/*
 * Serves a meeting's decision chain over REST: one endpoint reads it through the meeting's summary
 * page, the other rebuilds it for a video. The read path turns the page id into a video id, checks
 * view rights on that video, then asks MeetingDecisionChainService for the chain. The rebuild path
 * needs the stronger right to change the meeting, decided from the video's newest LiveKit
 * recording, and then asks the same service to build the links on behalf of the caller. The
 * controller keeps no state of its own beyond its injected collaborators.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingDecisionChainService;
import com.eldanix.service.MeetingModelQueryService;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1")
@RequiredArgsConstructor
public class MeetingDecisionChainController {

        private final MeetingDecisionChainService decisionChainService;
        private final MeetingModelQueryService meetingModelQueryService;
        private final VideoStatusService videoStatusService;
        /**
         * Used only to find the newest recording of a video when deciding who may change the
         * meeting.
         */
        private final LiveKitRecordingRepository recordingRepository;
        private final AccessManager accessManager;

        @GetMapping("/pages/{pageId}/meeting-decision-chain")
        @Operation(summary = "Decision chain for a summary page", description = "The meeting's conclusions and the confirmed links between them. Never calls a model.")
        public ResponseEntity<?> chainForPage(
                        @PathVariable UUID pageId,
                        @CurrentUser UserPrincipal currentUser) {
                // This method carries no @PreAuthorize, so this null check is what answers
                // anonymous callers with 401 before any lookup runs.
                if (currentUser == null) {
                        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                                        .body(new ApiErrorResponse(false, "Authentication required",
                                                        "ERR_UNAUTHORIZED"));
                }

                // An empty result means the page is not a meeting summary; that 404 is returned
                // before any access check runs.
                Optional<UUID> videoId = meetingModelQueryService.resolveVideoIdForPage(pageId);
                if (videoId.isEmpty()) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                        .body(new ApiErrorResponse(false, "Not a meeting summary page",
                                                        "ERR_NOT_FOUND"));
                }
                // The view right is checked on the resolved video, not on the page the caller
                // named.
                if (!videoStatusService.canViewVideoAsset(videoId.get(), currentUser.getId())) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                                        .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
                }

                // The explicit ResponseEntity<?> type witness lets the ok branch and the
                // ApiErrorResponse fallback share one type; an empty chain result becomes 404.
                return decisionChainService.chainFor(videoId.get())
                                .<ResponseEntity<?>>map(ResponseEntity::ok)
                                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                                                .body(new ApiErrorResponse(false, "Video not found", "ERR_NOT_FOUND")));
        }

        @PostMapping("/videos/{videoId}/meeting-decision-chain/rebuild")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Rebuild the decision chain for a meeting")
        public ResponseEntity<?> rebuild(
                        @PathVariable UUID videoId,
                        @CurrentUser UserPrincipal currentUser) {
                if (currentUser == null) {
                        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                                        .body(new ApiErrorResponse(false, "Authentication required",
                                                        "ERR_UNAUTHORIZED"));
                }
                // Rebuilding needs the change right from canChangeMeeting, which is stricter than
                // the view right used for reading.
                if (!canChangeMeeting(videoId, currentUser.getId())) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                                        .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
                }

                // An empty result from build means there is nothing to link yet and becomes 409;
                // otherwise the accepted links are wrapped as {success: true, links: ...}.
                return decisionChainService.build(videoId, currentUser.getId())
                                .<ResponseEntity<?>>map(accepted -> ResponseEntity.ok(Map.<String, Object>of(
                                                "success", true,
                                                "links", accepted)))
                                .orElseGet(() -> ResponseEntity.status(HttpStatus.CONFLICT)
                                                .body(new ApiErrorResponse(false,
                                                                "The meeting has nothing to link yet",
                                                                "ERR_MEETING_CHAIN_UNAVAILABLE")));
        }

        /**
         * Grants change rights when the caller started the video's newest recording, or has EDIT
         * on that recording's summary page. Example: recording started by A with summary page P; B
         * holding EDIT on P gets true, B without it gets false, and if P is null only A gets true.
         */
        private boolean canChangeMeeting(UUID videoId, UUID userId) {
                if (userId == null) {
                        return false;
                }
                // Only the most recently created recording counts, so starting an older recording
                // of the same video grants nothing.
                LiveKitRecording recording = recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId).orElse(null);
                if (recording == null) {
                        return false;
                }
                if (userId.equals(recording.getStartedBy())) {
                        return true;
                }
                var pageId = recording.getSummaryPageId();
                // AccessManager takes the user id as a string.
                return pageId != null && accessManager.hasPermission(userId.toString(), pageId, AccessRight.EDIT);
        }
}
