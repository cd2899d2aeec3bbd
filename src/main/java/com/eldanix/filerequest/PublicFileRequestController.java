/*
 * Serves the anonymous side of a link: a GET returns the service's public view for a code, and a
 * POST accepts one multipart file with an optional uploader name and email. The slot for an upload
 * is reserved and released by FileRequestUploadGuard around the filter chain, never here. This
 * controller only checks the admission flag the guard set. Refusals go through the shared
 * FileRequestController.refuse, and any other exception on upload is logged and answered with 500.
 */
package com.eldanix.filerequest;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The anonymous endpoints behind a file-request link. Every refusal is a
 * typed {@code Refusal} answered through {@link FileRequestController#refuse}.
 */
@RestController
@RequestMapping("/v1/public/file-requests")
@RequiredArgsConstructor
public class PublicFileRequestController {

    private final FileRequestService service;
    /**
     * Used only to record unexpected upload failures.
     */
    private final LoggingService loggingService;

    /** What the anonymous visitor may see of a link. */
    @GetMapping("/{code}")
    public ResponseEntity<Object> view(@PathVariable String code) {
        try {
            return ResponseEntity.ok(this.service.publicView(code));
        } catch (FileRequestService.Refusal refusal) {
            return FileRequestController.refuse(refusal);
        }
    }

    /** Receives one file. */
    @PostMapping(value = "/{code}/upload", consumes = "multipart/form-data")
    public ResponseEntity<Object> upload(@PathVariable String code,
                                         @RequestParam(value = "file", required = false) MultipartFile file,
                                         @RequestParam(value = "name", required = false) String name,
                                         @RequestParam(value = "email", required = false) String email,
                                         HttpServletRequest request) {
        // The attribute is absent, not false, when no admission ran; Boolean.TRUE.equals treats
        // that null as refused.
        if (!Boolean.TRUE.equals(request.getAttribute(FileRequestUploadGuard.ADMITTED))) {
            // Only the guard filter sets the flag; without it the upload's
            // limits were not enforced.
            return FileRequestController.refuse(new FileRequestService.Refusal(
                HttpStatus.FORBIDDEN.value(), "ERR_UPLOAD_NOT_ADMITTED"));
        }
        try {
            // The client address is resolved the same way the guard resolved it at admission.
            return ResponseEntity.ok(this.service.upload(code, file, name, email, ClientIpResolver.resolve(request)));
        } catch (FileRequestService.Refusal refusal) {
            return FileRequestController.refuse(refusal);
        } catch (Exception failure) {
            // The 500 body carries only a fixed message and code, never the exception text.
            this.loggingService.logException(failure);
            return ResponseEntity.internalServerError()
                .body(new ApiErrorResponse(false, "Upload failed", "ERR_PROCESSING_REQUEST"));
        }
    }

}
