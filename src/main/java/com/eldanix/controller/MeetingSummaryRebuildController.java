/*
 * Triggers a rebuild of a video's meeting summary page and returns the id of the resulting page.
 * The service does all the work. The controller maps the service's exceptions to HTTP answers:
 * IllegalArgumentException gives 404, SecurityException gives 403, and IllegalStateException gives
 * 409 with ERR_MEETING_SUMMARY_NOT_READY. Other exceptions are not caught here.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingArtifactsService;

import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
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
@lombok.RequiredArgsConstructor
public class MeetingSummaryRebuildController {
    private final MeetingArtifactsService meetingArtifactsService;

    @PostMapping("/{videoId}/meeting-summary/rebuild")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> rebuild(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser) {
        try {
            // The caller's id is passed through so the service makes the access decision itself.
            // Both 404 and 409 echo the exception message, while 403 always says only Forbidden.
            UUID pageId = meetingArtifactsService.rebuildMeetingSummaryPage(videoId, currentUser.getId());
            return ResponseEntity.ok(Map.of("success", true, "videoId", videoId, "pageId", pageId));
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (IllegalStateException ex) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_MEETING_SUMMARY_NOT_READY"));
        }
    }
}
