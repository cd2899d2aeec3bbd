/*
 * Every endpoint wraps its WorkspaceCustomFieldService call in a lambda and hands it to respond,
 * which builds the ResponseEntity from either the result or the failure. The mutating endpoints
 * resolve the optional deviceId query parameter through DeviceIdResolver and pass it together with
 * the caller's id, while list passes only the caller's id. respond answers a missing user with 403
 * and returns the action's value with 200. It maps a CustomFieldValidationException to that
 * exception's own status and code. It logs any other exception and answers 500 with the failure
 * code of that endpoint.
 */
package com.eldanix.controller;

import com.eldanix.customfield.WorkspaceCustomFieldRequest;
import com.eldanix.customfield.WorkspaceCustomFieldService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for workspace-scoped custom fields: create, rename, change type or icon, delete, and
 * manage which projects, lists and pages show each field.
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/v1/workspaces/{workspaceId}/custom-fields")
@Tag(name = "Workspace Custom Fields", description = "Custom fields shared across a workspace")
public class WorkspaceCustomFieldController {

    private final WorkspaceCustomFieldService service;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Receives only the unexpected exceptions caught in respond. Validation failures are answered
     * without being logged.
     */
    private final LoggingService loggingService;

    @GetMapping
    @Operation(summary = "List the workspace's custom fields with options and locations")
    public ResponseEntity<Object> list(@PathVariable UUID workspaceId,
                                       @CurrentUser UserPrincipal user) {
        // The lambda defers user.getId() until respond has checked that a principal is present.
        return respond(user, "ERR_CUSTOM_FIELD_LIST",
                () -> service.list(workspaceId, user.getId()));
    }

    @PostMapping
    @Operation(summary = "Create a workspace custom field")
    public ResponseEntity<Object> create(@PathVariable UUID workspaceId,
                                         @RequestParam(value = "deviceId", required = false) String deviceId,
                                         @RequestBody WorkspaceCustomFieldRequest request,
                                         @CurrentUser UserPrincipal user) {
        // deviceIdResolver.resolve runs inside the lambda. A failure there is therefore caught by
        // respond like a service failure and reported as ERR_CUSTOM_FIELD_CREATE.
        return respond(user, "ERR_CUSTOM_FIELD_CREATE", () -> service.create(
                workspaceId, user.getId(), deviceIdResolver.resolve(deviceId), request));
    }

    /**
     * Takes the same WorkspaceCustomFieldRequest body type as create, with the field id from the
     * path.
     */
    @PatchMapping("/{fieldId}")
    @Operation(summary = "Rename, change icon, type or settings of a custom field")
    public ResponseEntity<Object> update(@PathVariable UUID workspaceId,
                                         @PathVariable UUID fieldId,
                                         @RequestParam(value = "deviceId", required = false) String deviceId,
                                         @RequestBody WorkspaceCustomFieldRequest request,
                                         @CurrentUser UserPrincipal user) {
        return respond(user, "ERR_CUSTOM_FIELD_UPDATE", () -> service.update(
                workspaceId, fieldId, user.getId(), deviceIdResolver.resolve(deviceId), request));
    }

    @DeleteMapping("/{fieldId}")
    @Operation(summary = "Delete a custom field everywhere it is used")
    public ResponseEntity<Object> delete(@PathVariable UUID workspaceId,
                                         @PathVariable UUID fieldId,
                                         @RequestParam(value = "deviceId", required = false) String deviceId,
                                         @CurrentUser UserPrincipal user) {
        // service.delete returns nothing, so the lambda yields a fixed message that becomes the
        // 200 body.
        return respond(user, "ERR_CUSTOM_FIELD_DELETE", () -> {
            service.delete(workspaceId, fieldId, user.getId(), deviceIdResolver.resolve(deviceId));
            return "Custom field deleted";
        });
    }

    @PostMapping("/{fieldId}/duplicate")
    @Operation(summary = "Copy a custom field with its options and locations")
    public ResponseEntity<Object> duplicate(@PathVariable UUID workspaceId,
                                            @PathVariable UUID fieldId,
                                            @RequestParam(value = "deviceId", required = false) String deviceId,
                                            @CurrentUser UserPrincipal user) {
        // No request body is read. Whatever the service returns for the copy becomes the 200 body.
        return respond(user, "ERR_CUSTOM_FIELD_DUPLICATE", () -> service.duplicate(
                workspaceId, fieldId, user.getId(), deviceIdResolver.resolve(deviceId)));
    }

    @PutMapping("/{fieldId}/locations")
    @Operation(summary = "Replace the projects, lists and pages a custom field is used in")
    public ResponseEntity<Object> replaceLocations(@PathVariable UUID workspaceId,
                                                   @PathVariable UUID fieldId,
                                                   @RequestParam(value = "deviceId", required = false) String deviceId,
                                                   @RequestBody LocationsRequest request,
                                                   @CurrentUser UserPrincipal user) {
        // A missing body becomes List.of() with a null allProjects. A present body passes its
        // locationIds unchanged, and that list can itself be null.
        return respond(user, "ERR_CUSTOM_FIELD_LOCATIONS", () -> service.replaceLocations(
                workspaceId, fieldId, user.getId(), deviceIdResolver.resolve(deviceId),
                request == null ? List.of() : request.locationIds(),
                request == null ? null : request.allProjects()));
    }

    /**
     * failureCode labels only the generic 500 path. Validation errors carry their own code, and a
     * missing user always gets ERR403.
     */
    private ResponseEntity<Object> respond(UserPrincipal user, String failureCode,
                                           Supplier<Object> action) {
        // Checked before action.get(), because every lambda dereferences user.
        if (user == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }
        try {
            return ResponseEntity.ok(action.get());
        } catch (CustomFieldValidationException ex) {
            // The exception supplies the HTTP status, message and code, so the service chooses the
            // client-facing status for its own validation failures.
            return ResponseEntity.status(ex.getStatus())
                    .body(new ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
        } catch (Exception ex) {
            // Any other exception, including a failure in deviceIdResolver.resolve, is logged. Its
            // message is then returned under the endpoint's code, for example
            // ERR_CUSTOM_FIELD_DELETE for delete.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, ex.getMessage(), failureCode));
        }
    }

    /**
     * Where to use a field. {@code allProjects} may be null.
     */
    public record LocationsRequest(List<UUID> locationIds, Boolean allProjects) {}
}
