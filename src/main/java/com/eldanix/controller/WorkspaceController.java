/*
 * Serves the /v1/workspaces REST endpoints. Each handler takes the authenticated principal,
 * resolves input such as an alias or a device id, passes the work to a service, and turns known
 * exceptions into an HTTP status with an ApiErrorResponse body. The hierarchy tree is the one
 * handler that returns a map with an error key instead. Leaving a workspace, reading the hierarchy
 * tree and listing the user's workspaces first ask optional desktop remote-first services, looked
 * up per request through ObjectProviders; when there is no bean or the Optional is empty, the
 * local services are used. Item deletion runs inside its own transaction, and findCause lets two
 * handlers recognise a query-budget error hidden inside a rollback exception.
 */
package com.eldanix.controller;

import com.eldanix.desktop.sync.DesktopRemoteFirstWorkspaceLeaveService;
import com.eldanix.desktop.sync.DesktopRemoteFirstWorkspaceReadService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.exception.AliasAlreadyExistsException;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbQueryBudgetExceededException;
import com.eldanix.model.ParentType;
import com.eldanix.model.PublicAlias;
import com.eldanix.payload.request.CreateWorkspaceRequest;
import com.eldanix.payload.request.UpdateWorkspaceRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.HierarchyNodeResponse;
import com.eldanix.payload.response.MinimalWorkspaceResponse;
import com.eldanix.payload.response.WorkspaceResponse;
import com.eldanix.payload.response.WorkspaceUsageSummaryResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.security.WorkspaceTokenScopeFilter;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.PublicAliasService;
import com.eldanix.service.UserService;
import com.eldanix.service.WorkspaceQuotaService;
import com.eldanix.service.WorkspaceService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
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
 * Every handler body sits in a try block that ends in a catch of Exception, so failures raised
 * inside a handler come back as a response built here instead of propagating. Binding errors, such
 * as a malformed UUID path variable, happen before the handler runs.
 */
@RestController
@RequestMapping("/v1/workspaces")
@Tag(name = "Workspaces", description = "Endpoints for workspace management")
public class WorkspaceController {

    private final WorkspaceService workspaceService;
    private final LoggingService loggingService;
    private final UserService userService;
    private final PublicAliasService publicAliasService;
    private final AttachmentService attachmentService;
    private final DeviceIdResolver deviceIdResolver;
    private final WorkspaceQuotaService workspaceQuotaService;
    /**
     * Optional bean. getIfAvailable returns null when no such bean is defined, and the
     * remote-first read path is then skipped.
     */
    private final ObjectProvider<DesktopRemoteFirstWorkspaceReadService> desktopWorkspaceReadProvider;
    /**
     * Optional bean as well. When it is absent, or returns an empty Optional, leaving goes
     * straight to workspaceService.
     */
    private final ObjectProvider<DesktopRemoteFirstWorkspaceLeaveService> desktopWorkspaceLeaveProvider;


    /**
     * Spring calls this with the service beans. Taking ObjectProviders instead of the services
     * themselves lets the controller start even when the desktop remote-first services are not
     * defined.
     */
    public WorkspaceController(
            WorkspaceService workspaceService,
            UserService userService,
            LoggingService loggingService,
            PublicAliasService publicAliasService,
            AttachmentService attachmentService,
            DeviceIdResolver deviceIdResolver,
            WorkspaceQuotaService workspaceQuotaService,
            ObjectProvider<DesktopRemoteFirstWorkspaceReadService> desktopWorkspaceReadProvider,
            ObjectProvider<DesktopRemoteFirstWorkspaceLeaveService> desktopWorkspaceLeaveProvider
    ) {
        this.workspaceService = workspaceService;
        this.userService = userService;
        this.loggingService = loggingService;
        this.publicAliasService = publicAliasService;
        this.attachmentService = attachmentService;
        this.deviceIdResolver = deviceIdResolver;
        this.workspaceQuotaService = workspaceQuotaService;
        this.desktopWorkspaceReadProvider = desktopWorkspaceReadProvider;
        this.desktopWorkspaceLeaveProvider = desktopWorkspaceLeaveProvider;
    }

