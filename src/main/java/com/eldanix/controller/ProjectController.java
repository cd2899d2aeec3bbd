/*
 * Serves REST endpoints under /v1/project that create, read, update and delete projects and
 * sprints, both kept as workspace items through the repository-level EntityManager. Handlers read
 * the caller's id from the principal and ask AccessManager, via can, for VIEW or EDIT on the item
 * or its parent. Reads in the desktop profile may be answered by the remote read service before
 * any local lookup. Writes turn the optional deviceId into a UUID through ProjectService and
 * persist the item. Creations then pass the saved item to grantOwnerAccess. The private helpers at
 * the end filter lookups by type and deleted flag, and turn failures into uniform ApiErrorResponse
 * bodies.
 */
package com.eldanix.controller;

import com.eldanix.audit.AuditService;
import com.eldanix.desktop.sync.DesktopRemoteFirstProjectReadService;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateProjectRequest;
import com.eldanix.payload.request.CreateSprintRequest;
import com.eldanix.payload.request.UpdateProjectRequest;
import com.eldanix.payload.request.UpdateSprintRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ProjectService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Projects and sprints. The desktop profile reads them remote-first through
 * {@link DesktopRemoteFirstProjectReadService} and falls back to the local copy.
 */
@RestController
@RequestMapping("/v1/project")
@Tag(name = "Projects", description = "Endpoints for projects and their sprints")
@RequiredArgsConstructor
public class ProjectController {

    private final ProjectService projectService;
    /**
     * The repository package's EntityManager handles every lookup, create, update and delete here,
     * and sends the change notifications.
     */
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final DtoMapper dtoMapper;
    private final AuditService auditService;
    private final LoggingService loggingService;
    /** Present only in the desktop profile; null turns the remote-first reads off. */
    private final ObjectProvider<DesktopRemoteFirstProjectReadService> desktopProjectReadProvider;

