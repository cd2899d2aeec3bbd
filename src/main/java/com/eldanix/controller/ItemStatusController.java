package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.RoleType;
import com.eldanix.model.ItemStatus;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ItemStatusService;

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
@RequestMapping("/v1/item-statuses")
@Tag(name = "Item Statuses", description = "Endpoints for creating/updating/deleting task statuses of projects")
@RequiredArgsConstructor
public class ItemStatusController {

    private final ItemStatusService itemStatusService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;

    @PostMapping
    @Operation(summary = "Create a new Item Status")
    public ResponseEntity<Object> create(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody ItemStatusRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            if (denied != null) return denied;
            UUID userId = currentUser.getId();
            UUID devId = deviceIdResolver.resolve(deviceId);
            ItemStatus created = itemStatusService.createStatus(parentType, UUID.fromString(parentId),
                    request.getName(), request.getIcon(), request.getPattern(), request.getGroup(),
                    request.getOrder(), userId, devId);
            accessManager.createRole(created.getId(), userId, null, RoleType.mO, devId);
            accessManager.createPermission(created.getId(), userId, null,
                    AccessRight.EDIT, AccessType.PRIVATE, List.of(AccessMethod.NONE), devId);
            return ResponseEntity.ok(created);
        } catch (Exception e) {
            return error(e, "ERR_ITEM_STATUS_CREATE");
        }
    }

    @PutMapping("/{id}")
    @Operation(summary = "Update an existing Item Status")
    public ResponseEntity<Object> update(
            @PathVariable("id") UUID id,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody ItemStatusRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            if (denied == null) denied = notOfParent(id, parentType, parentId);
            if (denied != null) return denied;
            ItemStatus updated = itemStatusService.updateStatus(id, parentType, UUID.fromString(parentId),
                    request.getName(), request.getIcon(), request.getPattern(), request.getGroup(),
                    request.getOrder(), currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            return error(e, "ERR_ITEM_STATUS_UPDATE");
        }
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "Delete an Item Status")
    public ResponseEntity<Object> delete(
            @PathVariable("id") UUID id,
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            if (denied == null) denied = notOfParent(id, parentType, parentId);
            if (denied != null) return denied;
            itemStatusService.deleteStatus(id, currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return ResponseEntity.ok("Deleted successfully");
        } catch (Exception e) {
            return error(e, "ERR_ITEM_STATUS_DELETE");
        }
    }

    @PostMapping("/batch")
    @Operation(summary = "Create or update several Item Statuses of one parent")
    public ResponseEntity<Object> upsertBatch(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody List<ItemStatusService.BatchUpsertInput> inputs,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.EDIT);
            if (denied == null && inputs != null) {
                for (ItemStatusService.BatchUpsertInput in : inputs) {
                    if (denied == null && in != null && in.id() != null) denied = notOfParent(in.id(), parentType, parentId);
                }
            }
            if (denied != null) return denied;
            return ResponseEntity.ok(itemStatusService.upsertBatch(parentType, UUID.fromString(parentId),
                    inputs, currentUser.getId(), deviceIdResolver.resolve(deviceId)));
        } catch (Exception e) {
            return error(e, "ERR_ITEM_STATUS_BATCH");
        }
    }

    @GetMapping("/by-parent")
    @Operation(summary = "List all Item Statuses by parent")
    public ResponseEntity<Object> getByParent(
            @RequestParam("parentType") String parentType,
            @RequestParam("parentId") String parentId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            ResponseEntity<Object> denied = denied(currentUser, parentId, AccessRight.VIEW);
            if (denied != null) return denied;
            return ResponseEntity.ok(itemStatusService.findByParent(UUID.fromString(parentId), parentType));
        } catch (Exception e) {
            return error(e, "ERR_ITEM_STATUS_LIST");
        }
    }

    /** 403 when there is no user or no {@code right} on the parent; null when allowed. */
    private ResponseEntity<Object> denied(UserPrincipal currentUser, String parentId, AccessRight right) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }
        if (!accessManager.hasPermission(currentUser.getId().toString(), UUID.fromString(parentId), right)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No " + right + " permission on parent", "ERR403"));
        }
        return null;
    }

    private ResponseEntity<Object> notOfParent(UUID id, String parentType, String parentId) {
        boolean belongs = itemStatusService.findByParent(UUID.fromString(parentId), parentType).stream()
                .anyMatch(t -> id.equals(t.getId()));
        return belongs ? null : ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Item status does not belong to parent", "ERR403"));
    }

    private ResponseEntity<Object> error(Exception e, String code) {
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, e.getMessage(), code));
    }

    @Data
    public static class ItemStatusRequest {
        private String name;
        private String icon;
        private String pattern;
        private String group;
        private int order;
    }
}
