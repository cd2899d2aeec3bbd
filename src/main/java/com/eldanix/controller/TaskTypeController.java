/*
 * Serves REST endpoints that create, update, delete and list the task types belonging to a parent,
 * and leaves storage to TaskTypeService. Every endpoint first runs denied, which requires an
 * authenticated user holding EDIT on the parent id, or VIEW for the listing. Update and delete
 * then also run notOfParent, which looks the type up among the parent's types by both parentType
 * and parentId. Create also gives the creator a role and an EDIT permission on the new type
 * through AccessManager. Any exception, including a malformed parentId rejected by
 * UUID.fromString, is logged and answered with a 500 carrying an error code specific to the
 * endpoint.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.RoleType;
import com.eldanix.model.TaskType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.TaskTypeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/task-types")
@Tag(name = "Task Types", description = "Endpoints for creating/updating/deleting task types of projects")
@RequiredArgsConstructor
public class TaskTypeController {

    private final TaskTypeService taskTypeService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    /**
     * Turns the optional deviceId parameter into the UUID recorded with each change; resolve is
     * called even when the parameter is absent, so it receives null in that case.
     */
    private final DeviceIdResolver deviceIdResolver;

    @PostMapping
    @Operation(summary = "Create a new Task Type")
    public ResponseEntity<Object> createTaskType(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody TaskTypeRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // The access check runs before anything is written, so a refused caller gets a 403 and
            // no type, role or permission is created.
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            if (denied != null) return denied;
            UUID userId = currentUser.getId();
            // The device id is resolved once and reused, so the type, the role and the permission
            // all record the same device.
            UUID devId = deviceIdResolver.resolve(deviceId);
            TaskType created = taskTypeService.createTaskType(parentType, UUID.fromString(parentId),
                    request.getName(), request.getColor(), request.getPattern(), request.getOrder(),
                    request.getType(), request.getIcon(), userId, devId);
            // The role and permission are keyed by the new type id, so they can only be created
            // once the service has returned the saved type; the permission is PRIVATE EDIT for the
            // creator alone.
            accessManager.createRole(created.getId(), userId, null, RoleType.mO, devId);
            accessManager.createPermission(created.getId(), userId, null,
                    AccessRight.EDIT, AccessType.PRIVATE, List.of(AccessMethod.NONE), devId);
            return ResponseEntity.ok(created);
        } catch (Exception e) {
            // Any failure along the way, including one from createRole or createPermission after
            // the type was stored, ends up here as a 500 with ERR_TASK_TYPE_CREATE.
            return error(e, "ERR_TASK_TYPE_CREATE");
        }
    }

    @PutMapping("/{typeId}")
    @Operation(summary = "Update an existing Task Type")
    public ResponseEntity<Object> updateTaskType(
            @PathVariable("typeId") UUID typeId,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody TaskTypeRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            // Membership is checked only once access has passed, so a caller without EDIT always
            // gets the permission message and the parent's types are not loaded for them.
            if (denied == null) denied = notOfParent(typeId, parentType, parentId);
            if (denied != null) return denied;
            // parentId is parsed a second time here, which cannot fail, because denied has already
            // parsed the same string without throwing.
            TaskType updated = taskTypeService.updateTaskType(typeId, parentType, UUID.fromString(parentId),
                    request.getName(), request.getColor(), request.getPattern(), request.getOrder(),
                    request.getType(), request.getIcon(), currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            return error(e, "ERR_TASK_TYPE_UPDATE");
        }
    }

    @DeleteMapping("/{typeId}")
    @Operation(summary = "Delete a Task Type")
    public ResponseEntity<Object> deleteTaskType(
            @PathVariable("typeId") UUID typeId,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            if (denied == null) denied = notOfParent(typeId, parentType, parentId);
            if (denied != null) return denied;
            // Only the type id reaches the service; the binding to the parent was enforced by
            // notOfParent just above.
            taskTypeService.deleteTaskType(typeId, currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return ResponseEntity.ok("Deleted successfully");
        } catch (Exception e) {
            return error(e, "ERR_TASK_TYPE_DELETE");
        }
    }

    @GetMapping("/by-parent")
    @Operation(summary = "List all Task Types by parent")
    public ResponseEntity<Object> getTaskTypesByParent(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.VIEW);
            if (denied != null) return denied;
            // The listing passes both parentType and parentId, the same query notOfParent scans,
            // so the types listed here are exactly those that update and delete accept.
            return ResponseEntity.ok(taskTypeService.findByParent(parentType, UUID.fromString(parentId)));
        } catch (Exception e) {
            return error(e, "ERR_TASK_TYPE_LIST");
        }
    }

    /** 403 when there is no user or no {@code right} on the parent; null when allowed. */
    private ResponseEntity<Object> denied(UserPrincipal currentUser, String parentId, AccessRight right) {
        // A missing principal is answered before getId is called, which would otherwise throw and
        // turn into a 500.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }
        // The permission is looked up on the parent, not on the task type, with the user id passed
        // as a string; a refusal names the right, for example "No VIEW permission on parent".
        if (!accessManager.hasPermission(currentUser.getId().toString(), UUID.fromString(parentId), right)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No " + right + " permission on parent", "ERR403"));
        }
        return null;
    }

    private ResponseEntity<Object> notOfParent(UUID typeId, String parentType, String parentId) {
        // Loads the parent's types for the given parentType and parentId and scans them for the
        // id, so an id that is not among them is answered with a 403 before the service is
        // reached.
        boolean belongs = taskTypeService.findByParent(parentType, UUID.fromString(parentId)).stream()
                .anyMatch(t -> typeId.equals(t.getId()));
        return belongs ? null : ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Task type does not belong to parent", "ERR403"));
    }

    /**
     * Logs the exception and places its message in the 500 body; an exception without a message
     * leaves the message field null.
     */
    private ResponseEntity<Object> error(Exception e, String code) {
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, e.getMessage(), code));
    }

    @Data
    public static class TaskTypeRequest {
        private String name;
        private String color;
        private String pattern;
        private String type;
        private String icon;
        private int order;
    }
}