    // ===== Projects =====

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new project")
    public ResponseEntity<Object> createProject(@RequestBody CreateProjectRequest request,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // A null, empty or whitespace-only name is rejected with 400 before any parent or
            // permission work is done.
            if (request.getName() == null || request.getName().isBlank()) {
                return badRequest("Project name is required", "ERR_PROJECT_NAME_REQUIRED");
            }
            UUID userId = currentUser.getId();
            // A non-empty parentId wins and workspaceId is only the fallback. So a request with
            // parentId "" and a workspace id is checked against the workspace.
            String parent = request.getParentId() != null && !request.getParentId().isEmpty()
                    ? request.getParentId() : request.getWorkspaceId();
            if (parent == null || parent.isEmpty()) {
                return badRequest("Either parentId or workspaceId must be provided", "ERR_PROJECT_CREATE_INVALID");
            }
            // A malformed parent string makes UUID.fromString throw IllegalArgumentException. The
            // first catch turns that into 400 ERR_PROJECT_CREATE_INVALID rather than 500.
            if (!can(userId, UUID.fromString(parent), AccessRight.EDIT)) {
                return forbidden("No EDIT permission on parent");
            }
            // The device id is resolved only after the permission check passes. The string from
            // ensureDeviceId must parse as a UUID, or the same catch answers 400.
            UUID devId = UUID.fromString(projectService.ensureDeviceId(deviceId));
            Project project = projectService.buildProjectFromRequest(request, entityManager);
            Project saved = entityManager.createWorkspaceItem(project, userId, devId);
            // Role and permission are keyed to the saved item's id, so this call has to follow
            // createWorkspaceItem and use its result.
            grantOwnerAccess(saved, userId, devId);
            return ResponseEntity.ok(dtoMapper.convertToProjectDto(saved));
        } catch (IllegalArgumentException ex) {
            return badRequest(ex.getMessage(), "ERR_PROJECT_CREATE_INVALID");
        } catch (Exception e) {
            return serverError(e, "Error creating project", "ERR_PROJECT_CREATE");
        }
    }

    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get project by ID")
    public ResponseEntity<Object> getProject(@PathVariable UUID id,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                             HttpServletRequest request) {
        try {
            // When the remote service is present and returns a response, that response is sent as
            // is. The local existence check, the VIEW check and the view audit below run only on
            // the fallback path.
            DesktopRemoteFirstProjectReadService remote = desktopProjectReadProvider.getIfAvailable();
            if (remote != null) {
                Optional<ResponseEntity<Object>> remoteFirst = remote.getProject(id);
                if (remoteFirst.isPresent()) return remoteFirst.get();
            }
            // A missing id, an item that is not a Project, or a project flagged deleted all come
            // back empty from findProject. Each gives 404 before permission is checked.
            Optional<Project> project = findProject(id);
            if (project.isEmpty()) return notFound("Project not found", "ERR_PROJECT_NOT_FOUND");
            if (!can(currentUser.getId(), id, AccessRight.VIEW)) return forbidden("No access");
            // The view is audited only after access is granted, so missing or denied lookups leave
            // no view record.
            auditService.logView(currentUser.getId(), id, ParentType.PROJECT, null, request);
            return ResponseEntity.ok(dtoMapper.convertToProjectDto(project.get()));
        } catch (Exception e) {
            return serverError(e, "Error retrieving project", "ERR_PROJECT_GET");
        }
    }

    @GetMapping("/raw/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    @Operation(summary = "Get raw project by ID")
    public ResponseEntity<Object> getRawProject(@PathVariable UUID id,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            DesktopRemoteFirstProjectReadService remote = desktopProjectReadProvider.getIfAvailable();
            if (remote != null) {
                Optional<ResponseEntity<Object>> remoteFirst = remote.getRawProject(id);
                if (remoteFirst.isPresent()) return remoteFirst.get();
            }
            Optional<Project> project = findProject(id);
            if (project.isEmpty()) return notFound("Project not found", "ERR_PROJECT_NOT_FOUND");
            if (!can(currentUser.getId(), id, AccessRight.VIEW)) return forbidden("No access");
            // Answers with the generic workspace-item DTO instead of the project DTO, and unlike
            // getProject writes no view audit.
            return ResponseEntity.ok(dtoMapper.convertToWorkspaceItemDTO(project.get()));
        } catch (Exception e) {
            return serverError(e, "Error retrieving project raw", "ERR_PROJECT_GET_RAW");
        }
    }

    @PatchMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update project fields")
    public ResponseEntity<Object> updateProject(@PathVariable UUID id,
                                                @RequestBody UpdateProjectRequest request,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            UUID userId = currentUser.getId();
            Optional<Project> found = findProject(id);
            if (found.isEmpty()) return notFound("Project not found", "ERR_PROJECT_NOT_FOUND");
            Project project = found.get();
            // EDIT on the project itself is required first. A move additionally needs EDIT on the
            // destination.
            if (!can(userId, id, AccessRight.EDIT)) return forbidden("No EDIT permission on project");
            // movesTo is true only for a non-null parentId that differs from the current parent,
            // so resending the current parent skips the second check. A malformed parentId throws
            // IllegalArgumentException and yields 400.
            if (movesTo(request.getParentId(), project) && !can(userId, UUID.fromString(request.getParentId()), AccessRight.EDIT)) {
                return forbidden("No EDIT permission on new parent");
            }
            // applyProjectUpdates reports whether anything changed. On false nothing is saved or
            // notified, and the loaded project is returned with 200.
            if (projectService.applyProjectUpdates(project, request, entityManager)) {
                UUID devId = UUID.fromString(projectService.ensureDeviceId(deviceId));
                project = entityManager.updateWorkspaceItem(project, userId, devId);
                // Listeners are told only after the update is written, using the returned
                // instance's name and root id and the literal type "Project".
                entityManager.notifyAboutWorkspaceItemChange(project.getId(), "Project", "update",
                        project.getName(), project.getRootId(), userId);
            }
            return ResponseEntity.ok(dtoMapper.convertToProjectDto(project));
        } catch (IllegalArgumentException ex) {
            return badRequest(ex.getMessage(), "ERR_PROJECT_UPDATE_INVALID");
        } catch (Exception e) {
            return serverError(e, "Error updating project", "ERR_PROJECT_UPDATE");
        }
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Delete a project by ID")
    public ResponseEntity<Object> deleteProject(@PathVariable UUID id,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            Optional<Project> project = findProject(id);
            if (project.isEmpty()) return notFound("Project not found", "ERR_PROJECT_NOT_FOUND");
            if (!can(currentUser.getId(), id, AccessRight.EDIT)) return forbidden("No EDIT permission on project");
            // Deletion is gated by the same EDIT right as update. The device id is resolved only
            // after both the 404 and 403 checks pass.
            entityManager.deleteWorkspaceItem(project.get(), currentUser.getId(),
                    UUID.fromString(projectService.ensureDeviceId(deviceId)));
            return ResponseEntity.ok("Project deleted");
        } catch (Exception e) {
            return serverError(e, "Error deleting project", "ERR_PROJECT_DELETE");
        }
    }

    // ===== Sprints =====

    @PostMapping("/sprint")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new sprint")
    public ResponseEntity<Object> createSprint(@RequestBody CreateSprintRequest request,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            UUID userId = currentUser.getId();
            String parent = request.getParentId() != null && !request.getParentId().isEmpty()
                    ? request.getParentId() : request.getWorkspaceId();
            // Unlike project creation, a sprint may name no parent at all. With both ids null or
            // empty, no permission check runs and the request goes straight to
            // buildSprintFromRequest. There is also no name check here.
            if (parent != null && !parent.isEmpty() && !can(userId, UUID.fromString(parent), AccessRight.EDIT)) {
                return forbidden("No EDIT permission on parent");
            }
            UUID devId = UUID.fromString(projectService.ensureDeviceId(deviceId));
            Sprint sprint = projectService.buildSprintFromRequest(request, entityManager);
            Sprint saved = entityManager.createWorkspaceItem(sprint, userId, devId);
            grantOwnerAccess(saved, userId, devId);
            return ResponseEntity.ok(dtoMapper.convertToSprintDTO(saved));
        } catch (IllegalArgumentException ex) {
            return badRequest(ex.getMessage(), "ERR_SPRINT_CREATE_INVALID");
        } catch (Exception e) {
            return serverError(e, "Error creating sprint", "ERR_SPRINT_CREATE");
        }
    }

    @GetMapping("/sprint/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get sprint by ID")
    public ResponseEntity<Object> getSprint(@PathVariable UUID id,
                                            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            DesktopRemoteFirstProjectReadService remote = desktopProjectReadProvider.getIfAvailable();
            if (remote != null) {
                Optional<ResponseEntity<Object>> remoteFirst = remote.getSprint(id);
                if (remoteFirst.isPresent()) return remoteFirst.get();
            }
            Optional<Sprint> sprint = findSprint(id);
            if (sprint.isEmpty()) return notFound("Sprint not found", "ERR_SPRINT_NOT_FOUND");
            // Same order as getProject: 404 for missing or deleted, then 403. No view audit is
            // written for sprints.
            if (!can(currentUser.getId(), id, AccessRight.VIEW)) return forbidden("No access");
            return ResponseEntity.ok(dtoMapper.convertToSprintDTO(sprint.get()));
        } catch (Exception e) {
            return serverError(e, "Error retrieving sprint", "ERR_SPRINT_GET");
        }
    }

    @GetMapping("/sprint/raw/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    @Operation(summary = "Get raw sprint by ID")
    public ResponseEntity<Object> getRawSprint(@PathVariable UUID id,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            DesktopRemoteFirstProjectReadService remote = desktopProjectReadProvider.getIfAvailable();
            if (remote != null) {
                Optional<ResponseEntity<Object>> remoteFirst = remote.getRawSprint(id);
                if (remoteFirst.isPresent()) return remoteFirst.get();
            }
            Optional<Sprint> sprint = findSprint(id);
            if (sprint.isEmpty()) return notFound("Sprint not found", "ERR_SPRINT_NOT_FOUND");
            if (!can(currentUser.getId(), id, AccessRight.VIEW)) return forbidden("No access");
            // Answers with the generic workspace-item DTO, like getRawProject.
            return ResponseEntity.ok(dtoMapper.convertToWorkspaceItemDTO(sprint.get()));
        } catch (Exception e) {
            return serverError(e, "Error retrieving sprint raw", "ERR_SPRINT_GET_RAW");
        }
    }

    @PatchMapping("/sprint/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update sprint fields")
    public ResponseEntity<Object> updateSprint(@PathVariable UUID id,
                                               @RequestBody UpdateSprintRequest request,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            UUID userId = currentUser.getId();
            Optional<Sprint> found = findSprint(id);
            if (found.isEmpty()) return notFound("Sprint not found", "ERR_SPRINT_NOT_FOUND");
            Sprint sprint = found.get();
            if (!can(userId, id, AccessRight.EDIT)) return forbidden("No EDIT permission on sprint");
            // There is no parent-move check and no change notification for sprints, so only EDIT
            // on the sprint itself is needed. When applySprintUpdates reports no change, nothing
            // is saved.
            if (projectService.applySprintUpdates(sprint, request)) {
                sprint = entityManager.updateWorkspaceItem(sprint, userId,
                        UUID.fromString(projectService.ensureDeviceId(deviceId)));
            }
            return ResponseEntity.ok(dtoMapper.convertToSprintDTO(sprint));
        } catch (IllegalArgumentException ex) {
            return badRequest(ex.getMessage(), "ERR_SPRINT_UPDATE_INVALID");
        } catch (Exception e) {
            return serverError(e, "Error updating sprint", "ERR_SPRINT_UPDATE");
        }
    }

    @DeleteMapping("/sprint/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Delete a sprint by ID")
    public ResponseEntity<Object> deleteSprint(@PathVariable UUID id,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                               @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            Optional<Sprint> sprint = findSprint(id);
            if (sprint.isEmpty()) return notFound("Sprint not found", "ERR_SPRINT_NOT_FOUND");
            if (!can(currentUser.getId(), id, AccessRight.EDIT)) return forbidden("No EDIT permission on sprint");
            entityManager.deleteWorkspaceItem(sprint.get(), currentUser.getId(),
                    UUID.fromString(projectService.ensureDeviceId(deviceId)));
            return ResponseEntity.ok("Sprint deleted");
        } catch (Exception e) {
            return serverError(e, "Error deleting sprint", "ERR_SPRINT_DELETE");
        }
    }

    // ===== Helpers =====

    private Optional<Project> findProject(UUID id) {
        // The lookup carries the PROJECT type, and the result is kept only if it really is a
        // Project not flagged deleted. An item of another type yields empty, so the cast in map
        // cannot fail.
        Optional<WorkspaceItem> item = entityManager.findWorkspaceItemById(id, ParentType.PROJECT);
        return item.filter(i -> i instanceof Project p && !p.isDeleted()).map(i -> (Project) i);
    }

    private Optional<Sprint> findSprint(UUID id) {
        // Same filtering as findProject, applied to Sprint instances with the SPRINT type.
        Optional<WorkspaceItem> item = entityManager.findWorkspaceItemById(id, ParentType.SPRINT);
        return item.filter(i -> i instanceof Sprint s && !s.isDeleted()).map(i -> (Sprint) i);
    }

    private static boolean movesTo(String parentId, Project project) {
        // Example: for a project under parent P, the string form of P gives false and any other
        // valid UUID gives true. If the project has no parent, any non-null value gives true.
        // "abc" throws IllegalArgumentException.
        return parentId != null && !UUID.fromString(parentId).equals(project.getParentId());
    }

    private boolean can(UUID userId, UUID itemId, AccessRight right) {
        // Every VIEW and EDIT decision in this controller goes through here. AccessManager takes
        // the user id as a string and the item id as a UUID.
        return accessManager.hasPermission(userId.toString(), itemId, right);
    }

    /** The creator owns the new item: owner role and a private EDIT permission, then a create event. */
    private void grantOwnerAccess(WorkspaceItem saved, UUID userId, UUID devId) {
        // Called by createProject and createSprint inside their try blocks, so an exception here
        // reaches their generic catch and returns 500.
        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, devId);
        accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), devId);
        // The event type is the runtime class's simple name, for example "Project" or "Sprint".
        entityManager.notifyAboutWorkspaceItemChange(saved.getId(), saved.getClass().getSimpleName(), "create",
                saved.getName(), saved.getRootId(), userId);
    }

    private ResponseEntity<Object> notFound(String message, String code) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, message, code));
    }

    private ResponseEntity<Object> forbidden(String message) {
        // All 403 answers share the code ERR403; only the message tells them apart.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, message, "ERR403"));
    }

    private ResponseEntity<Object> badRequest(String message, String code) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ApiErrorResponse(false, message, code));
    }

    /**
     * Logs the full exception but sends only the fixed message and code, so exception text is not
     * put in the response body.
     */
    private ResponseEntity<Object> serverError(Exception e, String message, String code) {
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, message, code));
    }
}
