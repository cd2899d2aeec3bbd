/*
 * REST endpoints read and change the custom fields and field values attached to a page. Every
 * handler goes through guarded, which rejects a missing principal and checks VIEW or EDIT on the
 * page through the access manager. Only then does it run the handler's supplier, returning a 200
 * for its result or an error response for its exception. Reads filter what the caller may see:
 * field listings drop hidden fields, and value listings and vote results pass through voter
 * masking for the caller. Writes reuse request types from the task attribute controller and tag
 * each change with a resolved device id.
 */
package com.eldanix.controller;

import com.eldanix.customfield.CustomFieldLocationService;
import com.eldanix.customfield.HiddenFields;
import com.eldanix.customfield.HiddenVoters;
import com.eldanix.customfield.PageFieldScope;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.CustomFieldWithOptionsDTO;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.CustomField;
import com.eldanix.model.ParentType;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.FieldOptionService;
import com.eldanix.service.TaskAttributeValueService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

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
@RequestMapping("/v1/workspaces/{workspaceId}/pages/{pageId}")
@RequiredArgsConstructor
@Tag(name = "Page Attributes", description = "Custom fields and their values on pages")
public class PageAttributeValueController {

    private final TaskAttributeValueService valueService;
    private final PageFieldScope pageFieldScope;
    private final CustomFieldLocationService locationService;
    private final FieldOptionService fieldOptionService;
    private final AccessManager accessManager;
    private final HiddenVoters hiddenVoters;
    private final HiddenFields hiddenFields;
    private final DeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;

    @Operation(summary = "List custom fields shown on a page, with options")
    @GetMapping("/fields")
    public ResponseEntity<Object> listFields(@PathVariable UUID pageId,
                                             @CurrentUser UserPrincipal currentUser) {
        // Only VIEW is needed. Fields are first narrowed to those visible on this page, then their
        // locations are loaded in one batch call keyed by field id.
        return guarded(currentUser, pageId, AccessRight.VIEW, "ERR_PAGE_FIELD_LIST", () -> {
            List<CustomField> fields = hiddenFields.visible(pageFieldScope.fieldsOf(pageId), pageId);
            Map<UUID, List<CustomFieldLocationService.Location>> locations = locationService.locationsOf(fields);
            List<com.eldanix.dto.CustomFieldWithOptionsDTO> result = new ArrayList<>();
            for (CustomField f : fields) {
                // Options are fetched once per field, so a page with five visible fields makes
                // five option lookups.
                com.eldanix.dto.CustomFieldWithOptionsDTO dto = new com.eldanix.dto.CustomFieldWithOptionsDTO(
                        f, fieldOptionService.findByCustomFieldId(f.getId()));
                // A field with no location entry gets an empty list rather than null.
                dto.setLocations(locations.getOrDefault(f.getId(), List.of()));
                result.add(dto);
            }
            return result;
        });
    }

    @Operation(summary = "List attribute values of a page")
    @GetMapping("/attributes")
    public ResponseEntity<Object> listValues(@PathVariable UUID pageId,
                                             @CurrentUser UserPrincipal currentUser) {
        // Values are masked for the caller's id inside the supplier, so a masking failure is
        // reported with this endpoint's error code.
        return guarded(currentUser, pageId, AccessRight.VIEW, "ERR_PAGE_ATTRIBUTE_LIST",
                () -> hiddenVoters.mask(valueService.findValuesForParent(pageId), currentUser.getId()));
    }

