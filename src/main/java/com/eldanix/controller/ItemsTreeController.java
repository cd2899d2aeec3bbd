package com.eldanix.controller;

import com.eldanix.desktop.sync.DesktopRemoteFirstItemTreeReadService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.ItemTreeEnvelopeResponse;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.ItemsTreeService;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for Items Tree API v1.
 * 
 * This controller provides endpoints for hierarchical tree navigation:
 * - Tree children of a root item, with paging, depth and sorting parameters
 * - Breadcrumbs from root to leaf
 * - Context branch around a leaf item
 */
@RestController
@RequestMapping("/v1/items/tree")
@RequiredArgsConstructor
public class ItemsTreeController {

    /**
     * Required collaborator; every endpoint falls back to it when the remote-first reader is
     * absent or returns empty.
     */
    private final ItemsTreeService itemsTreeService;
    /**
     * Resolved per request through ObjectProvider, so the controller still starts when no
     * remote-first bean exists; getIfAvailable then yields null.
     */
    private final ObjectProvider<DesktopRemoteFirstItemTreeReadService> desktopItemTreeReadProvider;

    /**
     * Service lookups signal a missing item with NoSuchElementException; its message goes to the
     * client unchanged under ERR_NOT_FOUND.
     */
    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<ApiErrorResponse> handleNotFound(NoSuchElementException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_NOT_FOUND"));
    }

    /**
     * Uses a fixed message and a different code instead of the exception's message, so the body
     * never carries service detail about the item.
     */
    @ExceptionHandler(IllegalAccessException.class)
    public ResponseEntity<ApiErrorResponse> handleNoAccess(IllegalAccessException ex) {
        // Do not leak existence: treat as not found.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
    }

