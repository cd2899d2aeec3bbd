package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.NotificationPreferenceService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-user notification preference management API.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>GET    /v1/notifications/preferences   → get effective preferences (global + workspace overrides)</li>
 *   <li>PATCH  /v1/notifications/preferences   → update preferences for a workspace scope</li>
 *   <li>DELETE /v1/notifications/preferences   → reset all to defaults</li>
 * </ul>
 *
 * <h3>workspaceId semantics</h3>
 * <ul>
 *   <li>{@code null} / absent → global scope</li>
 *   <li>workspace UUID        → workspace-specific overrides</li>
 * </ul>
 *
 * <h3>Rules enforced</h3>
 * <ul>
 *   <li>Attempting to disable MENTIONS_DIRECT (category 1) returns 400</li>
 *   <li>Only the authenticated user's own preferences are accessible</li>
 * </ul>
 *
 * <h3>HTTP Semantics</h3>
 * <ul>
 *   <li>PATCH for partial state updates</li>
 *   <li>DELETE with no body to reset to defaults</li>
 * </ul>
 */
@RestController
@RequestMapping("/v1/notifications/preferences")
@RequiredArgsConstructor
@Tag(name = "Notification Preferences", description = "Per-user, per-workspace notification category preferences")
public class NotificationPreferenceController {

    private final NotificationPreferenceService preferenceService;
    private final LoggingService loggingService;

    /**
     * Get effective notification preferences for the current user.
     *
     * @param workspaceId optional workspace scope; null = global
     * @return map of category → preference state
     */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get effective notification preferences",
               description = "Returns all notification categories with their enabled/disabled state. "
                           + "If workspaceId is provided, workspace-specific overrides take precedence.")
    public ResponseEntity<Object> getPreferences(
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        try {
            var prefs = preferenceService.getEffectivePreferences(currentUser.getId(), workspaceId);
            return ResponseEntity.ok(Map.of("preferences", prefs));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error reading preferences", "ERR03"));
        }
    }

    /**
     * Update notification preferences.
     *
     * <p>Body: {@code {"workspaceId": "uuid-or-null", "categories": {"1": true, "4": false}}}
     *
     * <p>Keys of "categories" map are category IDs.
     * MENTIONS_DIRECT (id=1) cannot be set to false — returns 400.
     *
     * @return updated effective preferences after applying changes
     */
    @PatchMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update notification preferences",
               description = "Updates category preferences. workspaceId=null means global. "
                           + "Attempting to disable MENTIONS_DIRECT (category 1) returns 400.")
    public ResponseEntity<Object> updatePreferences(
            @RequestBody UpdatePreferencesRequest body,
            @CurrentUser UserPrincipal currentUser) {
        try {
            preferenceService.updatePreferences(currentUser.getId(), body.workspaceId(), body.categories());
            var updated = preferenceService.getEffectivePreferences(currentUser.getId(), body.workspaceId());
            return ResponseEntity.ok(Map.of("preferences", updated));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_VALIDATION"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating preferences", "ERR03"));
        }
    }

    /**
     * Reset preferences to defaults by deleting all stored preferences in the given scope.
     *
     * @param workspaceId optional workspace scope; null = reset global preferences
     * @return the effective (default) preferences after reset
     */
    @DeleteMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reset notification preferences to defaults",
               description = "Removes all stored preferences so the system falls through to category defaults.")
    public ResponseEntity<Object> resetPreferences(
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        try {
            preferenceService.resetPreferences(currentUser.getId(), workspaceId);
            var defaults = preferenceService.getEffectivePreferences(currentUser.getId(), workspaceId);
            return ResponseEntity.ok(Map.of("preferences", defaults, "status", "reset"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error resetting preferences", "ERR03"));
        }
    }

    // ── Request DTO ──────────────────────────────────────────────────────────────

    /**
     * Body for PATCH /v1/notifications/preferences.
     *
     * @param workspaceId optional; null = global scope
     * @param categories  map of category ID → enabled/disabled
     */
    public record UpdatePreferencesRequest(
            UUID workspaceId,
            Map<Integer, Boolean> categories
    ) {}
}
