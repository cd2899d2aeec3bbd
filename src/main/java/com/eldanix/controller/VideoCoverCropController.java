/*
 * Reads and saves a crop rectangle for a video's cover image, for a given aspect ratio. Each
 * handler first loads the video and checks the caller's rights on the video's parent: view or edit
 * for reading, edit only for writing. The crop itself is stored through PreviewCropService keyed
 * by the video's cover preview id and the aspect, not by the video id, so replacing the cover
 * means a different crop is looked up. Missing videos and any IllegalArgumentException map to 404,
 * access failures to 403, and other errors to 500.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.CoverCropUpdateDTO;
import com.eldanix.dto.video.PreviewCropDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.VideoAsset;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.PreviewCropService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos/{videoId}/cover/crop")
@RequiredArgsConstructor
public class VideoCoverCropController {

    /**
     * Used only to load the video, which supplies both the parent id for permission checks and the
     * cover preview id.
     */
    private final VideoAssetRepository videoRepo;
    private final AccessManager accessManager;
    private final PreviewCropService cropService;

    @Operation(summary = "Get saved cover crop", description = "Returns saved crop for current cover preview (if any).")
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> get(
            @PathVariable UUID videoId,
            @RequestParam(value = "aspect", required = false, defaultValue = "16:9") String aspect,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            UUID userId = currentUser.getId();
            VideoAsset video = requireView(videoId, userId);
            var coverPreviewId = video.getCoverPreviewId();
            // A video with no cover yet yields 204 rather than an error, the same response as a
            // cover without a saved crop.
            if (coverPreviewId == null) {
                return ResponseEntity.noContent().build();
            }
            Optional<PreviewCropDTO> crop = cropService.get(coverPreviewId, aspect);
            return crop.map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.noContent().build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error reading crop", "ERR_CROP"));
        }
    }

    @Operation(summary = "Save cover crop", description = "Saves crop rectangle for current cover preview.")
    @PutMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> put(
            @PathVariable UUID videoId,
            @RequestBody CoverCropUpdateDTO req,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            UUID userId = currentUser.getId();
            // Permission is checked before the body is looked at, so a caller without EDIT gets
            // 403 even when the request is malformed.
            VideoAsset video = requireEdit(videoId, userId);
            var coverPreviewId = video.getCoverPreviewId();
            // A cover must be set before a crop can be saved, because the crop is stored against
            // the cover preview id.
            if (coverPreviewId == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Cover is not set yet", "ERR_BAD_REQUEST"));
            }
            // A null body is caught here, ahead of the coordinate checks that would otherwise
            // dereference it.
            if (req == null || req.getAspect() == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "aspect is required", "ERR_BAD_REQUEST"));
            }
            // All four values are required. Only presence is checked here, so any range or bounds
            // checks are left to the crop service.
            if (req.getX() == null || req.getY() == null || req.getW() == null || req.getH() == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "x,y,w,h are required", "ERR_BAD_REQUEST"));
            }
            PreviewCropDTO dto = cropService.upsert(coverPreviewId, req.getAspect(), req.getX(), req.getY(), req.getW(), req.getH());
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException, including one thrown by upsert, is reported as 404
            // with its message, not 400.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error saving crop", "ERR_CROP"));
        }
    }

    private VideoAsset requireView(UUID videoId, UUID userId) {
        VideoAsset video = videoRepo.findById(videoId)
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        // Having either right is enough to read. The check runs against the video's parent rather
        // than the video itself, and the user id is passed as its string form.
        boolean can = accessManager.hasPermission(userId.toString(), video.getParentId(), AccessRight.VIEW)
                || accessManager.hasPermission(userId.toString(), video.getParentId(), AccessRight.EDIT);
        if (!can) throw new SecurityException("Access denied");
        return video;
    }

    private VideoAsset requireEdit(UUID videoId, UUID userId) {
        // The lookup runs again on each request, so the rights checked are those current at
        // request time.
        VideoAsset video = videoRepo.findById(videoId)
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        if (!accessManager.hasPermission(userId.toString(), video.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
        return video;
    }
}
