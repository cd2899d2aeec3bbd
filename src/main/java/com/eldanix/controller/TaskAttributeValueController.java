/*
 * Exposes REST endpoints to create or update, vote on, list and delete custom-field values
 * attached to a task. Every handler runs in the same order: reject a missing principal with 403,
 * parse taskId, check the caller's right on that task through accessManager (EDIT for writes and
 * votes, VIEW for listing), then convert request strings into UUIDs and domain objects and hand
 * them to taskAttrValueService. Write calls also pass a device id resolved from the optional
 * deviceId parameter. Results that include voters go through hiddenVoters.mask with the caller's
 * id before they are returned. Failures come back as ApiErrorResponse bodies instead of
 * propagating as exceptions.
 */
package com.eldanix.controller;

import com.eldanix.customfield.HiddenVoters;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.TaskAttributeValueService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/workspaces/{workspaceId}/tasks/{taskId}/attributes")
@Tag(name = "Task Attributes", description = "Manage CustomField values for tasks")
@RequiredArgsConstructor
public class TaskAttributeValueController {

    /**
     * These are injected through the Lombok-generated constructor and are the controller's only
     * state, so handlers share nothing between requests.
     */
    private final TaskAttributeValueService taskAttrValueService;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    private final HiddenVoters hiddenVoters;

    /**
     * This is the single delegation point that turns the optional deviceId query parameter, which
     * may be null, into the UUID passed to the service's write calls.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    /**
     * This is the wire format for one value and every field is a string. createOrUpdateValues
     * parses id into a UUID and passes customFieldId and value through as given.
     */
    @Data
    public static class TaskAttributeValueRequest {
        private String id;
        private String customFieldId;
        private String value;
    }

    /**
     * This is the body of the DELETE call. A null body or a null ids list results in an empty id
     * list reaching the service.
     */
    @Data
    public static class DeleteRequest {
        private List<String> ids;
    }

    @Operation(summary = "Create or update attribute values for a task")
    @PostMapping
    public ResponseEntity<Object> createOrUpdateValues(
            @RequestParam("parentType") String parentType,
            @PathVariable String workspaceId,
            @PathVariable String taskId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody List<TaskAttributeValueRequest> requestList,
            @CurrentUser UserPrincipal currentUser) {

        // The count is computed null-safely because this log line runs before the body is
        // validated.
        loggingService.logInfo("createOrUpdateValues called. workspaceId=" + workspaceId
                + ", taskId=" + taskId
                + ", requestCount=" + (requestList != null ? requestList.size() : 0));
        try {
            if (currentUser == null) {
                loggingService.logInfo("No currentUser -> returning 403");
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            // A malformed taskId makes UUID.fromString throw IllegalArgumentException, which the
            // generic catch turns into a 500 with code ERR_TASK_ATTRIBUTE.
            UUID tId = UUID.fromString(taskId);

            // Permission is checked before the device id is resolved or any request item is
            // parsed, so a caller without rights triggers no further work.
            boolean canEdit = accessManager.hasPermission(userId.toString(), tId, AccessRight.EDIT);
            if (!canEdit) {
                loggingService.logInfo("No EDIT permission for userId=" + userId + ", taskId=" + taskId);
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on this task", "ERR403"));
            }

            UUID devId = resolveDeviceId(deviceId);

            List<TaskAttributeValue> toSave = new ArrayList<>();
            // A null body yields an empty list, which is still passed to the service instead of
            // returning early.
            if (requestList != null) {
                for (TaskAttributeValueRequest req : requestList) {
                    var val = new TaskAttributeValue();
                    // A missing id stays null. A present id must parse as a UUID, otherwise the
                    // exception aborts the whole batch before the service is called, so no item of
                    // the batch reaches it.
                    val.setId(req.getId() != null ? UUID.fromString(req.getId()) : null);
                    val.setCustomFieldId(req.getCustomFieldId());
                    val.setValue(req.getValue());
                    // Every incoming value is sent with the deleted flag cleared, so removal has
                    // to go through deleteValues.
                    val.setDeleted(false);
                    toSave.add(val);
                }
            }

            taskAttrValueService.createOrUpdateValues(parentType, tId, toSave, userId, devId);
            loggingService.logInfo("createOrUpdateValues completed successfully, count=" + toSave.size());
            return ResponseEntity.ok("Task attribute values created/updated");
        } catch (CustomFieldValidationException e) {
            return ResponseEntity.status(e.getStatus())
                    .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TASK_ATTRIBUTE"));
        }
    }

    @Operation(summary = "Toggle the current user's vote in a voting field")
    @PostMapping("/{fieldId}/vote")
    public ResponseEntity<Object> toggleVote(
            @PathVariable String workspaceId,
            @PathVariable String taskId,
            @PathVariable UUID fieldId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @CurrentUser UserPrincipal currentUser) {
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            UUID tId = UUID.fromString(taskId);

            boolean canEdit = accessManager.hasPermission(userId.toString(), tId, AccessRight.EDIT);
            if (!canEdit) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on this task", "ERR403"));
            }

            // Spring has already converted fieldId to a UUID before the method runs, so only
            // taskId can fail parsing inside the try block. The service returns the voter list as
            // it stands after the toggle, and the device id is resolved inline here.
            java.util.List<UUID> voters = taskAttrValueService.toggleVote(tId, fieldId, userId, resolveDeviceId(deviceId));
            // The voter ids are masked per field and per requesting user, then wrapped in a
            // single-key JSON object such as {"voters": [...]}.
            return ResponseEntity.ok(Map.of("voters", hiddenVoters.mask(fieldId, voters, userId)));
        } catch (CustomFieldValidationException ex) {
            return ResponseEntity.status(ex.getStatus())
                    .body(new ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TASK_ATTRIBUTE_VOTE"));
        }
    }

