package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.search.SearchService;
import com.eldanix.search.SearchServiceFactory;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for search operations.
 */
@RestController
@RequestMapping("/v1/search")
public class SearchController {
    
    /**
     * Every dependency is final and set once in the constructor; the controller keeps no other
     * state between requests.
     */
    private final SearchServiceFactory searchServiceFactory;
    private final EntityManager entityManager;
    private final LoggingService loggingService;
    private final AccessManager accessManager;

    private final AttachmentService attachmentService;

    /**
     * Constructs a new SearchController.
     * 
     * @param searchServiceFactory The search service factory
     * @param entityManager The entity manager
     * @param loggingService The logging service
     */
    public SearchController(SearchServiceFactory searchServiceFactory,
                          EntityManager entityManager,
                          LoggingService loggingService,
                          AccessManager accessManager,
                          @Lazy AttachmentService attachmentService) {
        this.searchServiceFactory = searchServiceFactory;
        this.entityManager = entityManager;
        this.loggingService = loggingService;
        this.accessManager = accessManager;
        // AttachmentService arrives as a lazy proxy, so the real bean is first resolved when an
        // attachment result is checked.
        this.attachmentService = attachmentService;
    }

    /**
     * Enqueue every live attachment under a workspace for (re)indexing.
     */
    @PostMapping("/reindex-attachments")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Enqueue all live attachments of a workspace for search indexing")
    public ResponseEntity<Object> reindexAttachments(@RequestParam("workspaceId") UUID workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        // Permission is checked before any folder or attachment lookup, so a refused caller
        // triggers no reads and gets 403.
        if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), workspaceId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // All folder ids under the workspace are collected first, and live attachments are then
        // looked up under that whole set.
        List<UUID> folderIds = entityManager.findAllFolderIdsUnderWorkspace(workspaceId);
        List<UUID> attachmentIds = entityManager.findLiveAttachmentIdsUnder(folderIds);
        SearchService searchService = searchServiceFactory.getSearchService();
        int indexed = 0;
        for (UUID attachmentId : attachmentIds) {
            // An attachment listed above can still come back empty here; it counts toward
            // "enqueued" but not "indexed", so indexed can be lower than enqueued.
            Optional<Attachment> att = entityManager.findAttachmentForIndex(attachmentId);
            if (att.isPresent()) {
                searchService.backfillAttachment(att.get(), workspaceId);
                indexed++;
            }
        }
        // The logged count is the listed ids, which matches "enqueued" rather than "indexed".
        loggingService.logInfo("Reindex enqueued attachments. workspaceId=" + workspaceId
                + " count=" + attachmentIds.size());
        return ResponseEntity.ok(Map.of(
                "enqueued", attachmentIds.size(),
                "indexed", indexed,
                "folders", folderIds.size()));
    }

    /**
     * Search for documents.
     * 
     * @param query The search query
     * @param userIdParam The user ID (param), not used for identity
     * @param workspaceIds List of workspace IDs to search in
     * @param filters Optional filters
     * @param currentUser The authenticated caller (only items they can VIEW are returned)
     * @return The search results (only items the caller can view)
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Search for documents")
    public ResponseEntity<Object> search(
            @RequestParam("query") String query,
            @RequestParam(value="userId", required=false) UUID userIdParam,
            @RequestParam("workspaceIds") List<UUID> workspaceIds,
            @RequestBody(required=false) Map<String,Object> filters,
            // LEY PRINCIPAL: no nos fiamos de userId del body -> usar el de la sesión
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // Identidad de sesión
            UUID callerId = currentUser.getId();
            loggingService.logInfo("Received search request with query: " + query
                    + ", callerId: " + callerId
                    + ", paramUserId: " + userIdParam
                    + ", workspaceIds: " + workspaceIds
                    + ", filters: " + filters);

            // Convertir cada workspaceId en su workspace top-level (por si vienen nested)
            List<UUID> topLevelWorkspaceIds = new ArrayList<>();
            // Each id becomes its top-level workspace id, so two nested ids under one workspace
            // add the same top id twice. An unknown id throws IllegalStateException, and the catch
            // below turns it into a 500.
            for (UUID wsId : workspaceIds) {
                UUID topId = findTopWorkspaceIdFromId(wsId);
                topLevelWorkspaceIds.add(topId);
            }

            // The service gets the caller id, but its results are still filtered below before
            // anything is returned.
            SearchService searchService = searchServiceFactory.getSearchService();

            // 1) Obtenemos resultados crudos SIN filtrar por permisos
            List<Map<String, Object>> rawResults =
                    searchService.search(query, callerId, topLevelWorkspaceIds, filters);

            // 2) Filtramos en batch los que el caller puede VER
            List<Map<String, Object>> visibleResults =
                    filterSearchResultsByPermissions(rawResults, callerId);

            return ResponseEntity.ok(visibleResults);

        } catch (Exception e) {
            // The cause chain is walked, so a connection failure wrapped several levels deep still
            // yields 503. The class is matched by simple name only, so any class with that name
            // matches whatever its package.
            loggingService.logException(e);
            // Search backend not reachable: answer with a 503 instead of a generic 500.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ConnectException
                        || "ElasticsearchOperationException".equals(t.getClass().getSimpleName())) {
                    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                            .body(new ApiErrorResponse(false,
                                    "Search index is unavailable",
                                    "The search backend is not reachable on this installation; "
                                            + "retry later or reference items by id"));
                }
            }
            // Every other failure is a 500 that carries the exception message as its detail.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error executing search", e.getMessage()));
        }
    }

    /**
     * Filters search results according to user permissions: builds a list of itemIds
     * from the raw search results and uses accessManager.hasPermissionBatch(...),
     * checking VIEW.
     */
    private List<Map<String, Object>> filterSearchResultsByPermissions(
            List<Map<String, Object>> rawResults,
            UUID userId
    ) {
        // No results, or null results, give an empty list and skip the batch permission call.
        if (rawResults == null || rawResults.isEmpty()) {
            return Collections.emptyList();
        }

        // Extrae la lista de IDs de cada resultado (en caso de que sea "id").
        List<UUID> itemIds = new ArrayList<>();
        // A result with no id or a non-UUID id never reaches the batch check, and the final pass
        // drops it too.
        for (Map<String, Object> m : rawResults) {
            Object idObj = m.get("id");
            if (idObj == null) {
                continue;
            }
            try {
                UUID itemId = UUID.fromString(idObj.toString());
                itemIds.add(itemId);
            } catch (IllegalArgumentException ex) {
                loggingService.logInfo("SearchController: skip result with invalid id: " + idObj);
            }
        }
        if (itemIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Obtenemos en batch si userId tiene VIEW en esos itemIds.
        Map<UUID, Boolean> accessMap = new HashMap<>(accessManager.hasPermissionBatch(
                userId.toString(), itemIds, AccessRight.VIEW
        ));
        // For attachment results, the batch decision is replaced by the attachment's
        // own view check.
        for (Map<String, Object> m : rawResults) {
            // The batch map is copied into a HashMap so the attachment decisions can be written
            // into it. A missing type becomes "null" through String.valueOf, so it is never
            // treated as an attachment. For attachments this check replaces the batch answer, and
            // an attachment that cannot be found is denied even if the batch allowed it.
            if (!"Attachment".equalsIgnoreCase(String.valueOf(m.get("type")))) continue;
            Object idObj = m.get("id");
            if (idObj == null) continue;
            try {
                UUID attachmentId = UUID.fromString(idObj.toString());
                accessMap.put(attachmentId, entityManager.findAttachmentForIndex(attachmentId)
                        .map(a -> attachmentService.canViewAttachment(a, userId))
                        .orElse(false));
            } catch (IllegalArgumentException ignored) {}
        }

        // Filtramos la lista de resultados, dejando sólo los que superen la verificación.
        List<Map<String, Object>> visible = new ArrayList<>();
        // Results keep the backend order. An id with no entry in accessMap is hidden, and
        // duplicate results are each kept when visible.
        for (Map<String, Object> m : rawResults) {
            Object idObj = m.get("id");
            if (idObj == null) {
                continue;
            }
            try {
                UUID itemId = UUID.fromString(idObj.toString());
                Boolean canView = accessMap.get(itemId);
                if (Boolean.TRUE.equals(canView)) {
                    visible.add(m);
                }
            } catch (IllegalArgumentException e) {
                // no hacer nada
            }
        }
        return visible;
    }

    /**
     * Resuelve el Workspace top-level a partir de un workspaceId.
     */
    private UUID findTopWorkspaceIdFromId(UUID givenWorkspaceId) {
        // 1) Recuperar la entidad DB a partir de ID
        Optional<WorkspaceItem> opt = entityManager.findWorkspaceItemById(givenWorkspaceId, ParentType.WORKSPACE);
        // A missing workspace throws, so search fails the whole request with a 500 rather than
        // skipping that id.
        if (opt.isEmpty()) {
            throw new IllegalStateException("Workspace not found: " + givenWorkspaceId);
        }
        WorkspaceItem workspace = opt.get();
        return findTopWorkspaceIdForItem(workspace);
    }

    /**
     * This climbs one parent per call until parentType is null or NONE; the recursion depth equals
     * the nesting depth.
     */
    private UUID findTopWorkspaceIdForItem(WorkspaceItem item) {
        // recorrer arriba
        if (item.getParentType() != null && item.getParentType() != ParentType.NONE) {
            Optional<WorkspaceItem> parentOpt = entityManager.findWorkspaceItemById(item.getParentId(), item.getParentType());
            if (parentOpt.isEmpty()) {
                throw new IllegalStateException("Cannot find parent for item: " + item.getId());
            }
            WorkspaceItem parent = parentOpt.get();
            return findTopWorkspaceIdForItem(parent);
        }
        // cuando parentType == NONE => item debe ser Workspace
        if (item instanceof Workspace) {
            return item.getId();
        }
        throw new IllegalStateException("Item with no parent is not a Workspace: " + item.getId());
    }
}