    /**
     * Turns the optional deviceId query value into a UUID through DeviceIdResolver. The raw string
     * is handed over unchanged, and it may be null.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    @PostMapping("/{workspaceId}/leave")
    @PreAuthorize("isAuthenticated()")

    public ResponseEntity<?> leaveWorkspace(
            @PathVariable UUID workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // The device id is resolved before the remote-first attempt, so an exception from the
            // resolver is handled by the catch blocks below and no remote service is tried.
            UUID devId = resolveDeviceId(deviceId);
            DesktopRemoteFirstWorkspaceLeaveService desktopLeave = desktopWorkspaceLeaveProvider.getIfAvailable();
            if (desktopLeave != null) {
                // The remote service gets the raw deviceId string, while the local path below uses
                // the resolved UUID. A present Optional is returned verbatim, including whatever
                // status it carries.
                Optional<ResponseEntity<Object>> remote = desktopLeave.leaveWorkspace(workspaceId, deviceId);
                if (remote.isPresent()) {
                    return remote.get();
                }
            }
            // Reached only when no remote service exists or it returned an empty Optional.
            workspaceService.leaveWorkspace(workspaceId, currentUser.getId(), devId);
            return ResponseEntity.ok(new ApiErrorResponse(true, "You have left the workspace successfully", "1"));
        } catch (IllegalMonitorStateException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "You are the only user in this workspace. You cannot leave.", "ERR_WORKSPACE_SINGLE"));
        } catch (NoSuchElementException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Workspace not found: " + workspaceId, "ERR_WORKSPACE_NOT_FOUND"));
        } catch (IllegalStateException e) {
            // The sole-owner conflict is the only failure branch in this handler that is not
            // logged.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "You are the only owner of this workspace. Transfer ownership before leaving.", "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while creating the workspace.", "ERR89"));
        }
    }

    @PostMapping("/{workspaceId}/kick")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> kickUserWorkspace(
            @PathVariable UUID workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestParam("userId") String userId) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // checkRateLimitAndPermissions returns null when the caller may proceed. Any non-null
            // response is returned as-is, and the kick is never attempted.
            ResponseEntity<Object> preCheck = workspaceService.checkRateLimitAndPermissions(currentUser.getId(), workspaceId);
            if (preCheck != null) return preCheck;
            // If userId is not a valid UUID, UUID.fromString throws IllegalArgumentException. No
            // specific catch takes it, so it ends in the 500 ERR89 branch.
            workspaceService.kickUserFromWorkspace(workspaceId, UUID.fromString(userId), currentUser.getId(), devId);


            return ResponseEntity.ok(new ApiErrorResponse(true, "User removed from workspace successfully", "1"));
        } catch (IllegalStateException e) {
            // Uses the same ERR4003 code that leave uses for its sole-owner case.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "Cannot kick the only owner of this workspace.", "ERR4003"));
        } catch (NoSuchElementException e) {
            // Unlike the other branches here, a missing workspace is not logged.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Workspace not found: " + workspaceId, "ERR_WORKSPACE_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while creating the workspace.", "ERR89"));
        }
    }


    /**
     * GET /v1/workspaces/raw/{id}
     * Возвращает DTO воркспейса
     */
    @GetMapping(value = "/raw/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get raw workspace as DTO by ID")
    public ResponseEntity<Object> getWorkspaceAsDTO(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id
    ) {
        try {
            // Returns the raw WorkspaceDTO instead of the WorkspaceResponse of the plain GET. The
            // whole principal goes to the service, which decides access and signals denial with
            // the checked IllegalAccessException that is mapped to 403.
            WorkspaceDTO dto = workspaceService.getRawWorkspaceById(id, currentUser);
            return ResponseEntity.ok(dto);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Workspace not found: " + id, "ERR_WORKSPACE_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logException(ex);

            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access to workspace: " + id, "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while creating the workspace.", "ERR89"));
        }
    }


