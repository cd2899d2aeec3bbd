/*
 * Handles milestone HTTP requests: create, read, list, statistics, upcoming pages, update,
 * confirm, reopen and delete. Each handler reads the caller from the principal, checks EDIT or
 * VIEW through the access manager on the milestone, its project or its parent, and then hands the
 * work to the milestone service. Write handlers also resolve the optional device id and pass it
 * along with the user id. Date pairs are checked before any write, and failures become 400, 403,
 * 404, 409 or 500 responses with an error code. Single milestones are returned through toDto,
 * which adds live progress counts from the service.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.MilestoneDTO;
import com.eldanix.dto.MilestoneUpcomingDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Milestone;
import com.eldanix.model.RoleType;
import com.eldanix.payload.MilestoneStatus;
import com.eldanix.payload.request.CreateMilestoneRequest;
import com.eldanix.payload.request.MilestoneStatisticsRequest;
import com.eldanix.payload.request.ReopenMilestoneRequest;
import com.eldanix.payload.request.UpdateMilestoneRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.MilestoneStatisticsResponse;
import com.eldanix.payload.response.MilestoneUpcomingResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.DateRangeReading;
import com.eldanix.service.MilestoneService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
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
 * Milestone REST API — CRUD, progress, and the close flow.
 */
@RestController
@RequestMapping
@RequiredArgsConstructor
@PreAuthorize("isAuthenticated()")
@Tag(name = "Milestones", description = "Project milestones — progress markers separate from tasks")
public class MilestoneController {

