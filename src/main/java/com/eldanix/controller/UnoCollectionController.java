/*
 * REST handlers under /api/collections let the authenticated user list, create, read, update,
 * activate, delete and search collections, and every handler hands the real work to UnoService.
 * The caller's identity comes from the injected UserPrincipal, or, inside requireOwnCollection,
 * from the Spring Security context. Update, delete and activation run that ownership check first.
 * The check turns a collection the caller does not own into the same NoSuchElementException an
 * unknown id raises. The class-local handler maps that exception to a 404 ApiErrorResponse.
 * Creation takes two service calls: a create, then an update that carries the icon and
 * description.
 */
package com.eldanix.controller;

import com.eldanix.model.UnoCollection;
import com.eldanix.model.UnoObject;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.request.CollectionRequest;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UnoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/collections")
@Tag(name = "UNO Collections", description = "Endpoints for creating/updating collections and performing search on objects in a collection")
public class UnoCollectionController {

    /**
     * The constructor sets this single collaborator once, and every handler below shares it.
     */
    private final UnoService unoService;

    public UnoCollectionController(UnoService unoService) {
        this.unoService = unoService;
    }

    /** The service signals an unknown collection with NoSuchElementException. */
    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<ApiErrorResponse> handleNotFound(NoSuchElementException ex) {
        // This handler catches exceptions only from this controller's own handlers, including the
        // ownership check below. The exception message, such as "Collection not found: " plus the
        // id, becomes the error text, with success set to false.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_NOT_FOUND"));
    }

    // ---------------------------------------------------------
    // 1) LIST ALL COLLECTIONS CREATED BY THE CURRENT USER
    // ---------------------------------------------------------

    @Operation(summary = "Get all user collections",
            description = "Returns all collections created by the currently authenticated user. " +
                    "Optionally filtered by workspaceId.")
    @GetMapping("/mine")
    public List<UnoCollection> getMyCollections(@CurrentUser UserPrincipal currentUser,
                                                @RequestParam(name = "workspaceId", required = false) UUID workspaceId) {
        // The workspace filter is optional: when the query parameter is absent, workspaceId is
        // null and the service receives that null unchanged.
        UUID userId = currentUser.getId();
        return unoService.getCollectionsForUser(userId, workspaceId);
    }

