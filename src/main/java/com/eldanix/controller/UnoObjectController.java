/*
 * REST handlers under /api create, read, patch, delete and list UNO objects. Each handler forwards
 * its path id and any JSON body unchanged to UnoService and returns the service's result as the
 * response. Creation and listing address objects through the owning collection's id, while read,
 * update and delete use the object's own id alone. The class keeps no state beyond the injected
 * service. Its only logic of its own is the local handler that turns NoSuchElementException from
 * these calls into a 404 ApiErrorResponse.
 */
package com.eldanix.controller;

import com.eldanix.model.UnoObject;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.UnoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@Tag(name = "UNO Objects", description = "Endpoints for creating, reading, updating, deleting UNO objects within collections")
public class UnoObjectController {

    /**
     * The only dependency; the constructor sets it once and every handler shares it.
     */
    private final UnoService unoService;

    public UnoObjectController(UnoService unoService) {
        this.unoService = unoService;
    }

    /** The service signals an unknown object or collection with NoSuchElementException. */
    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<ApiErrorResponse> handleNotFound(NoSuchElementException ex) {
        // This handler sees only exceptions thrown from this controller's methods. Other exception
        // types raised by the service are not turned into a response here.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_NOT_FOUND"));
    }

    @Operation(
            summary = "Create a new UNO object in the specified collection",
            description = "Creates a new record (object) in the given collection (colId).\n" +
                    "The request body is a JSON map: fieldName -> value.\n" +
                    "The service will validate these fields against the collection's schema.\n"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "UNO object created successfully"),
            @ApiResponse(responseCode = "404", description = "Collection not found or invalid schema"),
            @ApiResponse(responseCode = "400", description = "Validation error in fields")
    })
    @PostMapping("/collections/{colId}/objects")
    public UnoObject createUnoObject(
            @Parameter(name = "colId", description = "ID of the target collection", example = "123")
            @PathVariable UUID colId,

            @Parameter(description = "Map of properties for the new object",
                    schema = @Schema(type = "object"))
            @RequestBody Map<String, Object> props
    ) {
        // The body arrives as a generic map, so field names and value types follow the JSON: e.g.
        // {"title":"Hello","done":false} yields a String and a Boolean. colId picks the collection
        // that receives the new object.
        return unoService.createObject(colId, props);
    }

    @Operation(
            summary = "Get UNO object by its ID",
            description = "Returns the UNO object (including its properties) if found."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Object found"),
            @ApiResponse(responseCode = "404", description = "Object not found")
    })
    @GetMapping("/objects/{objId}")
    public UnoObject getUnoObject(
            @Parameter(name = "objId", description = "ID of the UNO object", example = "456")
            @PathVariable UUID objId
    ) {
        // Looks the object up by its own id; the path carries no collection id.
        return unoService.getObject(objId);
    }

    @Operation(
            summary = "Update an existing UNO object",
            description = "Partially updates the object's properties.\n" +
                    "The provided JSON fields will be merged into the existing properties and validated.\n"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Object updated successfully"),
            @ApiResponse(responseCode = "404", description = "Object not found"),
            @ApiResponse(responseCode = "400", description = "Validation error in fields")
    })
    @PatchMapping("/objects/{objId}")
    public UnoObject updateUnoObject(
            @Parameter(name = "objId", description = "ID of the UNO object to update", example = "456")
            @PathVariable UUID objId,

            @Parameter(description = "Partial properties to merge & validate",
                    schema = @Schema(type = "object"))
            @RequestBody Map<String, Object> newProps
    ) {
        // newProps holds only the fields present in the PATCH body; an empty body {} is passed
        // through as an empty map.
        return unoService.updateObject(objId, newProps);
    }

    @Operation(
            summary = "Delete a UNO object by ID",
            description = "Removes the specified object. It may be a logical or physical deletion."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Object deleted"),
            @ApiResponse(responseCode = "404", description = "Object not found")
    })
    @DeleteMapping("/objects/{objId}")
    public void deleteUnoObject(
            @Parameter(name = "objId", description = "ID of the UNO object to delete", example = "456")
            @PathVariable UUID objId
    ) {
        // The method returns nothing, so a successful call has an empty body. The service decides
        // whether the deletion is logical or physical.
        unoService.deleteObject(objId);
    }

    @Operation(
            summary = "List all UNO objects in the specified collection",
            description = "Retrieves all objects for the given collection ID, without additional filtering."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "List of UNO objects returned")
    })
    @GetMapping("/collections/{colId}/objects")
    public List<UnoObject> getAllObjectsInCollection(
            @Parameter(name = "colId", description = "ID of the collection to retrieve objects from", example = "123")
            @PathVariable UUID colId
    ) {
        // Returns the service's list unchanged, with no filtering or sorting. The search endpoint
        // in UnoCollectionController is the variant that narrows and orders results.
        return unoService.findObjectsByCollection(colId);
    }
}
