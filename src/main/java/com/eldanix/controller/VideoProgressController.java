/*
 * Stores and returns one user's watch position for a video. Both handlers call requireView first.
 * It loads the VideoAsset and requires VIEW or EDIT on the asset's parent, throwing
 * IllegalArgumentException or SecurityException. The catch blocks map these to 404 and 403.
 * Progress is read and written through VideoViewProgressService, keyed by the loaded asset's id
 * and the caller's id. Other exceptions become 500 and are not logged.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.VideoProgressDTO;
import com.eldanix.dto.video.VideoProgressUpdateDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.VideoAsset;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.VideoViewProgressService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos/{videoId}/progress")
@RequiredArgsConstructor
public class VideoProgressController {

    /**
     * Read only by requireView, to confirm the video exists and to find its parent.
     */
    private final VideoAssetRepository videoRepo;
    /**
     * Decides access against the video's parent, not the video itself.
     */
    private final AccessManager accessManager;
    private final VideoViewProgressService progressService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get viewer progress", description = "Returns last saved watch position for current user.")
    public ResponseEntity<?> get(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser) {
        try {
            // A null principal throws here and ends in the generic 500 branch, not 401.
            UUID userId = currentUser.getId();
            VideoAsset v = requireView(videoId, userId);

            Optional<VideoProgressDTO> dto = progressService.getProgress(v.getId(), userId);
            // A user who has never saved a position gets 204 with no body, not an empty DTO.
            return dto.<ResponseEntity<?>>map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.noContent().build());
        } catch (IllegalArgumentException e) {
            // Besides a missing video, any IllegalArgumentException raised inside the service also
            // becomes a 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error reading progress", "ERR_PROGRESS"));
        }
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update viewer progress", description = "Stores watch position for current user.")
    public ResponseEntity<?> post(
            @PathVariable UUID videoId,
            @RequestBody VideoProgressUpdateDTO req,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            UUID userId = currentUser.getId();
            // Access is checked before the body is validated, so an unknown video gives 404 and a
            // forbidden one 403 even when positionSec is missing.
            VideoAsset v = requireView(videoId, userId);

            // Only positionSec is required; durationSec may be null and is passed on as is.
            if (req == null || req.getPositionSec() == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "positionSec is required", "ERR_BAD_REQUEST"));
            }

            // An upsert: the first save creates the record for this user and video, later saves
            // overwrite it, and the stored result is returned.
            VideoProgressDTO dto = progressService.upsertProgress(
                    v.getId(),
                    userId,
                    req.getPositionSec(),
                    req.getDurationSec()
            );
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error saving progress", "ERR_PROGRESS"));
        }
    }

    /**
     * The two exception types it throws are the contract the handlers' catch blocks rely on for
     * 404 and 403.
     */
    private VideoAsset requireView(UUID videoId, UUID userId) {
        VideoAsset v = videoRepo.findById(videoId)
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));

        // EDIT is accepted as a separate right, so a user holding only EDIT on the parent can
        // still track progress. Both checks use the parent id.
        boolean can = accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.VIEW)
                || accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT);

        if (!can) throw new SecurityException("Access denied");
        return v;
    }
}
