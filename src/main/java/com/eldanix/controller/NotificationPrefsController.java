/*
 * REST endpoints let an authenticated user list, change and reset their own per-room chat
 * notification settings, always keyed by the caller's id from the security principal. The patch
 * handler turns a loosely typed JSON map into an optional level and an optional mute duration
 * before calling the prefs service. List and update responses share one shape because every
 * returned row goes through the same map builder. The controller is inactive under the desktop
 * profile and answers the same routes under two base paths.
 */
package com.eldanix.controller;

import com.eldanix.model.RoomNotificationPref;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.NotificationPrefsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Profile("!desktop")
@RestController
@RequestMapping({"/v1/notifications", "/v1/livekit"})
@Tag(name = "Notifications", description = "Per-user chat notification preferences")
public class NotificationPrefsController {

    private final NotificationPrefsService prefsService;

    public NotificationPrefsController(NotificationPrefsService prefsService) {
        this.prefsService = prefsService;
    }

    @GetMapping("/room-prefs")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the caller's notification prefs (optionally scoped to a workspace)")
    public ResponseEntity<Object> list(
            @RequestParam(value = "workspaceId", required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        // A missing workspaceId reaches the service as null, so the caller gets no workspace
        // scoping value in that case.
        List<RoomNotificationPref> rows =
                prefsService.getAllForUser(currentUser.getId(), workspaceId);
        return ResponseEntity.ok(rows.stream().map(this::toDto).toList());
    }

    @PatchMapping("/room-prefs/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update notification level / mute schedule for a room")
    public ResponseEntity<Object> upsert(
            @PathVariable UUID roomId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        // Level stays null when the key is missing, is not a string or is blank, so a non-string
        // value such as a number is ignored rather than rejected.
        RoomNotificationPref.NotificationLevel level = null;
        Object rawLevel = body.get("level");
        if (rawLevel instanceof String s && !s.isBlank()) {
            try {
                // Matching ignores case and surrounding spaces, so " mentions " becomes MENTIONS,
                // and Locale.ROOT keeps upper-casing the same whatever the server locale is.
                level = RoomNotificationPref.NotificationLevel.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "level must be ALL | MENTIONS | NONE", "ERR_BAD_REQUEST"));
            }
        }
        Integer muteForMinutes = null;
        Object rawMute = body.get("muteForMinutes");
        // Numeric JSON values are narrowed with intValue, so 30.9 becomes 30, while string values
        // are parsed strictly, so "30.9" gets a 400.
        if (rawMute instanceof Number n) {
            muteForMinutes = n.intValue();
        } else if (rawMute instanceof String s && !s.isBlank()) {
            try {
                muteForMinutes = Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "muteForMinutes must be integer", "ERR_BAD_REQUEST"));
            }
        }
        // At least one field must survive parsing, so a body with neither key, or with both of
        // unusable types, is refused before any write.
        if (level == null && muteForMinutes == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "level or muteForMinutes required", "ERR_BAD_REQUEST"));
        }
        // Either argument may be null here, meaning that field was not supplied in the body.
        RoomNotificationPref saved = prefsService.upsert(currentUser.getId(), roomId, level, muteForMinutes);
        return ResponseEntity.ok(toDto(saved));
    }

    @DeleteMapping("/room-prefs/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reset notification prefs for a room (back to default ALL)")
    public ResponseEntity<Object> reset(
            @PathVariable UUID roomId,
            @CurrentUser UserPrincipal currentUser) {
        prefsService.reset(currentUser.getId(), roomId);
        // Responds 204 with an empty body once the service call returns.
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    // The LinkedHashMap keeps the JSON keys in insertion order, and roomId is rendered as a string
    // while the other values are left to the JSON serializer.
    private Map<String, Object> toDto(RoomNotificationPref p) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", p.getRoomId().toString());
        dto.put("level", p.getLevel());
        dto.put("mutedUntil", p.getMutedUntil());
        dto.put("updatedAt", p.getUpdatedAt());
        return dto;
    }
}
