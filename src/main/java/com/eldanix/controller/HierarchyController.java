/*
 * Serves two endpoints under /v1/hierarchy. One exports the workspace item trees a user can
 * access, each paired with that user's record and packed by JsonArchiver into a downloadable
 * archive. The other takes such an archive and writes its users and trees back through the
 * repository and the service. Both endpoints first call checkRateLimitAndPermissions, which
 * returns either a ready error response or null to go on. Any exception after that check is logged
 * and becomes a 500 with code ERR500.
 */
package com.eldanix.controller;

import com.eldanix.config.RateLimiter;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.HierarchyResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.JsonArchiver;
import com.eldanix.service.WorkspaceItemService;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/hierarchy")
public class HierarchyController {

    private final WorkspaceItemService workspaceItemService;
    private final UserRepository userRepository;
    private final RateLimiter rateLimiter;
    private final LoggingService loggingService;

    public HierarchyController(WorkspaceItemService workspaceItemService, UserRepository userRepository, RateLimiter rateLimiter, LoggingService loggingService) {
        this.workspaceItemService = workspaceItemService;
        this.userRepository = userRepository;
        this.rateLimiter = rateLimiter;
        this.loggingService = loggingService;
    }

    /**
     * Each accessible root item is expanded into its accessible subtree and paired with the same
     * User, so the archive holds one HierarchyResponse per root.
     */
    @GetMapping("/build")
    public ResponseEntity<Object> buildHierarchy(
            @RequestParam String userId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {

        // The requested userId is passed as requestedUserId, so callers get through when exporting
        // their own data or when they hold ROLE_ADMIN.
        ResponseEntity<Object> rateLimitError = checkRateLimitAndPermissions(userId, currentUser);
        if (rateLimitError != null) {
            return rateLimitError;
        }

        try {
            // A malformed userId throws IllegalArgumentException here and ends in the generic 500
            // below, not a 400.
            UUID userUuid = UUID.fromString(userId);
            // The user is loaded once, before the stream, and reused for every root's response; a
            // missing user aborts the whole export.
            User user = userRepository.findById(userUuid).orElseThrow(() -> new RuntimeException("User not found"));
            List<WorkspaceItem> rootItems = workspaceItemService.getAccessibleRootItems(userUuid.toString());

            List<HierarchyResponse> hierarchies = rootItems.stream()
                    .map(rootItem -> {
                        // Makes one service call per root, so the cost grows with the number of
                        // accessible roots.
                        WorkspaceItem hierarchy = workspaceItemService.buildAccessibleHierarchy(rootItem.getId(), userUuid.toString());
                        return new HierarchyResponse(user, hierarchy);
                    })
                    .toList();

            // The body is raw bytes, and the Content-Disposition header tells clients to save it
            // as hierarchy.json.zip.
            byte[] archivedData = JsonArchiver.compress(hierarchies);
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=hierarchy.json.zip")
                    .body(archivedData);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to build hierarchy", "ERR500"));
        }
    }

    @PostMapping("/restore")
    public ResponseEntity<Object> restoreHierarchy(
            @RequestBody byte[] archivedData,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {

        // The archive may carry any user's records, so only an admin may restore it.
        ResponseEntity<Object> rateLimitError = checkRateLimitAndPermissions(null, currentUser);
        if (rateLimitError != null) {
            return rateLimitError;
        }

        try {
            List<HierarchyResponse> responses = JsonArchiver.decompress(archivedData, List.class);
            // Entries are written one at a time in archive order, the user before its hierarchy;
            // an exception stops the loop and returns 500.
            for (HierarchyResponse response : responses) {
                User user = response.getUser();
                WorkspaceItem hierarchy = response.getHierarchy();

                userRepository.save(user);
                workspaceItemService.saveHierarchy(hierarchy);
            }
            return ResponseEntity.ok("Hierarchy restored successfully");
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to restore hierarchy", "ERR500"));
        }
    }

    /**
     * Returns null when the request may proceed; otherwise returns the response to send. A
     * rate-limited caller gets 429 before any permission test. isSelf compares the caller's id
     * string with requestedUserId, so a null requestedUserId never matches and leaves ROLE_ADMIN
     * as the only way through.
     */
    private ResponseEntity<Object> checkRateLimitAndPermissions(String requestedUserId, UserPrincipal currentUser) {
        if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
            return ResponseEntity.status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        }

        boolean isSelf = currentUser.getId().toString().equals(requestedUserId);
        boolean isAdmin = currentUser.getAuthorities().stream()
                .anyMatch(authority -> authority.getAuthority().equals("ROLE_ADMIN"));

        if (!isSelf && !isAdmin) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR403"));
        }

        return null;
    }
}
