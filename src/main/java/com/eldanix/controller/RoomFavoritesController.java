/*
 * Lets an authenticated caller list, toggle and remove starred rooms, with all storage and access
 * checks in RoomFavoritesService. The list asks the service only for favourites the caller can
 * still access, so rooms that lost access drop out without being deleted. Toggle flips the state
 * and reports the new one; delete always succeeds. The controller itself never checks room access:
 * it only translates the service's IllegalArgumentException from toggle into 403.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.RoomFavoritesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-user favorite rooms. A favorite is a personal bookmark — it
 * grants no access; a room the user loses access to simply stops
 * being listed as a favourite.
 *
 * <pre>
 *   GET    /v1/favorites/rooms            → list the caller's favorited room ids
 *   POST   /v1/favorites/rooms/{roomId}   → toggle; returns {favorited: bool}
 *   DELETE /v1/favorites/rooms/{roomId}   → idempotent unfavorite
 * </pre>
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/favorites")
@Tag(name = "Favorites", description = "Per-user starred rooms")
public class RoomFavoritesController {

    /**
     * Holds favourite state and decides which rooms the caller may still reach.
     */
    private final RoomFavoritesService favoritesService;

    public RoomFavoritesController(RoomFavoritesService favoritesService) {
        this.favoritesService = favoritesService;
    }

    @GetMapping("/rooms")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the caller's favourite rooms")
    public ResponseEntity<Object> list(@CurrentUser UserPrincipal currentUser) {
        List<UUID> ids = favoritesService.getAccessibleFavorites(currentUser.getId());
        // Ids are sent as strings, so the body is a JSON array of UUID strings, empty when nothing
        // is starred.
        return ResponseEntity.ok(ids.stream().map(UUID::toString).toList());
    }

    /**
     * Not idempotent: two identical calls star and then unstar the room.
     */
    @PostMapping("/rooms/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Toggle a room favourite for the caller")
    public ResponseEntity<Object> toggle(@PathVariable UUID roomId,
                                         @CurrentUser UserPrincipal currentUser) {
        try {
            // The returned flag is the state after the toggle: true means the room is now starred.
            boolean favorited = favoritesService.toggle(currentUser.getId(), roomId);
            return ResponseEntity.ok(Map.of("favorited", favorited));
        } catch (IllegalArgumentException e) {
            // The service's message is passed straight to the client in the error body.
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_FORBIDDEN"));
        }
    }

    /**
     * Always answers 204, whether or not the room was starred, so clients can repeat it.
     */
    @DeleteMapping("/rooms/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a room favourite for the caller (no-op when not starred)")
    public ResponseEntity<Object> remove(@PathVariable UUID roomId,
                                         @CurrentUser UserPrincipal currentUser) {
        favoritesService.remove(currentUser.getId(), roomId);
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }
}
