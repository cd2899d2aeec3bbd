/*
 * Serves authenticated REST endpoints under /v1/favorites that add, remove and list a user's
 * favorite workspace items, with FavoriteService doing the storage work. The add and remove
 * handlers first turn the optional deviceId query parameter into a UUID through DeviceIdResolver,
 * then call the service. Listing first asks an optional remote-first reader, when that bean
 * exists, and falls back to the local service only when the reader yields no response. Each
 * handler maps NoAccessException to 403 with the service's message, and maps any other exception
 * to 500 with code ERR03, logging both cases.
 */
package com.eldanix.controller;

import com.eldanix.desktop.sync.DesktopRemoteFirstFavoritesReadService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.NoAccessException;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.request.AddFavoriteRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FavoriteItemResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FavoriteService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/favorites")
public class FavoriteController {

    private final FavoriteService favoriteService;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Held as a provider rather than a direct dependency, so the controller still starts when no
     * such bean is defined; the bean is looked up on each listing request.
     */
    private final ObjectProvider<DesktopRemoteFirstFavoritesReadService> desktopFavoritesReadProvider;

    public FavoriteController(FavoriteService favoriteService,
                              LoggingService loggingService,
                              DeviceIdResolver deviceIdResolver,
                              ObjectProvider<DesktopRemoteFirstFavoritesReadService> desktopFavoritesReadProvider) {
        this.favoriteService = favoriteService;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.desktopFavoritesReadProvider = desktopFavoritesReadProvider;
    }

    /**
     * Shared by the add and remove handlers, which pass the raw optional query value straight
     * through, so the resolver alone decides what a missing deviceId becomes.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    // --------------------------------------------------------------------------------
    // 1) Add an item to Favorites
    // POST /v1/favorites
    // --------------------------------------------------------------------------------
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Add an item to favorites")
    public ResponseEntity<Object> addFavorite(@RequestBody @Valid AddFavoriteRequest request,
                                              @CurrentUser UserPrincipal currentUser,
                                              @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            UUID userId = currentUser.getId();
            // The workspace id arrives as text and is parsed here. A malformed value throws
            // IllegalArgumentException, which only the generic catch handles, so the caller gets
            // 500 ERR03 rather than a 403.
            UUID workspaceId = UUID.fromString(request.getWorkspaceId());
            UUID workspaceItemId = request.getWorkspaceItemId();
            UUID devId = resolveDeviceId(deviceId);

            // This service call takes the device id as a string, while removeFavorite passes the
            // UUID itself. The new favorite's id is returned as a one-entry JSON object, for
            // example {"id": "..."}.
            UUID favoriteId = favoriteService.addFavorite(userId, workspaceId, workspaceItemId, devId.toString());
            return ResponseEntity.ok(Map.of("id", favoriteId.toString()));

        } catch (NoAccessException nae) {
            // This clause sits ahead of the catch-all, so an access refusal from the service
            // becomes 403 and does not fall into the 500 branch.
            loggingService.logInfo("No access to add favorite: userId=" + currentUser.getId() 
                + ", itemId=" + request.getWorkspaceItemId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, nae.getMessage(), "No access"));
        } catch (Exception e) {
            // Any other failure, including a bad workspace id or a resolver error, is logged in
            // full, but the client sees only the fixed message and ERR03.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error adding favorite", "ERR03"));
        }
    }

    // --------------------------------------------------------------------------------
    // 2) Remove an item from Favorites
    // DELETE /v1/favorites/{favoriteId}
    // --------------------------------------------------------------------------------
    @DeleteMapping("/{favoriteId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove an item from favorites")
    public ResponseEntity<Object> removeFavorite(@PathVariable UUID favoriteId,
                                                 @CurrentUser UserPrincipal currentUser,
                                                 @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // The caller's id goes to the service with the favorite id, and the service signals a
            // refusal with NoAccessException, which this method turns into 403.
            UUID devId = resolveDeviceId(deviceId);
            favoriteService.removeFavorite(currentUser.getId(), favoriteId, devId);
            // A successful removal answers 200 with an empty body.
            return ResponseEntity.ok().build();

        } catch (NoAccessException nae) {
            loggingService.logInfo("No access to delete favorite: userId=" + currentUser.getId() 
                + ", favoriteId=" + favoriteId);
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, nae.getMessage(), "No access"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error removing favorite", "ERR03"));
        }
    }

    // --------------------------------------------------------------------------------
    // 3) Get all Favorite items for a workspace, supporting optional parentType
    // GET /v1/favorites/workspace/{ws_id}
    // --------------------------------------------------------------------------------
    @GetMapping("/workspace/{ws_id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get all favorite items of a workspace in a hierarchical format")
    public ResponseEntity<Object> getFavorites(@PathVariable("ws_id") UUID workspaceId,
                                               @RequestParam(name = "parentType", required = false) String parentType,
                                               @RequestParam(name = "sortBy", required = false) String sortBy,
                                               @RequestParam(name = "order", required = false, defaultValue = "asc") String order,
                                               @RequestParam(name = "search", required = false) String search,
                                               @RequestParam(name = "kinds", required = false) String kinds,
                                               @CurrentUser UserPrincipal currentUser) {
        try {
            // getIfAvailable returns null when no reader bean is defined, and the code then goes
            // straight to the local query.
            DesktopRemoteFirstFavoritesReadService desktopFavoritesRead = desktopFavoritesReadProvider.getIfAvailable();
            if (desktopFavoritesRead != null) {
                // The remote reader receives only the workspace and parentType. The caller's id,
                // sortBy, order, search and kinds are not passed, so these affect only the local
                // path.
                Optional<ResponseEntity<Object>> remoteResponse =
                        desktopFavoritesRead.getFavorites(workspaceId, parentType);
                // A present Optional is returned as is, status included. An empty one means the
                // local query below answers the request.
                if (remoteResponse.isPresent()) {
                    return remoteResponse.get();
                }
            }

            // order defaults to "asc" when it is absent. The other filters may be null, and the
            // service interprets them.
            List<FavoriteItemResponse> favorites =
                    favoriteService.getFavoritesForWorkspace(
                            currentUser.getId(), workspaceId, parentType,
                            sortBy, order, search, kinds);
            return ResponseEntity.ok(favorites);

        } catch (NoAccessException nae) {
            // A NoAccessException from either the remote reader or the local service ends here as
            // 403.
            loggingService.logInfo("No access to get favorites for workspace: " + workspaceId 
                + " userId=" + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, nae.getMessage(), "No access"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error fetching favorites", "ERR03"));
        }
    }
}
