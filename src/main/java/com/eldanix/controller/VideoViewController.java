/*
 * Combines a video's status, its subtitle tracks and its chapters into one VideoViewDTO for the
 * caller, in a single GET. The chaptersMode parameter chooses which chapters service call fills
 * the chapters list. The three service calls run in order; if any one throws, no partial view is
 * returned and the exception is mapped to 400, 403 or 500.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.VideoChapterDTO;
import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.dto.video.VideoSubtitleTrackDTO;
import com.eldanix.dto.video.VideoViewDTO;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoChaptersService;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.VideoSubtitleService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class VideoViewController {

    private final VideoStatusService statusService;
    private final VideoSubtitleService subtitleService;
    private final VideoChaptersService chaptersService;

    @GetMapping("/{videoId}/view")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Video view model", description = "Convenience endpoint: status + subtitles + chapters in one call.")
    public ResponseEntity<?> view(
            @PathVariable UUID videoId,
            @RequestParam(value = "chaptersMode", required = false, defaultValue = "stored") String chaptersMode,
            @CurrentUser UserPrincipal currentUser) {
        try {
            // An IllegalArgumentException from any of the three services is answered here with
            // 400, not the 404 that the version read endpoints use.
            VideoStatusDTO status = statusService.getStatus(videoId, currentUser.getId());
            List<VideoSubtitleTrackDTO> subs = subtitleService.list(videoId, currentUser.getId());

            // Spring supplies "stored" when the parameter is absent. The value is trimmed and
            // lowercased, so " Suggest " selects suggest.
            String mode = chaptersMode == null ? "stored" : chaptersMode.trim().toLowerCase(Locale.ROOT);
            List<VideoChapterDTO> chapters;
            // Any value other than "effective" or "suggest", such as "stored" or a typo, falls
            // through to the stored chapter list instead of failing.
            switch (mode) {
                case "effective" -> chapters = chaptersService.effective(videoId, currentUser.getId());
                case "suggest" -> chapters = chaptersService.suggest(videoId, currentUser.getId());
                default -> chapters = chaptersService.list(videoId, currentUser.getId());
            }

            return ResponseEntity.ok(new VideoViewDTO(status, subs, chapters));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error reading view", "ERR_VIEW"));
        }
    }
}
