/*
 * Lets a person confirm, correct or reject one meeting finding through a PATCH request. The steps
 * run in a fixed order: parse the action (400 if unknown), find the finding's video (404), check
 * that the caller may change that meeting (403), then call MeetingFindingService.review and return
 * a fixed set of the finding's fields. The change right is granted to whoever started the video's
 * newest recording or to anyone with EDIT on that recording's summary page. Validation errors
 * thrown by the service become 400 with the service's message.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingFinding;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingFindingService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * With the desktop profile active this controller is not registered, so the endpoint does not
 * exist there.
 */
@RestController
@RequestMapping("/v1/meetings/findings")
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingFindingReviewController {

        private final MeetingFindingService meetingFindingService;
        private final VideoStatusService videoStatusService;
        /**
         * Used only to find the newest recording of a video when deciding who may change the
         * meeting.
         */
        private final LiveKitRecordingRepository recordingRepository;
        private final AccessManager accessManager;

        /** Тело — { action: CONFIRM|EDIT|REJECT, text?: string } */
        public record ReviewRequest(String action, String text) {}

        @PatchMapping("/{findingId}")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Confirm, correct or reject a meeting finding",
                        description = "Records a person's judgement. Correcting keeps the model's original wording, because the evidence was validated against it.")
        public ResponseEntity<?> review(@PathVariable UUID findingId,
                        @RequestBody ReviewRequest body,
                        @CurrentUser UserPrincipal currentUser) {
                // A null body or missing action yields null here and so the 400 below.
                var action = parseAction(body == null ? null : body.action());
                if (action == null) {
                        return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                                        "action must be CONFIRM, EDIT or REJECT", "ERR_VALIDATION"));
                }

                // Пересмотреть чужую встречу нельзя.
                var videoId = meetingFindingService.videoIdOf(findingId).orElse(null);
                // A finding that does not resolve to a video gets 404 before any rights are
                // checked.
                if (videoId == null) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                        .body(new ApiErrorResponse(false, "Finding not found", "ERR_NOT_FOUND"));
                }
                // Rights are checked before review is called, so a refused caller never causes a
                // change to be stored.
                if (!canChangeMeeting(videoId, currentUser.getId())) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                                        .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
                }

                // The caught IllegalArgumentException comes from the service, and its message is
                // sent back unchanged as the 400 text.
                try {
                        // An empty Optional from review is also answered with 404, as for a
                        // finding with no video.
                        return meetingFindingService.review(findingId, action,
                                        body == null ? null : body.text())
                                        .<ResponseEntity<?>>map(f -> ResponseEntity.ok(toPayload(f)))
                                        .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                                                        new ApiErrorResponse(false, "Finding not found",
                                                                        "ERR_NOT_FOUND")));
                } catch (IllegalArgumentException e) {
                        return ResponseEntity.badRequest()
                                        .body(new ApiErrorResponse(false, e.getMessage(), "ERR_VALIDATION"));
                }
        }

        /**
         * Same rule as in the decision chain controller: the starter of the newest recording, or
         * anyone with EDIT on its summary page, may change the meeting.
         */
        private boolean canChangeMeeting(UUID videoId, UUID userId) {
                if (userId == null) {
                        return false;
                }
                LiveKitRecording recording = recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId).orElse(null);
                if (recording == null) {
                        return false;
                }
                if (userId.equals(recording.getStartedBy())) {
                        return true;
                }
                var pageId = recording.getSummaryPageId();
                return pageId != null && accessManager.hasPermission(userId.toString(), pageId, AccessRight.EDIT);
        }

        /**
         * Matching ignores case and surrounding spaces: " edit " becomes EDIT, while blank or
         * unknown words such as "approve" give null.
         */
        private static MeetingFindingService.ReviewAction parseAction(String raw) {
                if (raw == null || raw.isBlank()) {
                        return null;
                }
                try {
                        // valueOf throws IllegalArgumentException for names outside the enum; the
                        // catch turns that into null so the caller answers 400.
                        return MeetingFindingService.ReviewAction.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                        return null;
                }
        }

        /**
         * LinkedHashMap keeps keys in insertion order and, unlike Map.of, accepts null values, so
         * a finding with empty fields does not throw.
         */
        private static Map<String, Object> toPayload(MeetingFinding f) {
                var out = new LinkedHashMap<String, Object>();
                out.put("id", f.getId());
                out.put("kind", f.getKind());
                out.put("text", f.getText());
                // Both the current text and the model's original wording are returned, so an
                // edited finding still shows what it was corrected from.
                out.put("originalText", f.getOriginalText());
                out.put("reviewStatus", f.getReviewStatus());
                out.put("origin", f.getOrigin());
                out.put("startMs", f.getStartMs());
                out.put("endMs", f.getEndMs());
                return out;
        }
}
