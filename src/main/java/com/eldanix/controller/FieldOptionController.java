/*
 * Exposes create, update, delete and list endpoints for the options of one custom field, whose id
 * is taken from the URL path. Each handler first answers 403 when there is no current user, then
 * checks access on the parent field through hasProjectAccess. That check loads the field and its
 * locations and asks CustomFieldAccess, needing manage rights for writes and view rights for
 * listing. The write handlers resolve the optional deviceId and pass it with the user id to
 * FieldOptionService, and creation then gives the creator a role and a private edit permission on
 * the new option. CustomFieldValidationException keeps its own status and code, while any other
 * exception becomes 500 with a code specific to the endpoint.
 */
package com.eldanix.controller;

import com.eldanix.customfield.CustomFieldAccess;
import com.eldanix.customfield.CustomFieldLocationService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;
import com.eldanix.model.RoleType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.CustomFieldService;
import com.eldanix.service.FieldOptionService;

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
@RequestMapping("/v1/custom-fields/{fieldId}/options")
@Tag(name = "Field Options", description = "Endpoints for creating/updating/deleting FieldOptions for a CustomField")
@RequiredArgsConstructor
public class FieldOptionController {

    private final FieldOptionService fieldOptionService;
    /**
     * Used only inside hasProjectAccess, to load the parent field before the permission check.
     */
    private final CustomFieldService customFieldService;
    /**
     * Used only by assignDefaultAccess, to record the role and permission for a newly created
     * option.
     */
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Supplies the field's locations, which CustomFieldAccess weighs together with the field
     * itself.
     */
    private final CustomFieldLocationService locationService;
    private final CustomFieldAccess fieldAccess;

