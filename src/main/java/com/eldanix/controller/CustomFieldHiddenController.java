/*
 * Lets a caller hide a custom field on one task or page, show it again, and list the fields hidden
 * on a page. Every endpoint routes through guarded, which checks that a caller is present and
 * holds the given right on the task or page id. Only after that does it run the endpoint's action
 * and turn the result into a 200 or an exception into an error body. Hiding and showing need EDIT,
 * while the listing needs VIEW.
 */
package com.eldanix.controller;

import com.eldanix.customfield.HiddenFields;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-host hides for custom fields on a single task or page. Hides are keyed by
 * the host's id, and access is checked against that host.
 */
@RestController
@RequestMapping("/v1/workspaces/{workspaceId}")
@RequiredArgsConstructor
@Tag(name = "Hidden Custom Fields", description = "Hide a custom field on one task or page")
public class CustomFieldHiddenController
{
    /**
     * hideOnTask and hideOnPage record who hid the field, while show takes only the field and host
     * ids.
     */
    private final HiddenFields hiddenFields;
    private final AccessManager accessManager;
    private final LoggingService loggingService;

    @Operation(summary = "Hide a custom field on a task")
    @PutMapping("/tasks/{taskId}/fields/{fieldId}/hidden")
    public ResponseEntity<Object> hideOnTask(@PathVariable UUID taskId,
                                             @PathVariable UUID fieldId,
                                             @CurrentUser UserPrincipal currentUser)
    {
        // The caller's id is stored alongside the field and task, so the hide records who made it.
        return guarded(currentUser, taskId, AccessRight.EDIT, () -> {
            hiddenFields.hideOnTask(fieldId, taskId, currentUser.getId());
            return Map.of("hidden", true);
        });
    }

    @Operation(summary = "Show a hidden custom field on a task again")
    @DeleteMapping("/tasks/{taskId}/fields/{fieldId}/hidden")
    public ResponseEntity<Object> showOnTask(@PathVariable UUID taskId,
                                             @PathVariable UUID fieldId,
                                             @CurrentUser UserPrincipal currentUser)
    {
        return guarded(currentUser, taskId, AccessRight.EDIT, () -> {
            // show receives only the host id, so the same call clears a hide on a task or on a
            // page.
            hiddenFields.show(fieldId, taskId);
            return Map.of("hidden", false);
        });
    }

    @Operation(summary = "List custom fields hidden on a page")
    @GetMapping("/pages/{pageId}/fields/hidden")
    public ResponseEntity<Object> hiddenOnPage(@PathVariable UUID pageId,
                                               @CurrentUser UserPrincipal currentUser)
    {
        // Unlike the write endpoints, the body is whatever idsFor returns rather than a map with a
        // hidden flag.
        return guarded(currentUser, pageId, AccessRight.VIEW, () -> hiddenFields.idsFor(pageId));
    }

    @Operation(summary = "Hide a custom field on a page")
    @PutMapping("/pages/{pageId}/fields/{fieldId}/hidden")
    public ResponseEntity<Object> hideOnPage(@PathVariable UUID pageId,
                                             @PathVariable UUID fieldId,
                                             @CurrentUser UserPrincipal currentUser)
    {
        // Same flow as the task case, with the page id serving both as the permission target and
        // as the host of the hide.
        return guarded(currentUser, pageId, AccessRight.EDIT, () -> {
            hiddenFields.hideOnPage(fieldId, pageId, currentUser.getId());
            return Map.of("hidden", true);
        });
    }

    @Operation(summary = "Show a hidden custom field on a page again")
    @DeleteMapping("/pages/{pageId}/fields/{fieldId}/hidden")
    public ResponseEntity<Object> showOnPage(@PathVariable UUID pageId,
                                             @PathVariable UUID fieldId,
                                             @CurrentUser UserPrincipal currentUser)
    {
        return guarded(currentUser, pageId, AccessRight.EDIT, () -> {
            hiddenFields.show(fieldId, pageId);
            return Map.of("hidden", false);
        });
    }

    /**
     * Both checks run before the supplier, so a refused request never reaches hiddenFields;
     * ownerId is the task or page id, never the workspace.
     */
    private ResponseEntity<Object> guarded(UserPrincipal currentUser,
                                           UUID ownerId,
                                           AccessRight right,
                                           Supplier<Object> action)
    {
        // A missing principal answers 403 rather than 401.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }
        // The right's string form goes into the message, so a failed EDIT check names EDIT while a
        // failed VIEW check names VIEW.
        if (!accessManager.hasPermission(currentUser.getId().toString(), ownerId, right)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No " + right + " permission", "ERR403"));
        }
        try {
            return ResponseEntity.ok(action.get());
        } catch (CustomFieldValidationException e) {
            // Validation failures carry their own HTTP status and error code, which pass through
            // unchanged.
            return ResponseEntity.status(e.getStatus())
                    .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
        } catch (Exception e) {
            // Any other failure is logged first, then returned as 500 with the exception's message
            // and a fixed code.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CUSTOM_FIELD_HIDDEN"));
        }
    }
}