    // ---------------------------------------------------------
    // 2) CREATE A NEW COLLECTION
    // ---------------------------------------------------------
    @Operation(summary = "Create a new UNO collection",
            description = "Creates a new collection with an optional JSON schema and optional workspaceId.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Collection created successfully"),
            @ApiResponse(responseCode = "400", description = "Invalid schema JSON or parameters")
    })
    @PostMapping
    public UnoCollection createCollection(@RequestBody CollectionRequest request,
                                          @CurrentUser UserPrincipal currentUser) {
        // The service's createCollection takes only the name, schema, owner and workspace. So the
        // collection is created first and then written again through updateCollection to store the
        // icon and description. The value returned to the client comes from that second call, not
        // from col.
        UUID userId = currentUser.getId();
        // parse the workspaceId if present
        UUID wsId = null;
        // Null and empty strings both mean no workspace. Any other value must parse as a UUID; a
        // malformed one makes UUID.fromString throw IllegalArgumentException, which the
        // NoSuchElementException handler here does not catch.
        if (request.getWorkspaceId() != null && !request.getWorkspaceId().isEmpty()) {
            wsId = UUID.fromString(request.getWorkspaceId());
        }
        // call service
        UnoCollection col = unoService.createCollection(request.getName(), request.getSchemaJson(), userId, wsId);
        // if the request also sets icon/description, we update them:
        col.setIcon(request.getIcon());
        col.setDescription(request.getDescription());
        // updateCollection gets the fields of col one by one, with the same null in the fifth
        // position and 0 in the seventh that updateCollection below passes, plus the parsed wsId
        // rather than anything read back from col.
        col.setUpdatedAt(new java.util.Date());
        // Save them
        return unoService.updateCollection(col.getId(), col.getName(),
                col.getSchemaJson(), col.getIcon(), null, col.getDescription(), 0, wsId);
    }

    // ---------------------------------------------------------
    // 3) GET SINGLE COLLECTION BY ID
    // ---------------------------------------------------------
    @Operation(summary = "Get collection by ID",
            description = "Retrieves the collection metadata (name, schemaJson, etc.).")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Collection found"),
            @ApiResponse(responseCode = "404", description = "Collection not found")
    })
    @GetMapping("/{id}")
    public UnoCollection getCollection(@PathVariable UUID id) {
        // Looks the collection up by id alone and returns the service's entity as the response
        // body.
        return unoService.getCollection(id);
    }

    // ---------------------------------------------------------
    // 4) UPDATE A COLLECTION (NAME, SCHEMA, ICON, DESC, ETC.)
    // ---------------------------------------------------------
    @Operation(summary = "Update an existing collection",
            description = "Allows changing the collection's name, schemaJson, icon, description, etc. " +
                    "But does not change workspaceId in this example.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Collection updated"),
            @ApiResponse(responseCode = "404", description = "Collection not found")
    })
    @PutMapping("/{id}")
    public UnoCollection updateCollection(@PathVariable UUID id, @RequestBody CollectionRequest request) {
        // The ownership check runs before anything is parsed or written, so a foreign or unknown
        // id fails with 404 and the collection stays untouched.
        requireOwnCollection(id);
        // a missing or empty workspaceId is passed on as null
        UUID wsId = null;
        // As in createCollection, a non-empty value that is not a valid UUID throws
        // IllegalArgumentException before the service is called.
        if (request.getWorkspaceId() != null && !request.getWorkspaceId().isEmpty()) {
            wsId = UUID.fromString(request.getWorkspaceId());
        }
        // Each request field is passed as sent, so a field absent from the JSON body reaches the
        // service as null.
        return unoService.updateCollection(
                id,
                request.getName(),
                request.getSchemaJson(),
                request.getIcon(),
                null,
                request.getDescription(),
                0,
                wsId   // workspaceId
        );
    }

    // ---------------------------------------------------------
    // 5) DELETE A COLLECTION (SOFT OR PERMANENT)
    // ---------------------------------------------------------
    @Operation(summary = "Delete a collection by ID",
            description = "If permanent=true, physically removes it from DB. Otherwise performs a soft-delete.")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Collection deleted (soft or permanent)"),
            @ApiResponse(responseCode = "404", description = "Collection not found")
    })
    @DeleteMapping("/{id}")
    public void deleteCollection(
            @PathVariable UUID id,
            @RequestParam(name = "permanent", defaultValue = "false") boolean permanent
    ) {
        // permanent defaults to false when the parameter is omitted, so a bare DELETE takes the
        // soft path. The ownership check comes first, so neither path runs for a collection the
        // caller does not own.
        requireOwnCollection(id);
        unoService.deleteCollection(id, permanent);
    }

    private void requireOwnCollection(UUID id) {
        UserPrincipal currentUser = (UserPrincipal) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The null workspace is the same value getMyCollections passes when no workspaceId is
        // given, so the scan covers whatever that unfiltered listing returns.
        boolean owned = unoService.getCollectionsForUser(currentUser.getId(), null).stream()
                .anyMatch(c -> id.equals(c.getId()));
        if (!owned) {
            // NoSuchElementException, rather than a forbidden error, sends a foreign collection to
            // the same 404 handler as a missing one, so the response does not reveal that the id
            // exists.
            throw new NoSuchElementException("Collection not found: " + id);
        }
    }

    @PatchMapping("/{id}/active")
    @Operation(summary = "Activate/Deactivate a collection", description = "Sets isActive = value for the specified collection.")
    public UnoCollection setCollectionActive(
            @PathVariable UUID id,
            @RequestParam("value") boolean active
    ) {
        // Ownership is checked first; the collection the service returns becomes the response
        // body.
        requireOwnCollection(id);
        return unoService.setCollectionActive(id, active);
    }

    // ---------------------------------------------------------
    // 6) SEARCH/FILTER & SORT (IN-MEMORY)
    // ---------------------------------------------------------
    @Operation(
            summary = "Search & filter UNO objects in-memory",
            description = "Filters objects by matching the given query parameters as key=value.\n" +
                    "For example: ?title=Hello&done=false.\n" +
                    "Also supports sortField=xxx and order=asc|desc for in-memory sorting.\n"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Filtered, sorted list of UNO objects"),
            @ApiResponse(responseCode = "404", description = "Collection not found")
    })
    @GetMapping("/{colId}/objects/search")
    public List<UnoObject> searchInMemory(
            @PathVariable UUID colId,
            @RequestParam Map<String, Object> filters,
            @RequestParam(required = false, defaultValue = "") String sortField,
            @RequestParam(required = false, defaultValue = "asc") String order
    ) {
        // Only a case-insensitive "asc" selects ascending. Any other value, e.g. "desc" or
        // "ascending", gives asc == false and a descending sort.
        boolean asc = order.equalsIgnoreCase("asc");
        // Spring binds filters from every query parameter, so a sent sortField or order also
        // appears in this map beside the field filters. For example, ?done=false&order=desc gives
        // {done=false, order=desc}. sortField is an empty string when omitted.
        return unoService.findAndSortInMemory(colId, filters, sortField, asc);
    }
}
