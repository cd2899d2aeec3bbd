/*
 * Exposes the caller's pinned direct-message rooms over REST under /v1/dm/pins, with list, pin,
 * unpin and reorder handlers. Each handler takes the user id from the authenticated principal and
 * passes it, with any room ids, to DmPinsService, which holds the pin state and ordering. The
 * controller only turns results into HTTP responses. Every change answers 204 with no body, and
 * only pin maps a service rejection to 403. The bean is not created under the desktop profile.
 */
package com.eldanix.controller;

import com.eldanix.payload.request.DmPinsOrderRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.DmPinsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-user pinned DMs. {@code order} rewrites the caller's pinned
 * ordering.
 */
@RestController
@RequestMapping("/v1/dm/pins")
@Tag(name = "DM Pins", description = "Per-user pinned direct messages")
@Profile("!desktop")
public class DmPinsController {

    /**
     * Sole collaborator: pin storage, access checks and ordering all sit behind it, so the
     * handlers keep no state of their own.
     */
    private final DmPinsService pinsService;

    public DmPinsController(DmPinsService pinsService) {
        this.pinsService = pinsService;
    }

    // ── GET /v1/dm/pins — ordered pinned room ids ───
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the caller's pinned DM room ids in order")
    public ResponseEntity<Object> list(@CurrentUser UserPrincipal currentUser) {
        // The list is passed on in the order the service returns it, so the client sees the
        // service's ordering unchanged.
        List<UUID> ids = pinsService.getAccessiblePins(currentUser.getId());
        // Each UUID is turned into its string form, so the body is a plain JSON array of strings.
        return ResponseEntity.ok(ids.stream().map(UUID::toString).toList());
    }

    // ── POST /v1/dm/pins/{roomId} — pin to top ──────
    @PostMapping("/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Pin a DM to the top of the caller's pinned tier")
    public ResponseEntity<Object> pin(
            @PathVariable UUID roomId,
            @CurrentUser UserPrincipal currentUser) {
        try {
            // The caller id always comes from the principal and never from the request, so a user
            // can only pin into their own list.
            pinsService.pin(currentUser.getId(), roomId);
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        } catch (IllegalArgumentException e) {
            // The service signals a refused room with IllegalArgumentException, and its message
            // becomes the error text with code ERR_FORBIDDEN. Any other exception is not caught
            // here and leaves the handler.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_FORBIDDEN"));
        }
    }

    // ── DELETE /v1/dm/pins/{roomId} — unpin ─────────
    @DeleteMapping("/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unpin a DM for the caller (no-op when not pinned)")
    public ResponseEntity<Object> unpin(
            @PathVariable UUID roomId,
            @CurrentUser UserPrincipal currentUser) {
        // Unlike pin, nothing from the service is mapped to an error body here, so the answer is
        // 204 whenever the call returns.
        pinsService.unpin(currentUser.getId(), roomId);
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    // ── PUT /v1/dm/pins/order — rewrite pinned order ─
    @PutMapping("/order")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Rewrite the caller's pinned DM order")
    public ResponseEntity<Object> reorder(
            @RequestBody DmPinsOrderRequest body,
            @CurrentUser UserPrincipal currentUser) {
        // A missing body is sent as an empty list rather than null. A body whose roomIds is null
        // is still passed through as it is.
        pinsService.reorder(currentUser.getId(), body == null ? List.of() : body.roomIds());
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }
}