    /**
     * Guard: prevent treating `/v1/items/tree/live` as `/v1/items/tree/{rootId}` (UUID).
     *
     * Returns a clear 400 with a stable payload.
     */
    @GetMapping("/live")
    public ResponseEntity<ApiErrorResponse> getTreeLiveAlias() {
        // Spring prefers the literal "/live" mapping over the "{rootId}" pattern, so this handler
        // wins. Without it, "live" would fail UUID conversion and get a generic error instead of
        // this stable body.
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false,
                        "Invalid rootId: expected UUID path variable (/v1/items/tree/{rootId})",
                        "ERR_INVALID_ROOT_ID"));
    }

    /**
     * Get tree children for a given root item.
     * 
     * @param rootId The root item UUID (tree container)
     * @param parentType Optional parent collection filter
     * @param entityTypes Optional list of entity types to filter
     * @param deletedFilter Filter for deleted items (default onlyActive)
     * @param viewType Optional view mode
     * @param limit Maximum number of children to return
     * @param offset Offset for pagination
     * @param depth Number of levels to expand (default 2)
     * @param sortBy Sort field
     * @param order Sort order (default asc)
     * @param search Optional search query
     * @param kinds Optional collection filter
     * @param currentUser Authenticated user
     * @return Tree response
     */
    @GetMapping("/{rootId}")
    public ResponseEntity<ItemTreeEnvelopeResponse> getTree(
            @PathVariable("rootId") UUID rootId,
            @RequestParam(value = "parentType", required = false) String parentType,
            @RequestParam(value = "entityTypes", required = false) List<String> entityTypes,
            @RequestParam(value = "deletedFilter", required = false, defaultValue = "onlyActive") String deletedFilter,
            @RequestParam(value = "viewType", required = false) String viewType,
            @RequestParam(value = "limit", required = false) Integer limit,
            @RequestParam(value = "offset", required = false) Integer offset,
            @RequestParam(value = "depth", required = false, defaultValue = "2") Integer depth,
            @RequestParam(value = "sortBy", required = false) String sortBy,
            @RequestParam(value = "order", required = false, defaultValue = "asc") String order,
            @RequestParam(value = "search", required = false) String search,
            @RequestParam(value = "kinds", required = false) String kinds,
            @AuthenticationPrincipal UserPrincipal currentUser) throws Exception {

        // Remote-first: an empty Optional from the desktop reader means fall through to the local
        // service below, not an error.
        var desktopItemTreeRead = desktopItemTreeReadProvider.getIfAvailable();
        if (desktopItemTreeRead != null) {
            // The remote call receives neither search nor kinds; those two filters reach only the
            // local service.
            Optional<ResponseEntity<ItemTreeEnvelopeResponse>> remoteFirst = desktopItemTreeRead.getTree(
                    rootId, parentType, entityTypes, deletedFilter, viewType, limit, offset, depth, sortBy, order,
                    currentUser);
            // A present Optional is returned as-is, including whatever status the desktop reader
            // chose.
            if (remoteFirst.isPresent()) {
                return remoteFirst.get();
            }
        }

        // Local path, reached when no desktop reader is available or it declined the request.
        ItemTreeEnvelopeResponse result = itemsTreeService.getTree(
            rootId,
            parentType,
            entityTypes,
            deletedFilter,
            viewType,
            limit,
            offset,
            depth,
            sortBy,
            order,
            search,
            kinds,
            currentUser
        );

        return ResponseEntity.ok(result);
    }

    /**
     * Get breadcrumbs (path from root to leaf).
     * 
     * @param leafId The leaf item UUID
     * @param parentType Optional parent collection filter
     * @param deletedFilter Filter for deleted items
     * @param currentUser Authenticated user
     * @return Breadcrumbs response with ordered path
     */
    @GetMapping("/{leafId}/path")
    public ResponseEntity<com.eldanix.payload.response.BreadcrumbsResponse> getPath(
            @PathVariable("leafId") UUID leafId,
            @RequestParam(value = "parentType", required = false) String parentType,
            @RequestParam(value = "deletedFilter", required = false, defaultValue = "onlyActive") String deletedFilter,
            @AuthenticationPrincipal UserPrincipal currentUser) throws Exception {

        // Same remote-first rule as getTree: an empty Optional falls back to the local
        // breadcrumbs.
        var desktopItemTreeRead = desktopItemTreeReadProvider.getIfAvailable();
        if (desktopItemTreeRead != null) {
            Optional<ResponseEntity<com.eldanix.payload.response.BreadcrumbsResponse>> remoteFirst =
                    desktopItemTreeRead.getPath(leafId, parentType, deletedFilter, currentUser);
            if (remoteFirst.isPresent()) {
                return remoteFirst.get();
            }
        }

        com.eldanix.payload.response.BreadcrumbsResponse resp = itemsTreeService.getBreadcrumbs(
            leafId,
            parentType,
            deletedFilter,
            currentUser
        );

        return ResponseEntity.ok(resp);
    }

    /**
     * Get context branch (ancestors + sibling window + selected-node child window).
     */
    @GetMapping("/{leafId}/context")
    public ResponseEntity<com.eldanix.payload.response.ContextBranchResponse> getContext(
            @PathVariable("leafId") UUID leafId,
            @RequestParam(value = "parentType", required = false) String parentType,
            @RequestParam(value = "entityTypes", required = false) List<String> entityTypes,
            @RequestParam(value = "deletedFilter", required = false, defaultValue = "onlyActive") String deletedFilter,
            @RequestParam(value = "siblingsLimit", required = false, defaultValue = "50") Integer siblingsLimit,
            @RequestParam(value = "siblingsOffset", required = false, defaultValue = "0") Integer siblingsOffset,
            @RequestParam(value = "childrenLimit", required = false, defaultValue = "20") Integer childrenLimit,
            @RequestParam(value = "childrenOffset", required = false, defaultValue = "0") Integer childrenOffset,
            @AuthenticationPrincipal UserPrincipal currentUser) throws Exception {

        // No remote-first path here; context branches always come from the local service.
        com.eldanix.payload.response.ContextBranchResponse resp = itemsTreeService.getContextBranch(
            leafId,
            parentType,
            entityTypes,
            deletedFilter,
            siblingsLimit,
            siblingsOffset,
            childrenLimit,
            childrenOffset,
            currentUser
        );

        return ResponseEntity.ok(resp);
    }
}
