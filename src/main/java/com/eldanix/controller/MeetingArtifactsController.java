/*
 * Creates and lists artifacts attached to a LiveKit room by delegating to MeetingArtifactsService.
 * Creation reads loosely typed fields from a JSON map and parses the optional linkedItemId as a
 * UUID itself. It then maps the service's exceptions to HTTP codes: UnsupportedOperationException
 * to 501 and IllegalArgumentException to 404 with ROOM_NOT_FOUND.
 */
package com.eldanix.controller;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingArtifactsService;

import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/livekit/rooms/{roomId}/artifacts")
@Profile("!desktop")
public class MeetingArtifactsController {

    /**
     * Owns artifact storage and lookup; this controller only converts the request fields and maps
     * errors.
     */
    private final MeetingArtifactsService service;

    public MeetingArtifactsController(MeetingArtifactsService service) {
        this.service = service;
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> createArtifact(
            @PathVariable UUID roomId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {

        // Values go through toString, so a JSON number or boolean arrives as its text form instead
        // of being rejected.
        String type = asString(body.get("type"));
        String name = asString(body.get("name"));
        String storageUrl = asString(body.get("storageUrl"));
        String linkedItemType = asString(body.get("linkedItemType"));

        UUID linkedItemId = null;
        // Only an absent key or a JSON null skips parsing; an empty or malformed string reaches
        // UUID.fromString and produces the 400 below.
        String linkedIdStr = asString(body.get("linkedItemId"));
        if (linkedIdStr != null) {
            try {
                linkedItemId = UUID.fromString(linkedIdStr);
            } catch (IllegalArgumentException e) {
                return ResponseEntity.badRequest().body(
                        Map.of("error", "BAD_REQUEST", "detail", "linkedItemId must be a UUID")
                );
            }
        }

        // The two catch branches are distinct exception types, so a bad argument is reported as a
        // missing room rather than as an unsupported operation.
        try {
            MeetingArtifactsService.ArtifactDto dto = service.createArtifact(
                    roomId, type, name, storageUrl, linkedItemId, linkedItemType, currentUser.getId()
            );
            return ResponseEntity.ok(dto);
        } catch (UnsupportedOperationException e) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).body(
                    Map.of("error", "NOT_IMPLEMENTED", "detail", e.getMessage())
            );
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    Map.of("error", "ROOM_NOT_FOUND", "detail", e.getMessage())
            );
        }
    }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listArtifacts(@PathVariable UUID roomId) {
        // Takes no user argument, so the list the service returns does not depend on who asks.
        return ResponseEntity.ok(service.listArtifacts(roomId));
    }

    private static String asString(Object o) {
        return o != null ? o.toString() : null;
    }
}
