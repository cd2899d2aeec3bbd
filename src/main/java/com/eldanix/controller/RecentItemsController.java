/*
 * Lists a user's recently opened folders and files through RecentItemsService. It has two GET
 * endpoints that take the same query parameters. When omitted, type defaults to "all", limit to
 * 40, offset to 0 and order to "asc"; kinds, sortBy, scope and search are passed as null. The
 * workspace endpoint returns only the contents list of the service's response, while the
 * cross-disk endpoint returns the whole response and takes workspaceId as an optional query
 * parameter. Both endpoints log any exception and answer 500 with ERR_RECENT_ITEMS.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FolderContentsResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.RecentItemsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Recently opened folders and files, per workspace or across the whole disk.
 */
@RestController
@AllArgsConstructor
public class RecentItemsController {

    private final RecentItemsService recentItemsService;
    private final LoggingService loggingService;

    /**
     * The workspace id is required here because it comes from the path.
     */
    @Operation(summary = "Recently opened folders and files of a workspace")
    @GetMapping("/v1/workspaces/{workspaceId}/recent")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getWorkspaceRecent(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable("workspaceId") UUID workspaceId,
            @RequestParam(name = "type", required = false, defaultValue = "all") String filterType,
            @RequestParam(name = "kinds", required = false) String kinds,
            @RequestParam(name = "limit", required = false, defaultValue = "40") int limit,
            @RequestParam(name = "offset", required = false, defaultValue = "0") int offset,
            @RequestParam(name = "sortBy", required = false) String sortBy,
            @RequestParam(name = "order", required = false, defaultValue = "asc") String order,
            @RequestParam(name = "scope", required = false) String scope,
            @RequestParam(name = "search", required = false) String search
    ) {
        // Every exception from the service, including bad paging or sort values it rejects, ends
        // in the same 500 response.
        try {
            FolderContentsResponse response = recentItemsService.getRecent(
                    currentUser.getId(), workspaceId, filterType, kinds, limit, offset,
                    sortBy, order, scope, search);
            // Only the contents list is returned, so clients of this path see an array rather than
            // the wrapper object.
            return ResponseEntity.ok(response.getContents());
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error fetching recent items", "ERR_RECENT_ITEMS"));
        }
    }

    /**
     * workspaceId is an optional query parameter here and reaches the service as null when absent.
     */
    @Operation(summary = "Recently opened folders and files across the whole disk")
    @GetMapping("/v1/items/recent")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getRecent(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(name = "workspaceId", required = false) UUID workspaceId,
            @RequestParam(name = "type", required = false, defaultValue = "all") String filterType,
            @RequestParam(name = "kinds", required = false) String kinds,
            @RequestParam(name = "limit", required = false, defaultValue = "40") int limit,
            @RequestParam(name = "offset", required = false, defaultValue = "0") int offset,
            @RequestParam(name = "sortBy", required = false) String sortBy,
            @RequestParam(name = "order", required = false, defaultValue = "asc") String order,
            @RequestParam(name = "scope", required = false) String scope,
            @RequestParam(name = "search", required = false) String search
    ) {
        try {
            FolderContentsResponse response = recentItemsService.getRecent(
                    currentUser.getId(), workspaceId, filterType, kinds, limit, offset,
                    sortBy, order, scope, search);
            // Unlike the workspace endpoint, this one returns the full FolderContentsResponse
            // object.
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error fetching recent items", "ERR_RECENT_ITEMS"));
        }
    }
}
