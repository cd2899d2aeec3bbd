/*
 * Sets or clears a user's per-device focus, made of a required workspace id and an item id that is
 * passed through unchecked. The device id comes from the deviceId query parameter, or from the
 * X-Device-Id header when the parameter does not parse. Both endpoints answer 400 without a
 * parsable device id and 204 once the service call returns.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdParsing;
import com.eldanix.dto.sync.SyncFocusRequestDTO;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.SyncFocusService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is registered only when the desktop profile is not active.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/sync")
@Tag(name = "Sync")
@RequiredArgsConstructor
public class SyncFocusController {

    private final SyncFocusService focusService;

    @PostMapping("/focus")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Set focus for deviceId (workspaceId required)")
    public ResponseEntity<?> setFocus(@CurrentUser UserPrincipal currentUser,
                                     @RequestParam(value = "deviceId", required = false) String deviceIdParam,
                                     @org.springframework.web.bind.annotation.RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader,
                                     @RequestBody SyncFocusRequestDTO body) {
        // Resolved before the body is checked, so a request with neither a device id nor a
        // workspace id reports the device id error.
        UUID deviceId = parseDeviceId(deviceIdParam, deviceIdHeader);
        if (deviceId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "deviceId is required", "ERR_DEVICE_ID_REQUIRED"));
        }
        if (body == null || body.getWorkspaceId() == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "workspaceId is required", "ERR_WORKSPACE_ID_REQUIRED"));
        }

        focusService.setFocus(
                currentUser.getId(),
                deviceId,
                body.getWorkspaceId(),
                body.getItemId()
        );
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/focus")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Clear focus for deviceId")
    public ResponseEntity<?> clearFocus(@CurrentUser UserPrincipal currentUser,
                                       @RequestParam(value = "deviceId", required = false) String deviceIdParam,
                                       @org.springframework.web.bind.annotation.RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        UUID deviceId = parseDeviceId(deviceIdParam, deviceIdHeader);
        if (deviceId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "deviceId is required", "ERR_DEVICE_ID_REQUIRED"));
        }
        focusService.clearFocus(currentUser.getId(), deviceId);
        return ResponseEntity.noContent().build();
    }

    /**
     * The query value wins whenever tryParse accepts it. An unparsable query value falls through
     * to the header, and null means neither source parsed.
     */
    private static UUID parseDeviceId(String queryParam, String headerValue) {
        UUID parsed = DeviceIdParsing.tryParse(queryParam);
        if (parsed != null) return parsed;
        return DeviceIdParsing.tryParse(headerValue);
    }
}
