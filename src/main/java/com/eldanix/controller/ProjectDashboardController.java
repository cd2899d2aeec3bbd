/*
 * Serves two authenticated dashboard endpoints for a project: statistics, which takes a validated
 * JSON body, and recent activity, which takes query parameters for paging and filters. Both
 * endpoints follow the same path: they reject a missing principal, run checkProjectAccess, and
 * hand the request to ProjectDashboardService only when that check returns null. An
 * IllegalArgumentException thrown anywhere inside the try becomes a 400 carrying its own message,
 * and any other exception becomes a 500 with a fixed message; both are logged first. The activity
 * endpoint accepts each filter list under a plain name and under a "[]" name, and
 * mergeFilterParams folds each pair into one list.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.ProjectDashboardStatisticsRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.ProjectDashboardActivityResponse;
import com.eldanix.payload.response.ProjectDashboardStatisticsResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ProjectDashboardService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/project/dashboard")
@RequiredArgsConstructor
@Tag(name = "ProjectDashboard", description = "Project dashboard statistics and activity endpoints")
public class ProjectDashboardController {

    /**
     * Lombok's RequiredArgsConstructor builds the constructor for these final fields, so Spring
     * supplies all four collaborators through constructor injection.
     */
    private final ProjectDashboardService projectDashboardService;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final LoggingService loggingService;

    @PostMapping("/statistics")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get dashboard statistics for project")
    public ResponseEntity<Object> statistics(
            @Valid @RequestBody ProjectDashboardStatisticsRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            // This covers a request that passes @PreAuthorize but still resolves no principal; it
            // gets the same 403 and ERR403 code as a denied project.
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            // A null projectId is not rejected here; checkProjectAccess turns it into a 400.
            UUID projectId = request.getProjectId();
            ResponseEntity<Object> accessCheck = checkProjectAccess(projectId, currentUser.getId());
            // A non-null result is a finished 400, 404 or 403 response and is returned unchanged;
            // null means every check passed.
            if (accessCheck != null) return accessCheck;
            ProjectDashboardStatisticsResponse resp = projectDashboardService.getStatistics(request);
            return ResponseEntity.ok(resp);
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to build project dashboard statistics", "ERR_TASK_INTERNAL"));
        }
    }

    /**
     * page (default 0) and size (default 20) go to the service unchecked. Each filter can arrive
     * as, for example, assignees=A or assignees[]=A, and both spellings are merged.
     */
    @GetMapping("/activity")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get recent project dashboard activity")
    public ResponseEntity<Object> activity(
            @RequestParam UUID projectId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(name = "assignees", required = false) List<UUID> assignees,
            @RequestParam(name = "assignees[]", required = false) List<UUID> assigneesBracket,
            @RequestParam(name = "statuses", required = false) List<UUID> statuses,
            @RequestParam(name = "statuses[]", required = false) List<UUID> statusesBracket,
            @RequestParam(name = "taskTypes", required = false) List<UUID> taskTypes,
            @RequestParam(name = "taskTypes[]", required = false) List<UUID> taskTypesBracket,
            @RequestParam(name = "priorities", required = false) List<UUID> priorities,
            @RequestParam(name = "priorities[]", required = false) List<UUID> prioritiesBracket,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            ResponseEntity<Object> accessCheck = checkProjectAccess(projectId, currentUser.getId());
            if (accessCheck != null) return accessCheck;
            // The merged filter lists are never null; a filter given under neither name arrives as
            // an empty list.
            ProjectDashboardActivityResponse resp = projectDashboardService.getActivity(
                    projectId,
                    page,
                    size,
                    mergeFilterParams(assignees, assigneesBracket),
                    mergeFilterParams(statuses, statusesBracket),
                    mergeFilterParams(taskTypes, taskTypesBracket),
                    mergeFilterParams(priorities, prioritiesBracket));
            return ResponseEntity.ok(resp);
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to build project dashboard activity", "ERR_TASK_INTERNAL"));
        }
    }

    /**
     * A LinkedHashSet drops nulls and duplicates and keeps first-seen order, with primary entries
     * first. For example, primary [A, B] and bracketed [B, null, C] give [A, B, C]; two null lists
     * give an empty list.
     */
    private List<UUID> mergeFilterParams(List<UUID> primary, List<UUID> bracketed) {
        Set<UUID> merged = new LinkedHashSet<>();
        if (primary != null) {
            for (UUID id : primary) {
                if (id != null) {
                    merged.add(id);
                }
            }
        }
        if (bracketed != null) {
            for (UUID id : bracketed) {
                if (id != null) {
                    merged.add(id);
                }
            }
        }
        return new ArrayList<>(merged);
    }

    /**
     * The order of the checks sets which error wins: a null id gives 400, then an absent or
     * deleted project gives 404, then a missing VIEW right gives 403. The method returns null only
     * when all three pass, and userId must be non-null because toString is called on it.
     */
    private ResponseEntity<Object> checkProjectAccess(UUID projectId, UUID userId) {
        if (projectId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "projectId is required", "ERR4003"));
        }
        Optional<WorkspaceItem> projOpt = entityManager.findWorkspaceItemById(projectId, ParentType.PROJECT);
        // A soft-deleted project is treated as absent, so its existence is not revealed through a
        // 403.
        if (projOpt.isEmpty() || projOpt.get().isDeleted()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Project not found", "ERR_PROJECT_NOT_FOUND"));
        }
        boolean allowed = accessManager.hasPermission(userId.toString(), projectId, AccessRight.VIEW);
        if (!allowed) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "No access", "ERR403"));
        }
        return null;
    }
}