    /**
     * POST /v1/workspaces
     * body: CreateWorkspaceRequest
     * отвечает WorkspaceResponse
     *
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")

    @Operation(summary = "Create a new workspace")
    public ResponseEntity<Object> createWorkspace(
            @RequestBody @Valid CreateWorkspaceRequest wsRequest,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // deviceId is passed on as the raw string, without the resolveDeviceId step that leave
            // and kick use.
            WorkspaceResponse response = workspaceService.createWorkspace(
                    wsRequest,
                    currentUser.getId(),
                    deviceId
            );
            // Logged only after the service returned a response without throwing.
            loggingService.logInfo("Workspace created with ID " + response.getWorkspaceId());
            return ResponseEntity.ok(response);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            // NoSuchElementException and IllegalArgumentException share code ERR88 but differ in
            // status, 404 against 400. Both echo the service's own exception message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR88"));
        } catch (IllegalArgumentException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR88"));
        } catch (AliasAlreadyExistsException ex) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_ALIAS_EXISTS"));
        } catch (DbQueryBudgetExceededException ex) {
            // A query-budget breach answers 429 ERR888 and is deliberately not logged as an
            // exception.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888"));
        } catch (UnexpectedRollbackException ex) {
            // A rollback can hide the budget error. findCause walks the cause chain, so an
            // UnexpectedRollbackException caused by a DbQueryBudgetExceededException still yields
            // 429 instead of 500.
            DbQueryBudgetExceededException budgetExceeded = findCause(ex, DbQueryBudgetExceededException.class);
            if (budgetExceeded != null) {
                return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                        .body(new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888"));
            }
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while creating the workspace.", "ERR89"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while creating the workspace.", "ERR89"));
        }
    }

    /**
     * GET /v1/workspaces/{id}
     */
    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")

