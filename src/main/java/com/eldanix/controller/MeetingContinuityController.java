/*
 * Reports what carried over from the previous meeting on the same channel for GET
 * /v1/videos/{videoId}/meeting-continuity; the bean is left out under the desktop profile. The
 * handler first checks view access, then loads the most recent LiveKit recording for the video
 * (404 when none). It then asks MeetingContinuityService.carriedInto for the carry-over. An empty
 * result is answered 200 with only hasPrevious false. Otherwise toPayload lists the previous
 * meeting's ids and time with three item lists built by items.
 */
package com.eldanix.controller;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingContinuityService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Континуальность встреч канала: что из прошлой встречи перешло в эту.
 *
 * <p>Ответ прямо говорит через {@code hasPrevious}, была ли прошлая встреча:
 * пустые списки этого не различают.</p>
 *
 * <p>Доступ проверяется через {@code videoStatusService.canViewVideoAsset}.</p>
 */
@RestController
@RequestMapping("/v1/videos")
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingContinuityController {

    private final MeetingContinuityService continuityService;
    private final LiveKitRecordingRepository recordingRepository;
    private final VideoStatusService videoStatusService;

    @GetMapping("/{videoId}/meeting-continuity")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "What carried over from the previous meeting on this channel",
            description = "Decisions, unanswered questions and unfinished commitments, "
                    + "each with a link back to where it was said.")
    public ResponseEntity<?> continuity(@PathVariable UUID videoId,
                                        @CurrentUser UserPrincipal currentUser) {

        // The access check runs before the recording lookup, so a caller without rights gets 403
        // even for a video with no recording.
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }

        // When several recordings exist for the video, the one with the newest createdAt is used.
        LiveKitRecording recording = recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoId)
                .orElse(null);
        if (recording == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Meeting not found", "ERR_NOT_FOUND"));
        }

        // Both outcomes answer 200: no previous meeting is a normal result, signalled by
        // hasPrevious false, not an error status.
        return continuityService.carriedInto(recording)
                .map(continuity -> ResponseEntity.ok(toPayload(continuity)))
                .orElseGet(() -> ResponseEntity.ok(Map.<String, Object>of("hasPrevious", false)));
    }

    /**
     * Sets hasPrevious true first and keeps key order through the LinkedHashMap. The decisions,
     * open questions and commitments lists each go through the same items mapping.
     */
    private static Map<String, Object> toPayload(MeetingContinuityService.Continuity continuity) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("hasPrevious", true);
        payload.put("previousRecordingId", continuity.previousRecordingId());
        payload.put("previousPageId", continuity.previousPageId());
        payload.put("previousMeetingAt", continuity.previousMeetingAt());
        payload.put("decisions", items(continuity.decisions()));
        payload.put("openQuestions", items(continuity.openQuestions()));
        payload.put("commitments", items(continuity.commitments()));
        return payload;
    }

    /**
     * Every carried item becomes a map of the same shape whatever list it comes from, and the kind
     * value is what distinguishes them.
     */
    private static List<Map<String, Object>> items(List<MeetingContinuityService.CarriedItem> carried) {
        return carried.stream().map(item -> {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("kind", item.kind());
            value.put("text", item.text());
            // откуда пришло: страница, видео и момент
            value.put("pageId", item.pageId());
            value.put("videoId", item.videoId());
            value.put("startMs", item.startMs());
            value.put("status", item.status());
            return value;
        }).toList();
    }
}
