/*
 * Exposes two read-only diagnostics endpoints for a video: a telemetry context and a combined
 * problem report. Both pass the path id, the caller's id and the optional X-Device-Id and
 * X-Session-Id headers straight to VideoProblemReportService. Access and existence checks happen
 * inside the service and are signalled by exceptions. This controller turns
 * IllegalArgumentException into 404 with the service's message, SecurityException into 403 with a
 * fixed text, and logs anything else before answering 500.
 */
package com.eldanix.controller;

import com.eldanix.dto.telemetry.TelemetryContextDTO;
import com.eldanix.dto.video.VideoProblemReportDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoProblemReportService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class VideoProblemReportController {

    /**
     * Performs all lookups and access decisions; the controller only maps its outcomes to HTTP.
     */
    private final VideoProblemReportService reportService;
    /**
     * Used only in the catch-all branches, so 404 and 403 outcomes are not logged.
     */
    private final LoggingService logging;

    /**
     * Telemetry context:
     * - correlationId is stable within the session
     * - converter availability
     */
    @GetMapping("/{videoId}/telemetry-context")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Telemetry context", description = "Returns correlationId (stable for this session) and converter availability.")
    public ResponseEntity<?> telemetryContext(
            @PathVariable UUID videoId,
            @CurrentUser UserPrincipal user,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
            @RequestHeader(value = "X-Session-Id", required = false) String sessionId
    ) {
        try {
            // Missing headers arrive as null and are forwarded unchanged. A null principal fails
            // on getId() and lands in the generic 500 branch.
            TelemetryContextDTO dto = reportService.getTelemetryContext(videoId, user.getId(), deviceId, sessionId);
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the service is reported as not found, echoing its
            // message to the client.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            // The exception message is not echoed, so the body says only "Forbidden".
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error telemetry context", "ERR_TELEMETRY_CONTEXT"));
        }
    }

    /**
     * All-in-one problem report:
     * - status snapshot
     * - worker heartbeat
     * - task states
     * - last N telemetry events
     */
    @GetMapping("/{videoId}/problem-report")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Video problem report", description = "Returns status snapshot + worker heartbeat + task states + last N telemetry events.")
    public ResponseEntity<?> problemReport(
            @PathVariable UUID videoId,
            @RequestParam(name = "limit", defaultValue = "200") int limit,
            @CurrentUser UserPrincipal user,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
            @RequestHeader(value = "X-Session-Id", required = false) String sessionId
    ) {
        try {
            // limit defaults to 200 and is forwarded without bounds checking; any clamping of
            // zero, negative or large values is left to the service.
            VideoProblemReportDTO report = reportService.buildReport(videoId, user.getId(), deviceId, sessionId, limit);
            return ResponseEntity.ok(report);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            // Unexpected failures are logged here before being reduced to a generic error code.
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error building problem report", "ERR_PROBLEM_REPORT"));
        }
    }
}
