/*
 * REST endpoints for a video's subtitle tracks: listing, uploading, fetching the WebVTT payload,
 * choosing the default, enabling or disabling, and deleting. Each handler passes the caller's user
 * id to VideoSubtitleService and maps its failures the same way. An IllegalArgumentException
 * becomes 400 with the exception message, a SecurityException becomes 403 with a fixed "Forbidden"
 * text, and any other exception is logged through LoggingService and answered with 500 and an
 * endpoint-specific error code. Only the VTT fetch is mapped without an authentication
 * requirement; it switches to a pin/otp path when no user is present.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.VideoSubtitleTrackDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoSubtitleService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Контроллер субтитров видео.
 */
@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class VideoSubtitlesController {

    private final VideoSubtitleService subtitleService;
    private final LoggingService loggingService;

    /**
     * The optional key header is forwarded to the service unchanged and is null when the request
     * does not send it.
     */
    @GetMapping("/{videoId}/subtitles")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List subtitle tracks", description = "Returns available subtitle tracks for the video.")
    public ResponseEntity<?> list(@PathVariable UUID videoId,
                                  @RequestHeader(value = "X-OpenAI-Key", required = false) String openAiApiKeyOverride,
                                  @CurrentUser UserPrincipal currentUser) {
        try {
            // The service receives the caller id and decides access; any exception it throws
            // selects the status code below.
            List<VideoSubtitleTrackDTO> tracks = subtitleService.list(videoId, currentUser.getId(), openAiApiKeyOverride);
            return ResponseEntity.ok(tracks);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            // Unlike the 400 branch, the exception message is not copied into the response body.
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error listing subtitles", "ERR_SUBTITLES"));
        }
    }

    /**
     * Only multipart requests reach this mapping, and the track file must be in the part named
     * "file".
     */
    @PostMapping(value = "/{videoId}/subtitles", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Upload subtitle track", description = "Uploads .vtt or .srt, normalizes to WebVTT.")
    public ResponseEntity<?> upload(@PathVariable UUID videoId,
                                    @RequestPart("file") MultipartFile file,
                                    @RequestParam(value = "lang", required = false) String lang,
                                    @RequestParam(value = "label", required = false) String label,
                                    @RequestParam(value = "kind", required = false) String kind,
                                    @RequestParam(value = "default", required = false) Boolean makeDefault,
                                    @CurrentUser UserPrincipal currentUser) {
        try {
            // lang, label, kind and the default flag are optional and arrive as null when omitted;
            // makeDefault is a Boolean, so "not sent" stays distinct from false.
            VideoSubtitleTrackDTO created = subtitleService.upload(videoId, currentUser.getId(), file, lang, label, kind, makeDefault);
            return ResponseEntity.ok(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error uploading subtitle", "ERR_SUBTITLE_UPLOAD"));
        }
    }

    @GetMapping("/{videoId}/subtitles/{trackId}.vtt")
    @Operation(summary = "Get subtitle VTT", description = "Returns WebVTT payload for a given subtitle track.")
    public ResponseEntity<?> getVtt(@PathVariable UUID videoId,
                                    @PathVariable UUID trackId,
                                    @RequestParam(value = "pin", required = false) String pinParam,
                                    @RequestParam(value = "otp", required = false) String otpParam,
                                    @CurrentUser UserPrincipal currentUser) {
        try {
            // With a logged-in user, access is resolved by user id and pin and otp are ignored.
            // Without one, the public path uses pin and otp, either of which may be null.
            String vtt = currentUser != null
                    ? subtitleService.getVttPayload(videoId, currentUser.getId(), trackId)
                    : subtitleService.getPublicVttPayload(videoId, trackId, pinParam, otpParam);
            // The VTT text is returned as a string body with a text/vtt content type that declares
            // UTF-8.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("text/vtt"))
                    .header(HttpHeaders.CONTENT_TYPE, "text/vtt; charset=UTF-8")
                    .body(vtt);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error reading subtitle", "ERR_SUBTITLE"));
        }
    }

    @PutMapping("/{videoId}/subtitles/{trackId}/default")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Set default subtitle", description = "Makes this track the default one.")
    public ResponseEntity<?> setDefault(@PathVariable UUID videoId,
                                        @PathVariable UUID trackId,
                                        @CurrentUser UserPrincipal currentUser) {
        try {
            // On success the updated track DTO is returned, so the client sees the result of the
            // change.
            VideoSubtitleTrackDTO updated = subtitleService.setDefault(videoId, currentUser.getId(), trackId);
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error setting default subtitle", "ERR_SUBTITLE_DEFAULT"));
        }
    }

    @PatchMapping("/{videoId}/subtitles/{trackId}/disabled")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Enable/disable subtitle track", description = "Toggles subtitle track availability without deleting it.")
    public ResponseEntity<?> setDisabled(@PathVariable UUID videoId,
                                         @PathVariable UUID trackId,
                                         @RequestBody SubtitleDisableRequest request,
                                         @CurrentUser UserPrincipal currentUser) {
        try {
            // @RequestBody is required by default, so a missing body is rejected by Spring before
            // this point. This check covers a body such as {} whose isDisabled is absent or null,
            // answering 400 "isDisabled is required" without calling the service.
            if (request == null || request.getIsDisabled() == null) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "isDisabled is required", "ERR_BAD_REQUEST"));
            }
            // The flag is passed as given, so true disables the track and false re-enables it,
            // without deleting it.
            VideoSubtitleTrackDTO updated = subtitleService.setDisabled(videoId, currentUser.getId(), trackId, request.getIsDisabled());
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error changing subtitle enabled state", "ERR_SUBTITLE_DISABLED"));
        }
    }

    @DeleteMapping("/{videoId}/subtitles/{trackId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete subtitle track", description = "Deletes a subtitle track.")
    public ResponseEntity<?> delete(@PathVariable UUID videoId,
                                    @PathVariable UUID trackId,
                                    @CurrentUser UserPrincipal currentUser) {
        try {
            subtitleService.delete(videoId, currentUser.getId(), trackId);
            // Success yields 204 No Content with an empty body.
            return ResponseEntity.noContent().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error deleting subtitle", "ERR_SUBTITLE_DELETE"));
        }
    }

    /**
     * Lombok generates getIsDisabled and setIsDisabled for the Boolean field; using the wrapper
     * rather than a primitive lets a missing JSON value show up as null for the check in
     * setDisabled.
     */
    @Data
    public static class SubtitleDisableRequest {
        private Boolean isDisabled;
    }
}
