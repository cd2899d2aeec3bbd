/*
 * Exposes REST endpoints to create, update, delete and list tags that sit under a parent, which is
 * identified by a type string and an id string. Each handler first rejects a missing user. It then
 * asks the access manager whether that user holds the needed right on the parent id. Update and
 * delete also confirm that the tag appears in the parent's tag list before touching it. Write
 * handlers resolve a device id and pass it with the user id to the tag service, and creation then
 * records a role and an EDIT permission on the new tag. Any exception, including a parentId that
 * is not a UUID, is logged and returned as a 500 error body with a code specific to the operation.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.RoleType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.TagService;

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
@RequestMapping("/v1/task-tags")
@Tag(name = "Task Tags", description = "Endpoints for creating/updating/deleting task tags for projects")
@RequiredArgsConstructor
public class TagController {

    /**
     * Handles tag persistence and lookups by parent; `belongsToParent` also reuses it as the
     * membership check.
     */
    private final TagService tagService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * The candidate is null when the optional deviceId query parameter is omitted, and it is
     * handed to the resolver unchanged.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    @PostMapping
    @Operation(summary = "Create a new Tag")
    public ResponseEntity<Object> createTag(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody TagRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // A null principal yields 403 with ERR403, not 401, and the same body is used by every
            // handler.
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }

            UUID userId = currentUser.getId();
            // `checkAccess` parses parentId, so a string that is not a UUID throws
            // IllegalArgumentException here. The catch turns that into 500 ERR_TAG_CREATE rather
            // than 403.
            if (!checkAccess(userId, parentId, AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on parent", "ERR403"));
            }

            // The device id is resolved only after both guards pass, so rejected requests never
            // reach the resolver.
            UUID devId = resolveDeviceId(deviceId);

            // `getOrder()` returns a primitive int, so a body that omits "order" reaches the
            // service as 0.
            com.eldanix.model.Tag created = tagService.createTag(
                    parentType,
                    UUID.fromString(parentId),
                    request.getName(),
                    request.getColor(),
                    request.getIcon(),
                    request.getOrder(),
                    userId,
                    devId
            );

            // Access entries need the generated tag id, so they can only be written after the
            // service returns. If either call throws, the client gets 500 ERR_TAG_CREATE.
            assignDefaultAccess(created, userId, devId);

            return ResponseEntity.ok(created);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TAG_CREATE"));
        }
    }

    @PutMapping("/{tagId}")
    @Operation(summary = "Update an existing Tag")
    public ResponseEntity<Object> updateTag(
            @PathVariable("tagId") UUID tagId,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody TagRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }

            UUID userId = currentUser.getId();
            // The permission is checked on parentId, not on tagId, which is why the membership
            // check below is needed.
            if (!checkAccess(userId, parentId, AccessRight.EDIT)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on parent", "ERR403"));
            }
            // Ties the tag to the checked parent. Without it, a user with EDIT on parent P could
            // name P in the request and change a tag that lives under another parent Q.
            if (!belongsToParent(tagId, parentType, parentId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Tag does not belong to parent", "ERR403"));
            }

            UUID devId = resolveDeviceId(deviceId);

            // The parent type and id are passed along, so the service receives the same parent
            // that was checked above.
            com.eldanix.model.Tag updated = tagService.updateTag(
                    tagId,
                    parentType,
                    UUID.fromString(parentId),
                    request.getName(),
                    request.getColor(),
                    request.getIcon(),
                    request.getOrder(),
                    userId,
                    devId
            );

            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TAG_UPDATE"));
        }
    }

    @DeleteMapping("/{tagId}")
    @Operation(summary = "Delete a Tag")
    public ResponseEntity<Object> deleteTag(
            @PathVariable("tagId") UUID tagId,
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
            if (!belongsToParent(tagId, parentType, parentId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Tag does not belong to parent", "ERR403"));
            }

            UUID devId = resolveDeviceId(deviceId);

            // Unlike create and update, delete passes no parent to the service; the tag is
            // addressed by its id alone, after the membership check.
            tagService.deleteTag(tagId, userId, devId);
            return ResponseEntity.ok("Deleted successfully");
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TAG_DELETE"));
        }
    }

    // READ ALL by parent, respecting server-side permission checks
    @GetMapping("/by-parent")
    @Operation(summary = "List all Tags by parent")
    public ResponseEntity<Object> getTagsByParent(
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
            // Listing requires only VIEW, while every write handler requires EDIT.
            if (!checkAccess(userId, parentId, AccessRight.VIEW)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission on parent", "ERR403"));
            }

            List<com.eldanix.model.Tag> tags = tagService.findByParent(parentType, UUID.fromString(parentId));
            return ResponseEntity.ok(tags);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TAG_LIST"));
        }
    }


    /**
     * The user id is sent to `hasPermission` as a string, while the parent id is parsed into a
     * UUID.
     */
    private boolean checkAccess(UUID userId, String parentId, AccessRight right) {
        return accessManager.hasPermission(userId.toString(), UUID.fromString(parentId), right);
    }

    private boolean belongsToParent(UUID tagId, String parentType, String parentId) {
        // Loads every tag under the parent and scans it for the id. For example, tag T listed
        // under parent P gives true for P and false for any other parent. A null list counts as
        // not belonging and leads to 403.
        List<com.eldanix.model.Tag> tags = tagService.findByParent(parentType, UUID.fromString(parentId));
        return tags != null && tags.stream().anyMatch(t -> tagId.equals(t.getId()));
    }

    private void assignDefaultAccess(com.eldanix.model.Tag savedTag, UUID userId, UUID devId) {
        // Both entries are keyed by the new tag's id, not the parent's, and each call passes null
        // as its third argument.
        accessManager.createRole(savedTag.getId(), userId, null, RoleType.mO, devId);
        accessManager.createPermission(savedTag.getId(), userId, null,
                AccessRight.EDIT, AccessType.PRIVATE, List.of(AccessMethod.NONE), devId);
    }

    @Data
    public static class TagRequest {
        private String name;
        private String color;
        private String icon;
        /**
         * A primitive int, so it can never be null and defaults to 0 when the body omits it.
         */
        private int order;
    }
}