    private final MilestoneService milestoneService;
    private final AccessManager accessManager;
    private final DtoMapper dtoMapper;
    private final LoggingService loggingService;
    /**
     * Every write handler uses this to turn the optional deviceId query parameter into the UUID
     * that goes to the service and access calls.
     */
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Creates a milestone and grants its creator access to it, in one transaction, so the
     * milestone and its access rows commit or roll back together.
     */
    @PostMapping("/v1/project/save/milestone")
    @Transactional
    @Operation(summary = "Create a new Milestone")
    public ResponseEntity<Object> createMilestone(@RequestBody @Valid CreateMilestoneRequest request,
                                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                  @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            final UUID userId = currentUser.getId();
            final UUID devId = deviceIdResolver.resolve(deviceId);

            // A milestone created under a parent needs EDIT on that parent rather than on the
            // project. With neither id set, the anchor is null and canEdit refuses the request
            // with 403.
            final UUID accessAnchor = (request.getParentId() != null) ? request.getParentId()
                    : request.getProjectId();
            if (!canEdit(userId, accessAnchor)) return forbidden();

            // Plan and fact ranges are stored independently, so each pair is validated on its own.
            final String invertedRange = firstViolation(
                    DateRangeReading.violation("startDatePlan", request.getStartDatePlan(),
                            "endDatePlan", request.getEndDatePlan()),
                    DateRangeReading.violation("startDateFact", request.getStartDateFact(),
                            "endDateFact", request.getEndDateFact()));
            // These early returns happen before anything is written, so the transaction has
            // nothing to roll back.
            if (invertedRange != null) return invalid(invertedRange);

            final Milestone saved = milestoneService.create(request, userId, devId);
            // Runs after create because it needs the saved id. If it throws, the catch below marks
            // the transaction rollback-only, so the new milestone is not kept without its access.
            assignDefaultAccess(saved.getId(), userId, devId);

            return ResponseEntity.ok(toDto(saved));
        } catch (IllegalArgumentException iae) {
            // The exception is caught and turned into a response instead of being rethrown, so the
            // transactional proxy would otherwise commit. Marking rollback-only undoes the partial
            // insert. IllegalArgumentException becomes 400 with its own message; anything else
            // becomes a generic 500.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(iae);
            return badRequest(iae.getMessage());
        } catch (Exception e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_CREATE");
        }
    }

    /**
     * Looks up the milestone before checking VIEW, so an unknown id answers 404 even to a caller
     * without rights.
     */
    @GetMapping("/v1/project/milestone/{id}")
    @Operation(summary = "Get a milestone with its computed progress")
    public ResponseEntity<Object> getMilestone(@PathVariable UUID id,
                                               @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            final Milestone milestone = milestoneService.findOrThrow(id);
            // VIEW is checked on the milestone's own id, not on its project.
            if (!accessManager.hasPermission(currentUser.getId().toString(), milestone.getId(), AccessRight.VIEW))
                return forbidden();
            return ResponseEntity.ok(toDto(milestone));
        } catch (MilestoneService.MilestoneNotFoundException nf) {
            return notFound(id);
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_FETCH");
        }
    }

    @GetMapping("/v1/project/{projectId}/milestones")
    @Operation(summary = "List a project's milestones in sequence order")
    public ResponseEntity<Object> listMilestones(@PathVariable UUID projectId,
                                                 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            // Access is checked once, on the project, and not for each milestone in the list.
            if (!accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW))
                return forbidden();

            final List<MilestoneDTO> body = new ArrayList<>();
            // Keeps the order the service returns. Each item costs one extra progress lookup
            // inside toDto. A project with no milestones gives 200 with an empty array.
            for (Milestone milestone : milestoneService.listByProject(projectId)) {
                body.add(toDto(milestone));
            }
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_FETCH");
        }
    }

    /**
     * The POST and GET forms share statistics(), so access rules and error mapping stay the same.
     * Here the project id and offset come from the body.
     */
    @PostMapping("/v1/project/milestones/statistics")
    @Operation(summary = "Milestone analytics for a project: summary strip and status donut")
    public ResponseEntity<Object> milestoneStatistics(@RequestBody @Valid MilestoneStatisticsRequest request,
                                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        return statistics(request.getProjectId(), request.getTzOffsetMinutes(), currentUser);
    }

    /**
     * The offset is optional here and is passed on as null when absent. The service decides what
     * null means.
     */
    @GetMapping("/v1/project/{projectId}/milestones/statistics")
    @Operation(summary = "Milestone analytics for a project (GET form)")
    public ResponseEntity<Object> milestoneStatistics(@PathVariable UUID projectId,
                                                      @RequestParam(value = "tzOffsetMinutes", required = false) Integer tzOffsetMinutes,
                                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        return statistics(projectId, tzOffsetMinutes, currentUser);
    }

    /**
     * Page and size default to 0 and 20 and go to the service unchecked. The page fields in the
     * response are copied from the service's result, not from the request.
     */
    @GetMapping("/v1/project/{projectId}/milestones/upcoming")
    @Operation(summary = "Upcoming milestones by planned end date, paged")
    public ResponseEntity<Object> upcomingMilestones(@PathVariable UUID projectId,
                                                     @RequestParam(value = "page", defaultValue = "0") int page,
                                                     @RequestParam(value = "size", defaultValue = "20") int size,
                                                     @RequestParam(value = "includeCompleted", defaultValue = "false") boolean includeCompleted,
                                                     @RequestParam(value = "tzOffsetMinutes", required = false) Integer tzOffsetMinutes,
                                                     @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            if (!accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW))
                return forbidden();

            final MilestoneService.UpcomingPage found =
                    milestoneService.upcoming(projectId, page, size, includeCompleted, tzOffsetMinutes);

            final MilestoneUpcomingResponse body = new MilestoneUpcomingResponse();
            // Each reading already holds its progress and health, so no further progress lookup is
            // made per item, unlike in toDto.
            for (MilestoneService.MilestoneReading reading : found.content()) {
                body.getContent().add(toUpcomingDto(reading));
            }
            body.setPage(found.page());
            body.setSize(found.size());
            body.setTotalPages(found.totalPages());
            body.setTotalElements(found.totalElements());
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_FETCH");
        }
    }

    @PatchMapping("/v1/project/milestone/{id}")
    @Transactional
    @Operation(summary = "Update milestone attributes, or set/clear BLOCKED")
    public ResponseEntity<Object> updateMilestone(@PathVariable UUID id,
                                                  @RequestBody UpdateMilestoneRequest request,
                                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                  @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            final UUID userId = currentUser.getId();
            final UUID devId = deviceIdResolver.resolve(deviceId);

            final Milestone milestone = milestoneService.findOrThrow(id);
            // EDIT is checked on the milestone itself, after the 404 check.
            if (!canEdit(userId, milestone.getId())) return forbidden();

            // Uses the stored dates merged with the request (see dateRangeViolation), so sending
            // one end alone is judged against the stored other end.
            final String invertedRange = dateRangeViolation(milestone, request);
            if (invertedRange != null) return invalid(invertedRange);

            // Taken before applyUpdates, which may change the status, so it reads the stored
            // status. Example: stored BLOCKED with status present as IN_PROGRESS gives true;
            // status left out, sent as null, or still BLOCKED gives false.
            final boolean unblocked = milestone.getStatus() == MilestoneStatus.BLOCKED
                    && request.isStatusPresent()
                    && request.getStatus() != null
                    && request.getStatus() != MilestoneStatus.BLOCKED;

            // applyUpdates reports whether anything changed. Only then are updatedAt stamped and
            // the row persisted, so a no-op patch writes nothing.
            if (milestoneService.applyUpdates(milestone, request)) {
                milestone.setUpdatedAt(new Date());
                milestoneService.persistUpdate(milestone, userId, devId);
            }

            // The recalculation runs only after the new status is persisted, so it starts from the
            // unblocked state.
            if (unblocked) {
                // Leaving BLOCKED triggers a status recalculation.
                milestoneService.recalculateQuietly(milestone.getId(), userId, devId);
            }
            // Success returns 204 with no body. Callers must fetch the milestone again to see
            // recalculated values.
            return ResponseEntity.noContent().build();
        } catch (MilestoneService.MilestoneNotFoundException nf) {
            return notFound(id);
        } catch (MilestoneService.MilestoneStateException se) {
            // A state exception from the service becomes 409, and a bad argument becomes 400, each
            // with the service's message.
            return conflict(se.getMessage());
        } catch (IllegalArgumentException iae) {
            return badRequest(iae.getMessage());
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_UPDATE");
        }
    }

    /**
     * Allowed status moves are enforced by the service: a milestone not in the required state
     * makes confirm throw MilestoneStateException, which becomes 409.
     */
    @PostMapping("/v1/project/milestone/{id}/confirm")
    @Transactional
    @Operation(summary = "Confirm a milestone: IN_REVIEW -> DONE. The only way to reach DONE.")
    public ResponseEntity<Object> confirmMilestone(@PathVariable UUID id,
                                                   @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                   @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            final UUID userId = currentUser.getId();
            final UUID devId = deviceIdResolver.resolve(deviceId);

            final Milestone milestone = milestoneService.findOrThrow(id);

            // The responsible user may confirm even without edit rights.
            final boolean responsible = Objects.equals(milestone.getResponsibleUserId(), userId);
            // The responsible check runs first, so a matching responsible user skips the EDIT
            // lookup.
            if (!responsible && !canEdit(userId, milestone.getId())) return forbidden();

            final Milestone saved = milestoneService.confirm(milestone, userId, devId);
            return ResponseEntity.ok(toDto(saved));
        } catch (MilestoneService.MilestoneNotFoundException nf) {
            return notFound(id);
        } catch (MilestoneService.MilestoneStateException se) {
            return conflict(se.getMessage());
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_CONFIRM");
        }
    }

    /**
     * The body is optional. A missing body becomes a null comment, and the service decides whether
     * to reject it; a rejection as IllegalArgumentException becomes 400.
     */
    @PostMapping("/v1/project/milestone/{id}/reopen")
    @Transactional
    @Operation(summary = "Reopen a DONE milestone back to IN_PROGRESS; comment is mandatory")
    public ResponseEntity<Object> reopenMilestone(@PathVariable UUID id,
                                                  @RequestBody(required = false) ReopenMilestoneRequest request,
                                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                  @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            final UUID userId = currentUser.getId();
            final UUID devId = deviceIdResolver.resolve(deviceId);

            final Milestone milestone = milestoneService.findOrThrow(id);
            // Reopen has no responsible-user bypass, unlike confirm: EDIT on the milestone is
            // required.
            if (!canEdit(userId, milestone.getId())) return forbidden();

            final String comment = request == null ? null : request.getComment();
            final Milestone saved = milestoneService.reopen(milestone, comment, userId, devId);
            return ResponseEntity.ok(toDto(saved));
        } catch (MilestoneService.MilestoneNotFoundException nf) {
            return notFound(id);
        } catch (MilestoneService.MilestoneStateException se) {
            return conflict(se.getMessage());
        } catch (IllegalArgumentException iae) {
            return badRequest(iae.getMessage());
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_REOPEN");
        }
    }

    /**
     * The optional reassignTo id goes to the service unchecked. The service returns how many tasks
     * it touched, which is echoed back.
     */
    @DeleteMapping("/v1/project/milestone/{id}")
    @Transactional
    @Operation(summary = "Delete a milestone. Tasks survive: reassigned, or unlinked.")
    public ResponseEntity<Object> deleteMilestone(@PathVariable UUID id,
                                                  @RequestParam(value = "reassignTo", required = false) UUID reassignTo,
                                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                                  @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            final UUID userId = currentUser.getId();
            final UUID devId = deviceIdResolver.resolve(deviceId);

            final Milestone milestone = milestoneService.findOrThrow(id);
            if (!canEdit(userId, milestone.getId())) return forbidden();

            final int affected = milestoneService.delete(milestone, reassignTo, userId, devId);

            // A LinkedHashMap keeps the keys in insertion order in the JSON body. reassignedTo is
            // null when no target was given.
            final Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("milestoneId", id);
            body.put("affectedTasks", affected);
            body.put("reassignedTo", reassignTo);
            return ResponseEntity.ok(body);
        } catch (MilestoneService.MilestoneNotFoundException nf) {
            return notFound(id);
        } catch (IllegalArgumentException iae) {
            // As in create, the caught exception would not trigger rollback by itself, so the
            // delete and any task changes are undone explicitly.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return badRequest(iae.getMessage());
        } catch (Exception e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_DELETE");
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    private MilestoneDTO toDto(Milestone milestone) {
        // The mapper fills the static fields, then a separate progress query overrides the counts.
        // Each call therefore costs one service round trip beyond the entity already loaded.
        final MilestoneDTO dto = dtoMapper.convertToMilestoneDTO(milestone);
        final MilestoneService.Progress progress = milestoneService.progress(milestone.getId());
        dto.setProgress(progress.percent());
        dto.setTotalTasks(progress.totalTasks());
        dto.setCompletedTasks(progress.completedTasks());
        dto.setCancelledTasks(progress.cancelledTasks());
        return dto;
    }

    /**
     * Shared body of both statistics endpoints.
     */
    private ResponseEntity<Object> statistics(UUID projectId, Integer tzOffsetMinutes,
                                              UserPrincipal currentUser) {
        try {
            // A request that names no project is a 400.
            if (projectId == null) return badRequest("projectId is required");

            if (!accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW))
                return forbidden();

            final MilestoneStatisticsResponse body =
                    milestoneService.statistics(projectId, tzOffsetMinutes);
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            loggingService.logException(e);
            return serverError("ERR_MILESTONE_FETCH");
        }
    }

    private MilestoneUpcomingDTO toUpcomingDto(MilestoneService.MilestoneReading reading) {
        final MilestoneUpcomingDTO dto = new MilestoneUpcomingDTO();
        // Copy the full DTO, then overlay the progress counts from the reading.
        BeanUtils.copyProperties(dtoMapper.convertToMilestoneDTO(reading.milestone()), dto);
        dto.setProgress(reading.progress().percent());
        dto.setTotalTasks(reading.progress().totalTasks());
        dto.setCompletedTasks(reading.progress().completedTasks());
        dto.setCancelledTasks(reading.progress().cancelledTasks());
        dto.setHealth(reading.health());
        return dto;
    }

    /** First non-null violation in declaration order — deterministic when several pairs invert. */
    private static String firstViolation(String... candidates) {
        // Returns the first non-null argument. For example, (null, "a", "b") gives "a", and no
        // arguments or all nulls give null.
        for (String candidate : candidates) {
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Bounds the four dates a PATCH can leave in effect: the stored value when the field is
     * absent, the carried one otherwise.
     *
     * <p>A pair the request left untouched is not re-checked, so a milestone with a stored
     * inverted pair can still be patched.
     */
    private static String dateRangeViolation(Milestone milestone, UpdateMilestoneRequest request) {
        // For an absent field the requested value is replaced by null, but its presence flag is
        // false, so rangeViolation uses the stored date instead. Plan and fact pairs are checked
        // separately, and a plan violation wins when both fail.
        return firstViolation(
                rangeViolation("startDatePlan", milestone.getStartDatePlan(),
                        request.isStartDatePlanPresent() ? request.getStartDatePlan() : null,
                        request.isStartDatePlanPresent(),
                        "endDatePlan", milestone.getEndDatePlan(),
                        request.isEndDatePlanPresent() ? request.getEndDatePlan() : null,
                        request.isEndDatePlanPresent()),
                rangeViolation("startDateFact", milestone.getStartDateFact(),
                        request.isStartDateFactPresent() ? request.getStartDateFact() : null,
                        request.isStartDateFactPresent(),
                        "endDateFact", milestone.getEndDateFact(),
                        request.isEndDateFactPresent() ? request.getEndDateFact() : null,
                        request.isEndDateFactPresent()));
    }

    /**
     * Merges stored and requested values for one start/end pair and validates the result.
     */
    private static String rangeViolation(String startField, Date storedStart, Date requestedStart,
                                         boolean startPresent,
                                         String endField, Date storedEnd, Date requestedEnd,
                                         boolean endPresent) {
        // Presence decides, not nullness: a field present with a null value clears that end for
        // the check, while an absent field keeps the stored value.
        final Date start = startPresent ? requestedStart : storedStart;
        final Date end = endPresent ? requestedEnd : storedEnd;
        // A pair in which neither date changed is not validated again.
        if (DateRangeReading.sameMoment(start, storedStart)
                && DateRangeReading.sameMoment(end, storedEnd)) {
            return null;
        }
        // What counts as a violation, including how null ends are treated, is decided by
        // DateRangeReading.
        return DateRangeReading.violation(startField, start, endField, end);
    }

    private boolean canEdit(UUID userId, UUID itemId) {
        // A missing anchor grants nothing; otherwise the anchor's permissions must admit the edit.
        if (itemId == null) return false;
        // userId is turned into a string here, so callers must pass a non-null user id.
        return accessManager.hasPermission(userId.toString(), itemId, AccessRight.EDIT);
    }

    /** Grants the creator the default role and a private edit permission on the new milestone. */
    private void assignDefaultAccess(UUID itemId, UUID userId, UUID deviceId) {
        // Gives the creator a role of type mO on the new item, passing null for the third
        // argument. Both access calls use the resolved device id.
        accessManager.createRole(itemId, userId, null, RoleType.mO, deviceId);
        final List<AccessMethod> chain = new ArrayList<>();
        // The permission's method chain holds a single NONE entry.
        chain.add(AccessMethod.NONE);
        accessManager.createPermission(itemId, userId, null, AccessRight.EDIT, AccessType.PRIVATE, chain, deviceId);
    }

    private ResponseEntity<Object> forbidden() {
        // Every denial uses this fixed body, so a 403 never says which check failed.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Access Denied", "ERR403"));
    }

    private ResponseEntity<Object> notFound(UUID id) {
        // Not-found is logged at info level through logInfo, not logException, and the id is
        // included in the log but not in the response.
        loggingService.logInfo("Milestone not found: " + id);
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Milestone not found", "ERR_MILESTONE_NOT_FOUND"));
    }

    private ResponseEntity<Object> conflict(String message) {
        // The service's message is returned to the client. The code is always ERR_MILESTONE_STATE,
        // so clients tell state conflicts apart by status 409.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, message, "ERR_MILESTONE_STATE"));
    }

    /** 400 for an internally-inconsistent request — a date range whose far end precedes the near one. */
    private ResponseEntity<Object> invalid(String message) {
        // Shares status 400 with badRequest. Clients tell date-range errors apart by
        // ERR_VALIDATION versus ERR_MILESTONE_INVALID for arguments the service rejected.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, message, "ERR_VALIDATION"));
    }

    private ResponseEntity<Object> badRequest(String message) {
        // The exception message is passed to the client unchanged.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, message, "ERR_MILESTONE_INVALID"));
    }

    private ResponseEntity<Object> serverError(String code) {
        // The exception detail stays in the log. The client gets a generic message plus the
        // operation-specific code passed in by the handler.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error while processing the request.", code));
    }
}
