/*
 * Exposes the chapter endpoints of a video under /v1/videos/{videoId}/chapters: list, effective,
 * suggest, replace, and a visibility flag. Each handler passes the path id and the caller's id to
 * VideoChaptersService, and the read handlers also pass the optional X-OpenAI-Key header
 * unchanged. Exceptions from the service become JSON ApiErrorResponse bodies:
 * IllegalArgumentException gives 400 with its message, SecurityException gives 403 with a fixed
 * "Forbidden", and anything else gives 500 with an error code specific to the endpoint.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.VideoChaptersPutRequestDTO;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoChaptersService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class VideoChaptersController {

    /**
     * The only collaborator; every handler delegates all loading, permission checks and storage to
     * it.
     */
    private final VideoChaptersService chaptersService;

    @Operation(summary = "List chapters", description = "Returns stored chapter markers for the video (auto-generated on demand if enabled).")
    @GetMapping("/{videoId}/chapters")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> list(
            @PathVariable UUID videoId,
            @RequestHeader(value = "X-OpenAI-Key", required = false) String openAiApiKeyOverride,
            @CurrentUser UserPrincipal currentUser) {
        try {
            return ResponseEntity.ok(chaptersService.list(videoId, currentUser.getId(), openAiApiKeyOverride));
        } catch (IllegalArgumentException e) {
            // The service's exception message goes back to the client verbatim, so the wording of
            // those messages is part of the API.
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            // The exception text is replaced by a fixed "Forbidden", so access-check details never
            // reach the response.
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            // The catch-all is last because Java requires subclasses to be caught before
            // Exception. The failure is turned into a 500 response without being rethrown.
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error listing chapters", "ERR_CHAPTERS"));
        }
    }

    @Operation(summary = "Effective chapters", description = "Returns stored chapters if present, otherwise auto-generated suggestions (and persists them automatically if enabled and user can EDIT).")
    @GetMapping("/{videoId}/chapters/effective")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> effective(
            @PathVariable UUID videoId,
            @RequestHeader(value = "X-OpenAI-Key", required = false) String openAiApiKeyOverride,
            @CurrentUser UserPrincipal currentUser) {
        try {
            // Unlike list, this endpoint takes no separate save request. Any persisting is done
            // inside the service call, so a plain GET may change stored data.
            return ResponseEntity.ok(chaptersService.effective(videoId, currentUser.getId(), openAiApiKeyOverride));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error reading effective chapters", "ERR_CHAPTERS_EFFECTIVE"));
        }
    }

    @Operation(summary = "Suggest chapters", description = "Returns auto-generated chapters suggestions (never persisted).")
    @GetMapping("/{videoId}/chapters/suggest")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> suggest(
            @PathVariable UUID videoId,
            @RequestHeader(value = "X-OpenAI-Key", required = false) String openAiApiKeyOverride,
            @CurrentUser UserPrincipal currentUser) {
        try {
            return ResponseEntity.ok(chaptersService.suggest(videoId, currentUser.getId(), openAiApiKeyOverride));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error suggesting chapters", "ERR_CHAPTERS_SUGGEST"));
        }
    }

    @Operation(summary = "Replace chapters", description = "Replaces stored chapter list for the video.")
    @PutMapping(value = "/{videoId}/chapters", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> replace(
            @PathVariable UUID videoId,
            @RequestBody VideoChaptersPutRequestDTO req,
            @CurrentUser UserPrincipal currentUser) {
        try {
            // The request body is passed through unvalidated. Checks on chapter times or titles
            // must therefore live in the service, and their IllegalArgumentException becomes a 400
            // here.
            return ResponseEntity.ok(chaptersService.replace(videoId, currentUser.getId(), req));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error saving chapters", "ERR_CHAPTERS_SAVE"));
        }
    }

    @Operation(summary = "Toggle chapter visibility", description = "Stores a per-video flag that tells clients to hide or show chapters.")
    @PatchMapping(value = "/{videoId}/chapters/disabled", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setChaptersDisabled(
            @PathVariable UUID videoId,
            @RequestBody ChaptersDisabledRequest req,
            @CurrentUser UserPrincipal currentUser) {
        try {
            // Only an explicit JSON true disables chapters. A null body, a missing field,
            // "disabled": null and false all yield false, which shows the chapters.
            boolean disabled = req != null && Boolean.TRUE.equals(req.getDisabled());
            // The response echoes the value returned by the service, not the value from the
            // request.
            return ResponseEntity.ok(new ChaptersDisabledResponse(chaptersService.setChaptersDisabled(videoId, currentUser.getId(), disabled)));
        } catch (IllegalArgumentException e) {
            // Only this endpoint splits IllegalArgumentException by message. Text starting with
            // "Video not found:" maps to 404 and any other text to 400, so rewording that service
            // message silently turns the 404 into a 400.
            if (e.getMessage() != null && e.getMessage().startsWith("Video not found:")) {
                return ResponseEntity.status(404)
                        .body(new ApiErrorResponse(false, e.getMessage(), "ERR_VIDEO_NOT_FOUND"));
            }
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(403)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(false, "Error updating chapter visibility", "ERR_CHAPTERS_VISIBILITY"));
        }
    }

    /**
     * Lombok generates the getter read by setChaptersDisabled and the no-argument constructor
     * needed for JSON binding.
     */
    @Data
    @NoArgsConstructor
    public static class ChaptersDisabledRequest {
        /**
         * A wrapper Boolean, so an absent field binds to null instead of failing; the handler then
         * treats null as false.
         */
        private Boolean disabled;
    }

    /**
     * Serialized as a single-field JSON object, for example {"disabled": true}.
     */
    public record ChaptersDisabledResponse(boolean disabled) {}
}
