/*
 * Admin endpoints, active only under the server profile, for inspecting and retrying media
 * artifact tasks. list returns tasks optionally filtered by video or source attachment, together
 * with their count. queue exposes a snapshot of the node processing queue. retry re-submits one
 * task. Service exceptions map to 400, 404 or 409 with media-artifact error codes.
 */
package com.eldanix.controller;

import com.eldanix.appstore.RequireAdmin;
import com.eldanix.dto.video.MediaArtifactTaskAdminDTO;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.MediaArtifactControlService;
import com.eldanix.service.meetinganalysis.NodeProcessingQueueService;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data/auth/admin/api/media-artifacts")
@RequireAdmin
@RequiredArgsConstructor
@Profile("server")
public class AdminMediaArtifactController {

    private final MediaArtifactControlService controlService;
    private final NodeProcessingQueueService queueService;

    /**
     * Both filters are optional; which combinations are allowed is decided by the service, and its
     * IllegalArgumentException becomes 400.
     */
    @GetMapping
    public ResponseEntity<?> list(
            @RequestParam(required = false) UUID videoId,
            @RequestParam(required = false) UUID sourceAttachmentId) {
        try {
            List<MediaArtifactTaskAdminDTO> tasks = controlService.list(videoId, sourceAttachmentId);
            // count repeats tasks.size() so clients need not count; Map.of requires a non-null
            // list from the service.
            return ResponseEntity.ok(Map.of("tasks", tasks, "count", tasks.size()));
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, e.getMessage(), "ERR_MEDIA_ARTIFACT_QUERY");
        }
    }

    @GetMapping("/queue")
    public ResponseEntity<?> queue() {
        // The snapshot is returned unchanged, with no error mapping.
        return ResponseEntity.ok(queueService.snapshot());
    }

    /**
     * taskId is taken as a plain String, so any format check falls to the service; an unknown id
     * yields 404 and a task that cannot be retried in its current state yields 409.
     */
    @PostMapping("/{taskId}/retry")
    public ResponseEntity<?> retry(@PathVariable String taskId) {
        try {
            return ResponseEntity.ok(Map.of("success", true, "task", controlService.retry(taskId)));
        } catch (NoSuchElementException e) {
            return error(HttpStatus.NOT_FOUND, e.getMessage(), "ERR_MEDIA_ARTIFACT_NOT_FOUND");
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, e.getMessage(), "ERR_MEDIA_ARTIFACT_RETRY");
        } catch (IllegalStateException e) {
            return error(HttpStatus.CONFLICT, e.getMessage(), "ERR_MEDIA_ARTIFACT_CONFLICT");
        }
    }

    /**
     * Shared by every handler, so every error body has the same shape: a false success flag, the
     * message and a code.
     */
    private static ResponseEntity<ApiErrorResponse> error(
            HttpStatus status, String message, String code) {
        return ResponseEntity.status(status)
                .body(new ApiErrorResponse(false, message, code));
    }
}