    @Operation(summary = "Get a workspace by ID")
    public ResponseEntity<Object> getWorkspaceById(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id
    ) {
        try {
            // The service gets the full principal, not just its id, and performs the access check
            // itself.
            WorkspaceResponse response = workspaceService.getWorkspaceById(id, currentUser);
            return ResponseEntity.ok(response);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR90"));
        } catch (IllegalAccessException ex) {
            // Denials are logged at info level with the user id, not as exceptions.
            loggingService.logInfo("No access to workspace: " + id + " for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access", "ERR403"));
        } catch (Exception e) {

            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR91"));
        }
    }

    @GetMapping("/{workspaceId}/usage-summary")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get workspace usage summary (storage + member limits)")
    public ResponseEntity<Object> getWorkspaceUsageSummary(
            @PathVariable UUID workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // Only the user id reaches the quota service. It checks access, throws
            // IllegalAccessException on denial, and otherwise returns the summary sent back as-is.
            WorkspaceUsageSummaryResponse response = workspaceQuotaService.getUsageSummary(workspaceId, currentUser.getId());
            return ResponseEntity.ok(response);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Workspace not found: " + workspaceId, "ERR_WORKSPACE_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logException(ex);

            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access", "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }


    /**
     * PATCH /v1/workspaces/{workspaceId}
     * body: UpdateWorkspaceRequest
     */
    @PatchMapping("/{workspaceId}")
    @Transactional
    @PreAuthorize("isAuthenticated()")

    @Operation(summary = "Update workspace fields")
    public ResponseEntity<Object> updateWorkspace(
            @PathVariable UUID workspaceId,
            @RequestBody @Valid UpdateWorkspaceRequest updateRequest,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // Success yields 204 with no body. Exceptions are caught inside this @Transactional
            // method, so the transaction proxy sees a normal return, and none of these catches
            // marks the transaction rollback-only.
            workspaceService.updateWorkspace(workspaceId, updateRequest, currentUser.getId(), deviceId);
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            // A missing workspace and a denied update are logged at info level, while unexpected
            // errors go through logException.
            loggingService.logInfo("Workspace not found on update: " + workspaceId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR84"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("Access Denied to update workspace: " + workspaceId + " for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR85"));
        } catch (Exception e) {

            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR87"));
        }
    }

    /**
     * DELETE /v1/workspaces/{workspaceId}
     */
    @DeleteMapping("/{workspaceId}")
    @PreAuthorize("isAuthenticated()")

    @Operation(summary = "Delete a workspace by ID")
    public ResponseEntity<Object> deleteWorkspace(
            @PathVariable UUID workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // The raw deviceId string goes to the service, and the success log line is written
            // only if the service did not throw.
            workspaceService.deleteWorkspace(workspaceId, currentUser.getId(), deviceId);
            loggingService.logInfo("Workspace deleted successfully: " + workspaceId);
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Workspace not found on delete: " + workspaceId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_WORKSPACE_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("Access Denied to delete workspace: " + workspaceId + " for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_NO_PERMISSION"));
        } catch (IllegalArgumentException ex) {
            loggingService.logException(ex);
            // IllegalArgumentException gives 400 with the same ERR_WORKSPACE_DELETE code as the
            // 500 branch, so clients tell the two apart by status.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_WORKSPACE_DELETE"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while deleting the workspace.", "ERR_WORKSPACE_DELETE"));
        }
    }

    @GetMapping("/items/hierarchy/tree/multiple/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get workspace hierarchy (array of nodes) for multiple entity types")
    public ResponseEntity<Object> getWorkspaceHierarchyTreeByIdMultiple(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable("id") String idOrAlias,
            @RequestParam(required = false) Integer depth,
            @RequestParam(name = "entityTypes", required = false) List<String> entityTypes,
            @RequestParam(name = "deletedFilter", required = false, defaultValue = "all") String deletedFilter,
            @RequestParam(name = "filterScope", required = false, defaultValue = "ALL") String filterScope,
            @RequestParam(name = "parentType", required = false) String parentTypeStr
    ) {
        try {
            // Alias resolution runs first. An unknown alias throws NoSuchElementException and
            // answers 404 before any remote or local lookup.
            UUID resolvedId = resolveWorkspaceIdOrAlias(idOrAlias);
            DesktopRemoteFirstWorkspaceReadService desktopWorkspaceRead = desktopWorkspaceReadProvider.getIfAvailable();
            if (desktopWorkspaceRead != null) {
                // The remote service gets the resolved UUID and every filter unchanged. When a
                // request omits them, Spring has already filled deletedFilter with all and
                // filterScope with ALL.
                Optional<ResponseEntity<Object>> remoteFirst = desktopWorkspaceRead.getWorkspaceHierarchyTreeByIdMultiple(
                        resolvedId,
                        depth,
                        entityTypes,
                        deletedFilter,
                        filterScope,
                        parentTypeStr,
                        currentUser
                );
                if (remoteFirst.isPresent()) {
                    return remoteFirst.get();
                }
            }
            // The filters, parentType included, stay strings here; parsing and validating them is
            // left to the service.
            List<HierarchyNodeResponse> result = workspaceService.getWorkspaceHierarchyTreeByIdMultiple(
                    resolvedId,
                    currentUser,
                    depth,
                    entityTypes,
                    deletedFilter,
                    filterScope,
                    parentTypeStr
            );
            return ResponseEntity.ok(result);
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Workspace not found (id/alias): " + idOrAlias);
            // Error bodies here are plain maps with an error key. requireNonNullElse supplies
            // fallback text because Map.of rejects null values and an exception may have no
            // message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", Objects.requireNonNullElse(ex.getMessage(), "Workspace not found")));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to workspace (id/alias): " + idOrAlias);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("error", Objects.requireNonNullElse(ex.getMessage(), "No access")));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of("error", Objects.requireNonNullElse(e.getMessage(), "An error occurred while processing the request.")));
        }
    }

    // Универсальный метод для преобразования aliasOrId в UUID
    private UUID resolveWorkspaceIdOrAlias(String idOrAlias) {
        try {
            // Any string that parses as a UUID is taken as an id without checking that it exists.
            // For example, "my-team" fails to parse and is looked up as an alias instead.
            return UUID.fromString(idOrAlias);
        } catch (IllegalArgumentException e) {
            // Only an alias whose parent type value equals ParentType.WORKSPACE's value counts. An
            // alias with no parent type, or one pointing at another kind of entity, gives the same
            // NoSuchElementException as a missing alias.
            return publicAliasService.findByAliasValue(idOrAlias)
                    .filter(pa -> pa.getParentTypeValue() != null &&
                            pa.getParentTypeValue() == ParentType.WORKSPACE.getValue())
                    .map(PublicAlias::getWorkspaceId)
                    .orElseThrow(() -> new NoSuchElementException("Workspace not found"));
        }
    }

    // -----------------------------------------------------------------------------------------
    // Удаление элемента: soft или hard, в зависимости от параметра permanent (по умолчанию soft).
    // -----------------------------------------------------------------------------------------
    @DeleteMapping("/items/{itemId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(
            summary = "Delete item (soft or hard, depending on 'permanent' flag)",
            description = """
        If permanent = false (default), a soft delete is performed (isDeleted = true) on the entire subtree.
        If permanent = true, a hard delete is performed for the whole subtree: parent and all descendants are detached from hierarchy.
        """
    )
    public ResponseEntity<Object> deleteItemHierarchy(
            @PathVariable UUID itemId,
            @RequestParam("parentType") String parentTypeStr,
            @RequestParam(value="deviceId", required=false) String deviceId,
            @RequestParam(value="permanent", required=false, defaultValue="false") boolean permanent,
            @RequestParam(value="withChildren", required=false, defaultValue="false") boolean withChildren,
            @CurrentUser UserPrincipal currentUser
    ) {
        // This method is also @Transactional. Each catch below marks the transaction rollback-only,
        // so a failed delete commits nothing, and the UnexpectedRollbackException handled below can
        // only come from calls made inside the method.
        try {
            ParentType pt;
            try {
                // parentType is upper-cased before valueOf, so "attachment" and "ATTACHMENT" both
                // select ATTACHMENT. An unknown name returns 400 before the device id is resolved
                // or anything is deleted.
                pt = ParentType.valueOf(parentTypeStr.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Invalid parentType: " + parentTypeStr, "Invalid parent type")
                );
            }

            UUID devId = resolveDeviceId(deviceId);
            ResponseEntity<Object> res;
            // Attachments go to AttachmentService and get fixed success bodies built here;
            // withChildren has no effect on them.
            if (pt == ParentType.ATTACHMENT) {
                if (permanent) {
                    attachmentService.permanentlyDeleteAttachment(itemId, currentUser.getId(), devId);
                    res = ResponseEntity.ok()
                            .body(new ApiErrorResponse(true, "Attachment hard-deleted successfully", "SUCCESS_HARD_DELETE"));
                } else {
                    attachmentService.deleteAttachment(itemId, currentUser.getId(), devId);
                    res = ResponseEntity.ok()
                            .body(new ApiErrorResponse(true, "Attachment soft-deleted successfully", "SUCCESS_DELETE"));
                }
            } else {
                // For every other type the service builds the response itself. Only the
                // hard-delete call receives withChildren; soft delete passes just the item, type,
                // user and device.
                if (permanent) {
                    res = workspaceService.hardDeleteSingle(itemId, pt, currentUser.getId(), devId, withChildren);
                    loggingService.logInfo("Hard-deleted item " + itemId + " of type " + pt + " withChildren=" + withChildren);
                } else {
                    res = workspaceService.deleteHierarchy(itemId, pt, currentUser.getId(), devId);
                    loggingService.logInfo("Soft-deleted item " + itemId + " of type " + pt);
                }
            }

            // A service response is returned unchanged even when its status is not 2xx, and no
            // rollback is requested on that path.
            return res;
        } catch (SecurityException e) {
            // Access denial answers 403 ERR_NO_PERMISSION without logging.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();

            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Access denied", "ERR_NO_PERMISSION"));
        } catch (StorageLimitExceededException e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            // A storage limit breach maps to 507 Insufficient Storage and carries the exception's
            // own message.
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR03"));
        } catch (DbQueryBudgetExceededException ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888"));
        } catch (UnexpectedRollbackException ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            // Same cause-chain check as in createWorkspace: a wrapped budget breach answers 429,
            // and any other rollback becomes a logged 500.
            DbQueryBudgetExceededException budgetExceeded = findCause(ex, DbQueryBudgetExceededException.class);
            if (budgetExceeded != null) {
                return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                        .body(new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888"));
            }
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR03"));
        } catch (Exception e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(e);
            // The 500 bodies in this handler expose the exception message, unlike the fixed texts
            // used by most other handlers.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR03"));
        }
    }

    // -----------------------------------------------------------------------------------------
    // Восстановление (isDeleted=false) элемента вместе с детьми
    // -----------------------------------------------------------------------------------------
    @PutMapping("/items/{itemId}/restore")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Restore (isDeleted=false) the specified item (and all its children)",
            description = "Восстанавливает элемент вместе с дочерними элементами и связанными сущностями "
                    + "(attachments, comments, reactions). После восстановления структуры данных дополнительно "
                    + "чинит иерархию (hierarchy_entity): parentId и флаг deleted."
    )
    public ResponseEntity<Object> restoreItemHierarchy(
            @PathVariable UUID itemId,
            @RequestParam("parentType") String parentTypeStr,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // проверка, что пользователь не анонимный
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            ParentType pt;
            try {
                // Same case-insensitive parentType parsing as deleteItemHierarchy, with the same
                // 400 body for unknown names.
                pt = ParentType.valueOf(parentTypeStr.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Invalid parentType: " + parentTypeStr, "Invalid parent type"));
            }
            UUID devId = resolveDeviceId(deviceId);
            // restoreHierarchy reports its own failures through the status of the response it
            // returns, which is passed back unchanged when not 2xx. A successful response is
            // replaced by the fixed SUCCESS_RESTORE body.
            ResponseEntity<Object> res = workspaceService.restoreHierarchy(itemId, pt, currentUser.getId(), devId);
            if (!res.getStatusCode().is2xxSuccessful()) {
                return res;
            }
            loggingService.logInfo("Restored item " + itemId + " of type " + pt + " with hierarchy fix");
            return ResponseEntity.ok()
                    .body(new ApiErrorResponse(true, "Item hierarchy restored successfully", "SUCCESS_RESTORE"));
        } catch (Exception e) {
            // One catch covers every exception with 500 and its message. This handler has no 404
            // or 403 mapping for thrown exceptions.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR03"));
        }
    }



    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get all workspaces accessible (or invited) for the current user")
    public ResponseEntity<Object> getAllUserWorkspaces(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            // Remote-first as in the hierarchy tree. A present Optional skips the local lookup and
            // alias filling entirely.
            DesktopRemoteFirstWorkspaceReadService desktopWorkspaceRead = desktopWorkspaceReadProvider.getIfAvailable();
            if (desktopWorkspaceRead != null) {
                Optional<ResponseEntity<Object>> remoteFirst = desktopWorkspaceRead.getAllUserWorkspaces(currentUser);
                if (remoteFirst.isPresent()) {
                    return remoteFirst.get();
                }
            }
            // Получаем список воркспейсов
            List<MinimalWorkspaceResponse> workspaces = userService.getUserWorkspacesWithInvitations(currentUser.getId());
            // The list from userService is replaced by whatever WorkspaceTokenScopeFilter.limit
            // returns, and only that result gets aliases and is returned.
            workspaces = WorkspaceTokenScopeFilter.limit(workspaces);

            // Массив для хранения UUID всех воркспейсов
            Set<UUID> workspaceIds = new HashSet<>();
            // The set drops duplicate ids. Null or non-UUID ids are skipped so one bad entry
            // cannot fail the single batched alias lookup that follows.
            for (MinimalWorkspaceResponse ws : workspaces) {
                if (ws.getWorkspaceId() == null) continue;
                try {
                    workspaceIds.add(UUID.fromString(ws.getWorkspaceId()));
                } catch (Exception ignored) {
                    // если что-то невалидное - пропускаем
                }
            }

            // Получаем все алиасы одним запросом
            Map<UUID, String> aliasMap = publicAliasService.getWorkspaceAliasMap(workspaceIds);
            // Заполняем поле workspaceAlias
            for (MinimalWorkspaceResponse ws : workspaces) {
                // Each entry gets an alias or an empty string. The string is empty when the map
                // has no entry, or when the id is null or malformed and the UUID.fromString
                // exception is swallowed.
                String alias = "";
                try {
                    UUID wsId = UUID.fromString(ws.getWorkspaceId());
                    alias = aliasMap.getOrDefault(wsId, "");
                } catch (Exception ignored) {
                    // оставили пустой
                }
                ws.setWorkspaceAlias(alias);
            }
            // Entries were changed in place, so the list keeps the order userService and the
            // filter gave it.
            return ResponseEntity.ok(workspaces);

        } catch (NoSuchElementException e) {
            loggingService.logException(e);
            // 404 with the exception's message, logged as an exception.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_WORKSPACE_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Unable to retrieve workspaces", "ERR03"));

        }
    }

    /**
     * Walks from the given throwable down its getCause chain, testing the throwable itself first,
     * and returns the first link that is an instance of type, or null if none is. For an
     * UnexpectedRollbackException whose cause is a DbQueryBudgetExceededException, the second link
     * is returned.
     */
    private <T extends Throwable> T findCause(Throwable throwable, Class<T> type) {
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            if (type.isInstance(cursor)) {
                return type.cast(cursor);
            }
        }
        return null;
    }
}
