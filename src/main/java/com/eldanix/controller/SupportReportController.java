/*
 * Serves the HTTP endpoints under /v1/support/reports. Through them a signed-in user creates
 * support reports, lists or reads their own, downloads a report's bundle as a zip, and uploads a
 * bundle zip to attach to a report. Each report handler first answers 401 when the principal or
 * its id is missing. It then passes the user id and request data to SupportReportService and turns
 * its exceptions into status codes: 404 for NoSuchElementException, 400 for
 * IllegalArgumentException, 403 for SecurityException on create, and a logged 500 for anything
 * else.
 */
package com.eldanix.controller;

import com.eldanix.dto.support.SupportReportCreateRequest;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.SupportReportService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1/support/reports")
@RequiredArgsConstructor
public class SupportReportController {

    /**
     * Every report-handling method passes the caller's id into this service, so lookups by report
     * id always carry the owner alongside.
     */
    private final SupportReportService supportReportService;
    /**
     * Used only in the catch-all branches, so expected 400, 403 and 404 outcomes leave no log
     * entry.
     */
    private final LoggingService loggingService;

    /**
     * Both headers are optional and reach the service as null when absent. telemetryLimit defaults
     * to 200 and is passed through unchecked, so any range rule lives in the service. Success
     * answers 201 with the service result as the body.
     */
    @PostMapping
    @PreAuthorize("isFullyAuthenticated()")
    @Operation(summary = "Create support report", description = "Creates an in-app support report and stores a scoped bundle with telemetry/problem context.")
    public ResponseEntity<?> create(
            @CurrentUser UserPrincipal user,
            @RequestBody SupportReportCreateRequest request,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
            @RequestHeader(value = "X-Session-Id", required = false) String sessionId,
            @RequestParam(name = "telemetryLimit", defaultValue = "200") int telemetryLimit) {
        // @PreAuthorize already requires a fully authenticated session. This guard covers a
        // principal that resolves to null or has no id, and returns 401 instead of letting a null
        // id reach the service.
        if (user == null || user.getId() == null) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        try {
            return ResponseEntity.status(201).body(supportReportService.create(user.getId(), request, deviceId, sessionId, telemetryLimit));
        } catch (IllegalArgumentException e) {
            // The service's message is echoed to the client unchanged, so validation messages must
            // be fit to show.
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            // Unlike the 400 branch, the exception message is dropped and a fixed "Forbidden" text
            // is sent.
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            // Logged before replying because the 500 body carries only a generic message and no
            // exception detail.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error creating support report", "ERR_SUPPORT_REPORT"));
        }
    }

    /**
     * limit defaults to 20 and is forwarded as given, so zero or negative values are left to the
     * service to handle.
     */
    @GetMapping("/mine")
    @PreAuthorize("isFullyAuthenticated()")
    @Operation(summary = "List my support reports", description = "Returns latest support reports for current user.")
    public ResponseEntity<?> mine(
            @CurrentUser UserPrincipal user,
            @RequestParam(name = "limit", defaultValue = "20") int limit) {
        if (user == null || user.getId() == null) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        try {
            return ResponseEntity.ok(supportReportService.listMine(user.getId(), limit));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error listing support reports", "ERR_SUPPORT_REPORTS_LIST"));
        }
    }

    /**
     * reportId is bound as a UUID, so a malformed id fails conversion before this body runs and
     * never reaches these catch blocks. The literal /mine and /health paths are matched ahead of
     * this pattern.
     */
    @GetMapping("/{reportId}")
    @PreAuthorize("isFullyAuthenticated()")
    @Operation(summary = "Get my support report", description = "Returns one support report by id for current user.")
    public ResponseEntity<?> one(@CurrentUser UserPrincipal user, @PathVariable UUID reportId) {
        if (user == null || user.getId() == null) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        try {
            // A missing report surfaces as NoSuchElementException and becomes 404, with the
            // service's message as the error text.
            return ResponseEntity.ok(supportReportService.getMine(user.getId(), reportId));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error loading support report", "ERR_SUPPORT_REPORT_LOAD"));
        }
    }

    @GetMapping("/{reportId}/bundle")
    @PreAuthorize("isFullyAuthenticated()")
    @Operation(
            summary = "Download my support bundle",
            description = "Downloads the merged support bundle zip. If desktop logs were uploaded, the zip contains both the uploaded desktop bundle and the report JSON payload."
    )
    public ResponseEntity<?> bundle(@CurrentUser UserPrincipal user, @PathVariable UUID reportId) {
        if (user == null || user.getId() == null) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        try {
            // The whole zip is built into memory before any header is set, so a failure here still
            // yields a JSON error rather than a half-sent file.
            byte[] payload = supportReportService.buildBundleZipForMine(user.getId(), reportId);
            // For example, support_bundle_ followed by the UUID and .zip. Because the name comes
            // from a parsed UUID, it holds only hex digits and hyphens and needs no escaping
            // inside the quoted filename.
            String filename = "support_bundle_" + reportId + ".zip";
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/zip"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .body(payload);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error building support bundle", "ERR_SUPPORT_BUNDLE"));
        }
    }

    /**
     * The zip must arrive in a multipart part named "file". A request with a different content
     * type or without that part is rejected before this body runs.
     */
    @PostMapping(path = "/{reportId}/bundle", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isFullyAuthenticated()")
    @Operation(
            summary = "Upload desktop support bundle",
            description = "Accepts a desktop-generated support bundle zip and attaches it to an existing support report for the current user."
    )
    public ResponseEntity<?> uploadBundle(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID reportId,
            @RequestPart("file") MultipartFile file) {
        if (user == null || user.getId() == null) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        try {
            // Answers 200 rather than 201 because the upload attaches to an existing report
            // instead of creating one.
            return ResponseEntity.ok(supportReportService.attachBundleForMine(user.getId(), reportId, file));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error uploading support bundle", "ERR_SUPPORT_BUNDLE_UPLOAD"));
        }
    }

    /**
     * Touches no user data, so it has no principal check, yet the annotation still demands full
     * authentication.
     */
    @GetMapping("/health")
    @PreAuthorize("isFullyAuthenticated()")
    @Operation(summary = "Support loop health", description = "Simple endpoint for gate smoke.")
    public ResponseEntity<?> health() {
        // LinkedHashMap keeps "ok" ahead of "service" in the serialized JSON, giving smoke checks
        // a stable field order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("service", "support-loop-v2");
        return ResponseEntity.ok(out);
    }
}
