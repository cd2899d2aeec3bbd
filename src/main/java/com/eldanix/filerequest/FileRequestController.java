/*
 * Serves the owner's endpoints under /v1/file-requests, each passing the authenticated user's id
 * to FileRequestService and returning its result. Every handler has the same shape: call the
 * service, wrap the result in a response, and turn a thrown Refusal into an error response through
 * refuse. The class-level PreAuthorize applies to all four routes, so the user parameter comes
 * from an authenticated principal. refuse is static so PublicFileRequestController can reuse it,
 * and FileRequestUploadGuard writes the same body shape by hand for refusals that happen before
 * any controller runs.
 */
package com.eldanix.filerequest;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Owner-side management of a folder's file-request links.
 */
@RestController
@RequestMapping("/v1/file-requests")
@RequiredArgsConstructor
@PreAuthorize("isAuthenticated()")
public class FileRequestController {

    /**
     * The only collaborator, injected through the Lombok constructor generated for final fields.
     */
    private final FileRequestService service;

    /** Create a file-request link on a folder. */
    @PostMapping
    @Operation(summary = "Create a file request link for a disk folder")
    public ResponseEntity<Object> create(@RequestBody(required = false) FileRequestService.CreateRequest body,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            // The body is optional, so the service receives null when the request has no body;
            // success answers 201 with whatever the service returns.
            return ResponseEntity.status(HttpStatus.CREATED).body(this.service.create(user.getId(), body));
        } catch (FileRequestService.Refusal refusal) {
            // A Refusal carries its own HTTP status, so this one catch serves every refusal status
            // the service chooses.
            return refuse(refusal);
        }
    }

    /** Active links of a folder. */
    @GetMapping
    @Operation(summary = "List active file request links of a folder")
    public ResponseEntity<Object> list(@RequestParam("folderId") UUID folderId,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            // folderId is a required query parameter, so Spring answers a request without it
            // before this handler runs.
            return ResponseEntity.ok(this.service.list(user.getId(), folderId));
        } catch (FileRequestService.Refusal refusal) {
            return refuse(refusal);
        }
    }

    /** Revoke a link. */
    @DeleteMapping("/{id}")
    @Operation(summary = "Revoke a file request link")
    public ResponseEntity<Object> revoke(@PathVariable UUID id,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            this.service.revoke(user.getId(), id);
            // Success is a fixed {"ok": true} map with 200 rather than an empty 204.
            return ResponseEntity.ok(Map.of("ok", true));
        } catch (FileRequestService.Refusal refusal) {
            return refuse(refusal);
        }
    }

    /**
     * Who uploaded a given attachment through a file request.
     *
     * <p>204 when the attachment has no file-request upload behind it.
     */
    @GetMapping("/uploads/{attachmentId}")
    @Operation(summary = "Who uploaded this file through a file request link")
    public ResponseEntity<Object> uploader(@PathVariable UUID attachmentId,
                                           @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            // The explicit type witnesses make both branches ResponseEntity<Object>, so a present
            // uploader (200 with body) and an empty Optional (no body) share one return type.
            return this.service.uploaderOf(user.getId(), attachmentId)
                .<ResponseEntity<Object>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().<Object>build());
        } catch (FileRequestService.Refusal refusal) {
            return refuse(refusal);
        }
    }

    // Shared with the public controller.
    static ResponseEntity<Object> refuse(final FileRequestService.Refusal refusal) {
        // The refusal code fills both the message and the code slot, as in the guard's
        // hand-written body; details pass through whole here, while the guard forwards only a
        // numeric limit.
        return ResponseEntity.status(refusal.status())
            .body(new ApiErrorResponse(false, refusal.code(), refusal.code(), null, null, refusal.details()));
    }

}
