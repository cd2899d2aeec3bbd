/*
 * Serves a workspace's recording retention period over HTTP. Each handler first asks
 * RecordingRetentionService whether the caller holds an admin role in that workspace and returns
 * 403 if not. PUT then hands the requested days to the service. An out-of-range value surfaces
 * there as IllegalArgumentException and becomes a 400. Both handlers answer with the same body,
 * built by reading the stored period after any change.
 */
package com.eldanix.recordingretention;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * The recording retention setting of a workspace.
 *
 * - GET  — how many days recordings are kept ({@code null} = indefinitely)
 * - PUT  — set the workspace period (see {@link RecordingRetentionService})
 *
 * Only workspace admins may use these endpoints; everyone else gets 403.
 */
@RestController
@RequestMapping("/v1/workspaces/{workspaceId}/recording-retention")
@RequiredArgsConstructor
@PreAuthorize("isAuthenticated()")
public class RecordingRetentionController {

    private final RecordingRetentionService service;

    @GetMapping
    @Operation(summary = "How long meeting recordings are kept in a workspace")
    public ResponseEntity<Object> get(@PathVariable UUID workspaceId,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        if (!service.isAdmin(me.getId(), workspaceId)) return forbidden();
        return ResponseEntity.ok(body(workspaceId));
    }

    @PutMapping
    @Operation(summary = "Set how long meeting recordings are kept in a workspace")
    public ResponseEntity<Object> put(@PathVariable UUID workspaceId,
                                      @RequestBody(required = false) RetentionRequest request,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        // The role check runs before the request body is looked at, so a non-admin gets 403 even
        // when the days value is invalid.
        if (!service.isAdmin(me.getId(), workspaceId)) return forbidden();
        try {
            // A missing body and {"days": null} both pass null, which deletes any stored row;
            // days=5 is below MIN_DAYS (7), so set throws before saving.
            service.set(workspaceId, request == null ? null : request.days(), me.getId());
        } catch (IllegalArgumentException e) {
            // The service's message, such as "days must be between 7 and 3650", is passed to the
            // client unchanged.
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_RETENTION_DAYS_INVALID"));
        }
        // The period is read back from the repository, so the response shows what was stored, or
        // null after a reset.
        return ResponseEntity.ok(body(workspaceId));
    }

    private Map<String, Object> body(UUID workspaceId) {
        Map<String, Object> dto = new LinkedHashMap<>();
        // null = kept indefinitely, the default.
        dto.put("days", service.daysOf(workspaceId).orElse(null));
        // These are the same bounds set enforces, so a client can check its input against them.
        dto.put("min", RecordingRetentionService.MIN_DAYS);
        dto.put("max", RecordingRetentionService.MAX_DAYS);
        return dto;
    }

    private static ResponseEntity<Object> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Workspace admins only", "ERR_FORBIDDEN"));
    }

    /** days = null resets the period, so recordings are kept indefinitely. */
    public record RetentionRequest(Integer days) {}
}