    @Operation(summary = "List all attribute values for a task")
    @GetMapping
    public ResponseEntity<Object> listValues(
            @PathVariable String workspaceId,
            @PathVariable String taskId,
            @CurrentUser UserPrincipal currentUser) {

        loggingService.logInfo("listValues called. workspaceId=" + workspaceId + ", taskId=" + taskId);
        try {
            if (currentUser == null) {
                loggingService.logInfo("No currentUser -> returning 403");
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            UUID tId = UUID.fromString(taskId);

            // Listing needs only VIEW, while the other three handlers require EDIT.
            boolean canView = accessManager.hasPermission(userId.toString(), tId, AccessRight.VIEW);
            if (!canView) {
                loggingService.logInfo("No VIEW permission for userId=" + userId + ", taskId=" + taskId);
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission on this task", "ERR403"));
            }

            // There is no CustomFieldValidationException catch in this handler, so any failure
            // from the service or from masking returns 500 with ERR_TASK_ATTRIBUTE_LIST.
            var list = taskAttrValueService.findValuesForParent(tId);
            // The list is replaced by the masked result, and that masked list is what the next
            // line counts and what the response returns.
            list = hiddenVoters.mask(list, userId);
            loggingService.logInfo("listValues returning " + list.size() + " items for taskId=" + taskId);
            return ResponseEntity.ok(list);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TASK_ATTRIBUTE_LIST"));
        }
    }

    @Operation(summary = "Delete task attribute values by ID array")
    @DeleteMapping
    public ResponseEntity<Object> deleteValues(
            @PathVariable String workspaceId,
            @PathVariable String taskId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody DeleteRequest delReq,
            @CurrentUser UserPrincipal currentUser) {

        loggingService.logInfo("deleteValues called. workspaceId=" + workspaceId
                + ", taskId=" + taskId
                + ", IDs count=" + (delReq != null && delReq.getIds() != null ? delReq.getIds().size() : 0));
        try {
            if (currentUser == null) {
                loggingService.logInfo("No currentUser -> returning 403");
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            UUID tId = UUID.fromString(taskId);

            boolean canEdit = accessManager.hasPermission(userId.toString(), tId, AccessRight.EDIT);
            if (!canEdit) {
                loggingService.logInfo("No EDIT permission for userId=" + userId + ", taskId=" + taskId);
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission on this task", "ERR403"));
            }

            // All ids are parsed before the device id is resolved. One bad string such as "abc"
            // throws before the service is called and produces a 500.
            List<UUID> ids = new ArrayList<>();
            if (delReq != null && delReq.getIds() != null) {
                for (String strId : delReq.getIds()) {
                    ids.add(UUID.fromString(strId));
                }
            }

            UUID devId = resolveDeviceId(deviceId);
            taskAttrValueService.deleteValues(tId, ids, userId, devId);
            // The logged count is the number of ids requested, not a number reported back by the
            // service.
            loggingService.logInfo("deleteValues completed. Deleted count=" + ids.size());
            return ResponseEntity.ok("Task attribute values deleted");
        } catch (CustomFieldValidationException e) {
            return ResponseEntity.status(e.getStatus())
                    .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TASK_ATTRIBUTE_DELETE"));
        }
    }
}
