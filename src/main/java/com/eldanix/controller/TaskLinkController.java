/*
 * Exposes REST endpoints that create, update, delete and list links from a parent task to a target
 * task, and every handler runs the same gate sequence before it reaches TaskLinkService. A null
 * principal is refused first. Then checkAccess asks AccessManager for a right on the parent id,
 * and create and update also check VIEW on the target. Update and delete also confirm through
 * linkBelongsToParent that the link id is among the parent's links. Any exception that escapes a
 * handler is logged and returned as a 500 with a code specific to the operation. A newly created
 * link then gets a role and an EDIT permission for its creator through assignDefaultAccess.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.RoleType;
import com.eldanix.model.TaskLink;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.TaskLinkService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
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
@RequestMapping("/v1/task-links")
@RequiredArgsConstructor
@Tag(name = "Task Links", description = "Endpoints for creating/updating/deleting links between tasks (parentType + parentId)")
public class TaskLinkController {

    private final TaskLinkService taskLinkService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Turns the optional deviceId query value into a UUID through DeviceIdResolver. On create, the
     * same resolved value goes to both the service call and the access records, so the link and
     * its access entries share one device id.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    @PostMapping
    @Operation(summary = "Create a new task link")
    public ResponseEntity<Object> createTaskLink(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody TaskLinkRequest req,
            @CurrentUser UserPrincipal currentUser
    ) {
        // A malformed parentId or targetTaskId never reaches the UUID.fromString calls below.
        // checkAccess absorbs the parse failure and returns false, so such input yields a 403
        // first.
        try {
            // A missing principal is answered with 403, not 401, and no service or access lookup
            // is made.
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            // EDIT permission on parent
            if (!checkAccess(userId, parentId, AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on parent", "ERR403"));
            }

            // Only VIEW is required on the target task. A null or malformed targetTaskId makes
            // checkAccess return false, so it is reported as this 403.
            if (!checkAccess(userId, req.getTargetTaskId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission on target task", "ERR403"));
            }

            // The device id is resolved only after every permission check has passed.
            UUID devId = resolveDeviceId(deviceId);
            // parentType is forwarded as given. Re-parsing both ids here cannot fail, because
            // checkAccess has already parsed the same strings successfully.
            TaskLink createdLink = taskLinkService.createTaskLink(
                    parentType,
                    UUID.fromString(parentId),
                    UUID.fromString(req.getTargetTaskId()),
                    req.getLinkType(),
                    userId,
                    devId
            );
            // Access records are keyed by the saved link's id, so this call has to come after
            // creation. It uses the id returned by the service, not anything from the request.
            assignDefaultAccess(createdLink, userId, devId);
            return ResponseEntity.ok(createdLink);

        } catch (Exception ex) {
            // The exception message is returned to the client in the error body, next to a code
            // that names the operation.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_TASK_LINK_CREATE"));
        }
    }

    @PutMapping("/{taskLinkId}")
    @Operation(summary = "Update an existing task link")
    public ResponseEntity<Object> updateTaskLink(
            @PathVariable("taskLinkId") UUID taskLinkId,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody TaskLinkRequest req,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            if (!checkAccess(userId, parentId, AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on parent", "ERR403"));
            }
            // This runs after the EDIT check, so only callers who may edit this parent learn
            // whether a link id belongs to it. parentId is known to parse here, since checkAccess
            // succeeded on it.
            if (!linkBelongsToParent(taskLinkId, parentId)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Task link not found for parent", "ERR404"));
            }

            // The target is checked after membership, so an unknown link gives 404 before rights
            // on the target are considered.
            if (!checkAccess(userId, req.getTargetTaskId(), AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission on target task", "ERR403"));
            }

            UUID devId = resolveDeviceId(deviceId);
            // Unlike create, no role or permission records are written on update.
            TaskLink updatedLink = taskLinkService.updateTaskLink(
                    taskLinkId,
                    parentType,
                    UUID.fromString(parentId),
                    UUID.fromString(req.getTargetTaskId()),
                    req.getLinkType(),
                    userId,
                    devId
            );
            return ResponseEntity.ok(updatedLink);

        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_TASK_LINK_UPDATE"));
        }
    }

    /**
     * Delete needs only EDIT on the parent and membership of the link; no right on the target task
     * is checked.
     */
    @DeleteMapping("/{taskLinkId}")
    @Operation(summary = "Delete a task link")
    public ResponseEntity<Object> deleteTaskLink(
            @PathVariable("taskLinkId") UUID taskLinkId,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            if (!checkAccess(userId, parentId, AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on parent", "ERR403"));
            }
            if (!linkBelongsToParent(taskLinkId, parentId)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Task link not found for parent", "ERR404"));
            }

            UUID devId = resolveDeviceId(deviceId);
            taskLinkService.deleteTaskLink(taskLinkId, userId, devId);
            // The success body is a plain text message, not the removed link.
            return ResponseEntity.ok("TaskLink deleted");

        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_TASK_LINK_DELETE"));
        }
    }

    /**
     * Listing needs only VIEW on the parent. The links come from findLinksBySource, keyed by the
     * parent id alone.
     */
    @GetMapping("/by-parent")
    @Operation(summary = "List all task links for a given parent")
    public ResponseEntity<Object> getTaskLinksByParent(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            if (!checkAccess(userId, parentId, AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission on parent", "ERR403"));
            }

            // This parse cannot fail, because checkAccess has already parsed the same string.
            UUID sourceTaskUUID = UUID.fromString(parentId);
            List<TaskLink> links = taskLinkService.findLinksBySource(sourceTaskUUID);
            return ResponseEntity.ok(links);

        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_TASK_LINK_LIST"));
        }
    }

    // =========================================================================
    // Helper methods
    // =========================================================================

    private boolean checkAccess(UUID userId, String parentId, AccessRight requiredRight) {
        // Handlers call this for both parent and target ids. Any failure, such as a null or
        // malformed id or an exception from AccessManager, is logged at info level and treated as
        // no permission. That is why later UUID.fromString calls in the handlers need no guard.
        try {
            UUID parentUUID = UUID.fromString(parentId);
            return accessManager.hasPermission(userId.toString(), parentUUID, requiredRight);
        } catch (Exception e) {
            loggingService.logInfo("checkAccess failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Membership is decided by loading all links of the parent and scanning them for the id, so
     * the cost grows with the parent's link count. A null list or null entries count as no match.
     * For example, if a parent has links A and B and taskLinkId is C, the result is false and the
     * handler returns 404.
     */
    private boolean linkBelongsToParent(UUID taskLinkId, String parentId) {
        List<TaskLink> links = taskLinkService.findLinksBySource(UUID.fromString(parentId));
        return links != null && links.stream().anyMatch(l -> l != null && taskLinkId.equals(l.getId()));
    }

    /**
     * Grants the creator a role first and then a permission on the new link. Both calls pass null
     * as the third argument and carry the resolved device id.
     */
    private void assignDefaultAccess(TaskLink savedTaskLink, UUID userId, UUID devId) {
        // Give the creator mO role
        accessManager.createRole(savedTaskLink.getId(), userId, null, RoleType.mO, devId);
        // Give the creator EDIT perms
        List<AccessMethod> chain = new ArrayList<>();
        // The permission's access-method chain holds a single element.
        chain.add(AccessMethod.NONE);

        // The creator's EDIT permission is recorded with the PRIVATE access type.
        AccessType accessType = AccessType.PRIVATE;
        accessManager.createPermission(
                savedTaskLink.getId(),
                userId,
                null,
                AccessRight.EDIT,
                accessType,
                chain,
                devId
        );
    }

    // =========================================================================
    // JSON body: target task and link type
    // =========================================================================
    @Data
    public static class TaskLinkRequest {
        private String targetTaskId;   // the target task
        /**
         * Passed to the service as a free string; this controller applies no check to it.
         */
        private String linkType;
    }
}