    /**
     * Write handlers call this only after the access check has passed. The list handler never
     * calls it.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    // -------------------------------------------------------------------------
    // 1) Create new FieldOption
    // POST /v1/custom-fields/{fieldId}/options?deviceId=...
    // -------------------------------------------------------------------------
    @PostMapping
    @Operation(summary = "Create a new FieldOption")
    public ResponseEntity<Object> createFieldOption(
            @PathVariable String fieldId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody FieldOptionRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        loggingService.logInfo("createFieldOption called. fieldId=" + fieldId);

        try {
            // None of these handlers carries a PreAuthorize rule, so this check is what turns away
            // a request without a resolved user. It answers 403 with ERR403 instead of failing on
            // getId.
            if (currentUser == null) {
                loggingService.logInfo("User not authenticated");
                return ResponseEntity
                        .status(HttpStatus.FORBIDDEN)
                        .body(new com.eldanix.payload.response.ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            // The path id is parsed here for the access check. A malformed value throws
            // IllegalArgumentException, which falls into the generic branch as 500 with the
            // exception's message. A denial returns before the device id is resolved or anything
            // is written.
            if (!hasProjectAccess(userId, UUID.fromString(fieldId), AccessRight.EDIT)) {
                return forbidden();
            }
            UUID devId = resolveDeviceId(deviceId);
            // The string is parsed a second time, which gives the same UUID the access check used.
            UUID fieldUUID = UUID.fromString(fieldId);

            // Absent JSON fields arrive as null, except order, which is a primitive and so
            // defaults to 0.
            FieldOption created = fieldOptionService.createOption(
                    fieldUUID,
                    request.getIcon(),
                    request.getColor(),
                    request.getOrder(),
                    request.getLabel(),
                    userId,
                    devId
            );

            // Assign default access
            assignDefaultAccess(created, userId, devId);

            // The option is returned only after both access records exist. A failure inside
            // assignDefaultAccess also ends in the generic 500 branch.
            return ResponseEntity.ok(created);

        } catch (CustomFieldValidationException ex) {
            // A validation failure keeps the HTTP status and error code carried by the exception,
            // rather than the fixed 500.
            return ResponseEntity.status(ex.getStatus())
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
        } catch (Exception ex) {
            // Unlike the favorites endpoints, the raw exception message is echoed to the client
            // next to the endpoint-specific code.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(
                            false, ex.getMessage(), "ERR_FIELD_OPTION_CREATE"));
        }
    }

    // -------------------------------------------------------------------------
    // 2) Update FieldOption
    // PUT /v1/custom-fields/{fieldId}/options/{optionId}?deviceId=...
    // -------------------------------------------------------------------------
    @PutMapping("/{optionId}")
    @Operation(summary = "Update an existing FieldOption")
    public ResponseEntity<Object> updateFieldOption(
            @PathVariable String fieldId,
            @PathVariable UUID optionId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestBody FieldOptionRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        loggingService.logInfo("updateFieldOption called. fieldId=" + fieldId + ", optionId=" + optionId);

        try {
            if (currentUser == null) {
                loggingService.logInfo("User not authenticated");
                return ResponseEntity
                        .status(HttpStatus.FORBIDDEN)
                        .body(new com.eldanix.payload.response.ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            // Updating needs the same manage right as creating, checked on the parent field rather
            // than on the option.
            if (!hasProjectAccess(userId, UUID.fromString(fieldId), AccessRight.EDIT)) {
                return forbidden();
            }
            UUID devId = resolveDeviceId(deviceId);
            UUID fieldUUID = UUID.fromString(fieldId);

            // The service receives both the option id and the field id. No new role or permission
            // is created on update.
            FieldOption updated = fieldOptionService.updateOption(
                    optionId,
                    fieldUUID,
                    request.getIcon(),
                    request.getColor(),
                    request.getOrder(),
                    request.getLabel(),
                    userId,
                    devId
            );
            return ResponseEntity.ok(updated);

        } catch (CustomFieldValidationException ex) {
            return ResponseEntity.status(ex.getStatus())
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(
                            false, ex.getMessage(), "ERR_FIELD_OPTION_UPDATE"));
        }
    }

    // -------------------------------------------------------------------------
    // 3) Delete FieldOption
    // DELETE /v1/custom-fields/{fieldId}/options/{optionId}?deviceId=...
    // -------------------------------------------------------------------------
    @DeleteMapping("/{optionId}")
    @Operation(summary = "Delete a FieldOption")
    public ResponseEntity<Object> deleteFieldOption(
            @PathVariable String fieldId,
            @PathVariable UUID optionId,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        loggingService.logInfo("deleteFieldOption called. fieldId=" + fieldId + ", optionId=" + optionId);

        try {
            if (currentUser == null) {
                loggingService.logInfo("User not authenticated");
                return ResponseEntity
                        .status(HttpStatus.FORBIDDEN)
                        .body(new com.eldanix.payload.response.ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            if (!hasProjectAccess(userId, UUID.fromString(fieldId), AccessRight.EDIT)) {
                return forbidden();
            }
            UUID devId = resolveDeviceId(deviceId);

            // The field id from the path goes with the option id, so the service can relate the
            // option to that field.
            fieldOptionService.deleteOption(optionId, UUID.fromString(fieldId), userId, devId);

            // Success answers with a plain text body, not a JSON object.
            return ResponseEntity.ok("FieldOption deleted");

        } catch (CustomFieldValidationException ex) {
            return ResponseEntity.status(ex.getStatus())
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(
                            false, ex.getMessage(), "ERR_FIELD_OPTION_DELETE"));
        }
    }

    // -------------------------------------------------------------------------
    // 4) List FieldOptions by Field
    // GET /v1/custom-fields/{fieldId}/options
    // -------------------------------------------------------------------------
    @GetMapping
    @Operation(summary = "List all FieldOptions for a given CustomField")
    public ResponseEntity<Object> listFieldOptions(
            @PathVariable String fieldId,
            @CurrentUser UserPrincipal currentUser
    ) {
        loggingService.logInfo("listFieldOptions called. fieldId=" + fieldId);

        try {
            if (currentUser == null) {
                loggingService.logInfo("User not authenticated");
                return ResponseEntity
                        .status(HttpStatus.FORBIDDEN)
                        .body(new com.eldanix.payload.response.ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            // VIEW selects canView in hasProjectAccess, so reading the options needs less than
            // editing them.
            if (!hasProjectAccess(currentUser.getId(), UUID.fromString(fieldId), AccessRight.VIEW)) {
                return forbidden();
            }
            UUID fieldUUID = UUID.fromString(fieldId);

            // No device id is resolved here because listing changes nothing.
            List<FieldOption> list = fieldOptionService.findByCustomFieldId(fieldUUID);

            // An empty result still answers 200 with an empty JSON array, and the log shows 0
            // items.
            loggingService.logInfo("listFieldOptions returning " + list.size() + " items for fieldId=" + fieldId);
            return ResponseEntity.ok(list);

        } catch (CustomFieldValidationException ex) {
            return ResponseEntity.status(ex.getStatus())
                    .body(new com.eldanix.payload.response.ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(
                            false, ex.getMessage(), "ERR_FIELD_OPTION_LIST"));
        }
    }

    // ------------------------------------------------------------------------
    // Assign Default Access
    // ------------------------------------------------------------------------
    private void assignDefaultAccess(FieldOption savedFieldOption, UUID userId, UUID devId) {
        // Called only from createFieldOption, after the service has returned the saved option,
        // since the role and permission are keyed by its id.
        loggingService.logInfo("Assigning default access. fieldOptionId="
                + savedFieldOption.getId() + ", userId=" + userId + ", deviceId=" + devId);

        // Create Role for the option "mO"
        accessManager.createRole(
                savedFieldOption.getId(),
                userId,
                null,
                RoleType.mO,
                devId
        );

        // Create default private edit permission
        List<AccessMethod> chain = new ArrayList<>();
        // The access-method chain passed to the permission holds exactly one element, NONE.
        chain.add(AccessMethod.NONE);

        AccessType accessType = AccessType.PRIVATE;

        // The permission is created after the role with the same option id, user id, null argument
        // and device id, granting EDIT with the PRIVATE access type.
        accessManager.createPermission(
                savedFieldOption.getId(),
                userId,
                null,
                AccessRight.EDIT,
                accessType,
                chain,
                devId
        );
    }

    /** Looks up the parent field and checks view access (VIEW) or manage access (otherwise) on it. */
    private boolean hasProjectAccess(UUID userId, UUID fieldId, AccessRight requiredRight) {
        // The field is loaded by id before any right is weighed, so a failure here ends the
        // request before any check or write.
        CustomField field = customFieldService.requireField(fieldId);
        List<CustomFieldLocationService.Location> locations = locationService.locationsOf(field);
        // Only VIEW maps to canView, and every other right maps to canManage. For example, the
        // EDIT requests from the write handlers go to canManage.
        return requiredRight == AccessRight.VIEW
                ? fieldAccess.canView(userId, field, locations)
                : fieldAccess.canManage(userId, field, locations);
    }

    /**
     * Shares the ERR403 code with the unauthenticated responses, but its message says there is no
     * access to the field.
     */
    private static ResponseEntity<Object> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new com.eldanix.payload.response.ApiErrorResponse(false, "No access to the field", "ERR403"));
    }

    /**
     * Request body for creating/updating a FieldOption.
     * Example JSON:
     * {
     *   "icon": 9997,
     *   "color": "#ff0000",
     *   "order": 2,
     *   "label": "High Priority"
     * }
     */
    @Data
    public static class FieldOptionRequest {
        /**
         * A boxed Long, so an omitted icon stays null instead of becoming 0.
         */
        private Long icon;
        private String color;
        /**
         * A primitive int, so a request without "order" binds as 0 and cannot be told apart from
         * an explicit 0.
         */
        private int order;
        private String label;

        /**
         * An explicit no-argument constructor, so the JSON body can be bound by creating an empty
         * instance and setting its fields.
         */
        public FieldOptionRequest() { }
    }
}