    @Operation(summary = "Create or update attribute values of a page")
    @PostMapping("/attributes")
    public ResponseEntity<Object> saveValues(@PathVariable UUID pageId,
                                             @RequestParam(value = "deviceId", required = false) String deviceId,
                                             @RequestBody List<TaskAttributeValueController.TaskAttributeValueRequest>
                                                     requestList,
                                             @CurrentUser UserPrincipal currentUser) {
        // Needs EDIT. A null body is treated as an empty list, so the service is still called with
        // no values.
        return guarded(currentUser, pageId, AccessRight.EDIT, "ERR_PAGE_ATTRIBUTE", () -> {
            List<TaskAttributeValue> values = new ArrayList<>();
            for (TaskAttributeValueController.TaskAttributeValueRequest req :
                    requestList == null ? List.<TaskAttributeValueController.TaskAttributeValueRequest>of() : requestList) {
                TaskAttributeValue value = new TaskAttributeValue();
                // A missing id marks a new value. A malformed id string makes UUID.fromString
                // throw, which guarded answers with a 500 and ERR_PAGE_ATTRIBUTE before anything
                // is saved.
                value.setId(req.getId() != null ? UUID.fromString(req.getId()) : null);
                value.setCustomFieldId(req.getCustomFieldId());
                value.setValue(req.getValue());
                values.add(value);
            }
            // The parent type goes in as the enum name string here, whereas toggleVote passes the
            // enum itself.
            valueService.createOrUpdateValues(ParentType.PAGE.name(), pageId, values,
                    currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return "Page attribute values created/updated";
        });
    }

    @Operation(summary = "Toggle the current user's vote in a voting field of a page")
    @PostMapping("/attributes/{fieldId}/vote")
    public ResponseEntity<Object> toggleVote(@PathVariable UUID pageId,
                                             @PathVariable UUID fieldId,
                                             @RequestParam(value = "deviceId", required = false) String deviceId,
                                             @CurrentUser UserPrincipal currentUser) {
        // Voting needs EDIT, so a user with only VIEW gets 403. The returned voter list is masked
        // per field for the caller.
        return guarded(currentUser, pageId, AccessRight.EDIT, "ERR_PAGE_ATTRIBUTE_VOTE", () -> {
            List<UUID> voters = valueService.toggleVote(ParentType.PAGE, pageId, fieldId,
                    currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return Map.of("voters", hiddenVoters.mask(fieldId, voters, currentUser.getId()));
        });
    }

    @Operation(summary = "Delete attribute values of a page by ID array")
    @DeleteMapping("/attributes")
    public ResponseEntity<Object> deleteValues(@PathVariable UUID pageId,
                                               @RequestParam(value = "deviceId", required = false) String deviceId,
                                               @RequestBody TaskAttributeValueController.DeleteRequest delReq,
                                               @CurrentUser UserPrincipal currentUser) {
        return guarded(currentUser, pageId, AccessRight.EDIT, "ERR_PAGE_ATTRIBUTE_DELETE", () -> {
            List<UUID> ids = new ArrayList<>();
            // A null body or null ids list still calls the service with an empty list. Any
            // malformed id aborts the whole request through the 500 path in guarded before
            // deletion starts.
            if (delReq != null && delReq.getIds() != null) {
                delReq.getIds().forEach(id -> ids.add(UUID.fromString(id)));
            }
            valueService.deleteValues(pageId, ids, currentUser.getId(), deviceIdResolver.resolve(deviceId));
            return "Page attribute values deleted";
        });
    }

    /** Checks the caller's access right on the page, runs the action and maps failures to error responses. */
    private ResponseEntity<Object> guarded(UserPrincipal currentUser, UUID pageId, AccessRight right,
                                           String errorCode, Supplier<Object> action) {
        // A missing principal yields 403, not 401, before any permission lookup.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }
        // Permission is checked against the user id in string form, and the denial message embeds
        // the string form of the required right.
        if (!accessManager.hasPermission(currentUser.getId().toString(), pageId, right)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No " + right + " permission on this page", "ERR403"));
        }
        try {
            // Whatever the supplier returns becomes the 200 body, whether a list, a map or a plain
            // message string.
            return ResponseEntity.ok(action.get());
        } catch (CustomFieldValidationException e) {
            // Validation failures carry their own HTTP status and code, so they are caught before
            // the generic handler.
            return ResponseEntity.status(e.getStatus())
                    .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
        } catch (Exception e) {
            // Any other exception is logged and answered with a 500, carrying its message and the
            // endpoint-specific error code that the caller passed in.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), errorCode));
        }
    }
}
