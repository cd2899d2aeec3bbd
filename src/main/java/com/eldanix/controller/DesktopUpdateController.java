/*
 * Exposes two thin endpoints over DesktopUpdateService: a release lookup by channel, platform and
 * architecture, and an event recorder that answers 201. Both turn an IllegalArgumentException from
 * the service into a 400 with the exception's own message and ERR_BAD_REQUEST. Any other exception
 * is logged through LoggingService and answered with a 500 that carries a fixed message and an
 * endpoint-specific code.
 */
package com.eldanix.controller;

import com.eldanix.dto.desktopupdate.DesktopUpdateEventCreateRequest;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.DesktopUpdateService;

import io.swagger.v3.oas.annotations.Operation;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Update manifest and lifecycle event endpoints for native desktop wrappers.
 */
@RestController
@RequestMapping("/v1/desktop/updates")
@RequiredArgsConstructor
public class DesktopUpdateController {

    /**
     * All validation and lookup happens in this service; the controller only turns its results and
     * exceptions into HTTP responses.
     */
    private final DesktopUpdateService desktopUpdateService;
    private final LoggingService loggingService;

    @GetMapping("/latest")
    @Operation(
            summary = "Resolve latest desktop runtime release",
            description = "Returns server-managed release metadata for a desktop runtime lane. "
                    + "This endpoint is public so native wrappers can check updates before login.")
    public ResponseEntity<?> latest(
            @RequestParam String channel,
            @RequestParam String platform,
            @RequestParam String arch,
            @RequestParam(required = false, name = "currentVersion") String currentVersion) {
        try {
            // currentVersion is optional and is passed as null when absent. Channel, platform and
            // arch are required parameters, so Spring rejects a request missing one before this
            // method runs.
            return ResponseEntity.ok(desktopUpdateService.latestRelease(channel, platform, arch, currentVersion));
        } catch (IllegalArgumentException e) {
            // The service's exception message goes to the client unchanged.
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            // The exception is logged only here; the client sees a generic message rather than the
            // exception text.
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(false, "Error loading desktop update manifest", "ERR_DESKTOP_UPDATE_MANIFEST"));
        }
    }

    @PostMapping("/events")
    @Operation(
            summary = "Record desktop update lifecycle event",
            description = "Stores check/download/apply/restart lifecycle events for desktop updates. "
                    + "Works with or without an authenticated user so native wrappers can report pre-login update outcomes.")
    public ResponseEntity<?> recordEvent(
            @CurrentUser UserPrincipal user,
            @RequestBody DesktopUpdateEventCreateRequest request,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
            @RequestHeader(value = "X-Session-Id", required = false) String sessionId) {
        try {
            // A request with no authenticated user arrives with user null, so the service gets a
            // null user id. The device and session headers are optional and may also be null.
            return ResponseEntity.status(201)
                    .body(desktopUpdateService.recordEvent(
                            user == null ? null : user.getId(),
                            deviceId,
                            sessionId,
                            request));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(false, "Error recording desktop update event", "ERR_DESKTOP_UPDATE_EVENT"));
        }
    }
}
