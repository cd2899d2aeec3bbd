/*
 * Exposes REST endpoints under /v1/continuity for authenticated users. The endpoints can propose
 * links between an activity thread and formal projects, record a project a person picks by hand,
 * confirm or reject a proposed link, and read the task and milestone progress of each linked
 * project. Each endpoint builds a visibility check tied to the caller's id and passes it to
 * FormalExecutionMappingService, which does the actual work. The controller itself only turns the
 * service's records into ordered maps and turns exceptions into HTTP statuses:
 * NoSuchElementException becomes 404, and IllegalStateException becomes 409 wherever it is caught.
 * The controller is not loaded under the desktop profile.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.domain.FormalProjectLinkType;
import com.eldanix.service.projectcontinuity.execution.FormalExecutionMappingService;
import com.eldanix.service.projectcontinuity.execution.FormalExecutionSnapshot;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapping of activity threads onto formal execution projects and reading of
 * how far those projects have progressed. The controller resolves
 * {@link AccessManager} to a {@link FormalExecutionMappingService.ProjectVisibility}
 * that checks VIEW access both on projects and on the thread's workspace.
 */
@RestController
@RequestMapping("/v1/continuity")
@RequiredArgsConstructor
@Profile("!desktop")
public class FormalExecutionMappingController {

    private final FormalExecutionMappingService mappingService;
    private final AccessManager accessManager;

    /**
     * Builds a new visibility object bound to one caller, and the service decides which of its two
     * checks to call. Both checks return false for a null project id, a null thread or a thread
     * without a workspace before AccessManager is ever asked, so those cases are denied rather
     * than passed on.
     */
    private FormalExecutionMappingService.ProjectVisibility visibilityFor(UUID actorId) {
        return new FormalExecutionMappingService.ProjectVisibility() {
            @Override
            public boolean canSee(UUID projectId) {
                // A project is visible when this actor holds plain VIEW permission on the project
                // id.
                return projectId != null && accessManager.hasPermission(
                        actorId.toString(), projectId, AccessRight.VIEW);
            }

            @Override
            public boolean canSeeThread(ActivityProjectThread thread) {
                // A thread is visible when the actor has VIEW on the thread's workspace, not on
                // the thread itself, so a thread with no workspace id is never visible.
                return thread != null && thread.getWorkspaceId() != null
                        && accessManager.hasPermission(
                                actorId.toString(), thread.getWorkspaceId(), AccessRight.VIEW);
            }
        };
    }

    /**
     * Proposes formal projects for one activity thread. Existing links are
     * reported as already decided or already proposed.
     */
    @PostMapping("/threads/{threadId}/formal-projects/proposals")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Propose formal execution projects for an activity thread",
            description = "Deterministic, evidence-based; every proposal waits for a person.")
    public ResponseEntity<?> propose(@PathVariable UUID threadId,
                                     @CurrentUser UserPrincipal currentUser) {
        try {
            // Only the newly proposed links are reshaped through linkBody. The alreadyDecided,
            // alreadyProposed and skippedBecause values are put into the body exactly as the
            // service returns them.
            FormalExecutionMappingService.ProposalOutcome outcome = mappingService.propose(
                    threadId, currentUser.getId(), visibilityFor(currentUser.getId()));
            // LinkedHashMap keeps keys in insertion order, so the JSON fields appear in the order
            // they are put here.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("proposed",
                    outcome.proposed().stream().map(this::linkBody).toList());
            body.put("alreadyDecided", outcome.alreadyDecided());
            body.put("alreadyProposed", outcome.alreadyProposed());
            body.put("skippedBecause", outcome.skippedBecause());
            return ResponseEntity.ok(body);
        } catch (NoSuchElementException e) {
            // A NoSuchElementException thrown by the service becomes a 404, and its message is
            // sent to the client.
            return notFound(e);
        }
    }

    /**
     * The person picks the formal project themselves. The link type defaults
     * to EXECUTION_CONTAINER when none is given.
     */
    @PostMapping("/threads/{threadId}/formal-projects")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Propose a formal execution project picked by a person")
    public ResponseEntity<?> proposeExplicit(@PathVariable UUID threadId,
                                             @RequestBody ExplicitLink request,
                                             @CurrentUser UserPrincipal currentUser) {
        // A missing body or a missing project id is rejected with 400 before the service is
        // called.
        if (request == null || request.projectId() == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    new ApiErrorResponse(false, "Укажите проект", "ERR_NO_PROJECT"));
        }
        FormalProjectLinkType linkType;
        try {
            // The link type must match an enum constant name exactly, because valueOf is
            // case-sensitive. Any other string makes valueOf throw IllegalArgumentException, which
            // is answered with 400 instead of reaching the service.
            linkType = request.linkType() == null
                    ? FormalProjectLinkType.EXECUTION_CONTAINER
                    : FormalProjectLinkType.valueOf(request.linkType());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    new ApiErrorResponse(false, "Неизвестная роль проекта", "ERR_BAD_LINK_TYPE"));
        }
        // The service signals a conflict by throwing IllegalStateException, and its message is
        // passed to the client unchanged with status 409.
        try {
            var link = mappingService.proposeExplicit(threadId, request.projectId(), linkType,
                    currentUser.getId(), visibilityFor(currentUser.getId()));
            return ResponseEntity.ok(linkBody(link));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_ALREADY_LINKED"));
        }
    }

    /**
     * Records the person's answer to a proposed mapping. Already decided
     * links are final: a re-run must not undo them.
     */
    @PostMapping("/formal-links/{linkId}/decision")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Confirm or reject a proposed mapping to a formal project",
            description = "A decision already made is not replayed: a re-run must not undo it.")
    public ResponseEntity<?> decide(@PathVariable UUID linkId,
                                    @RequestBody LinkDecision decision,
                                    @CurrentUser UserPrincipal currentUser) {
        try {
            // A null body counts as a rejection. With Jackson, a body that omits "confirmed" also
            // binds the primitive boolean to false, so only an explicit confirmed=true confirms
            // the link.
            var link = mappingService.decide(linkId,
                    decision != null && decision.confirmed(), currentUser.getId(),
                    visibilityFor(currentUser.getId()));
            return ResponseEntity.ok(linkBody(link));
        } catch (NoSuchElementException e) {
            return notFound(e);
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(
                    new ApiErrorResponse(false, e.getMessage(), "ERR_ALREADY_DECIDED"));
        }
    }

    /**
     * The thread's formal projects with their task and milestone progress,
     * plus the proposals still pending.
     */
    @GetMapping("/threads/{threadId}/formal-projects")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Formal projects of an activity thread with their execution state")
    public ResponseEntity<?> execution(@PathVariable UUID threadId,
                                       @CurrentUser UserPrincipal currentUser) {
        try {
            // The view bundles three things: the thread's header fields, its formal projects each
            // paired with an execution snapshot, and the proposals still pending.
            FormalExecutionMappingService.ThreadExecutionView view = mappingService.execution(threadId,
                    visibilityFor(currentUser.getId()));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("threadId", view.threadId());
            body.put("threadTitle", view.threadTitle());
            body.put("threadStatus", view.threadStatus());
            List<Map<String, Object>> projects = new java.util.ArrayList<>();
            for (FormalExecutionMappingService.FormalProjectExecution formal : view.formalProjects()) {
                // Each project row starts as a copy of the link fields and then gets one extra
                // nested "execution" key, so link data and progress data sit in a single object
                // per project.
                Map<String, Object> row = new LinkedHashMap<>(linkBody(formal.link()));
                row.put("execution", executionBody(formal.execution()));
                projects.add(row);
            }
            body.put("formalProjects", projects);
            // Pending proposals carry only link fields and no execution data.
            body.put("pending", view.pending().stream().map(this::linkBody).toList());
            return ResponseEntity.ok(body);
        } catch (NoSuchElementException e) {
            return notFound(e);
        }
    }

    /**
     * Gives every link in every response the same shape; all four endpoints use it. The key order
     * here is the field order clients see in the JSON.
     */
    private Map<String, Object> linkBody(FormalExecutionMappingService.LinkView link) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("linkId", link.linkId());
        row.put("threadId", link.threadId());
        row.put("projectId", link.projectId());
        row.put("projectName", link.projectName());
        row.put("linkType", link.linkType());
        row.put("linkStatus", link.linkStatus());
        row.put("sourceLabel", link.sourceLabel());
        row.put("reason", link.reason());
        row.put("sharedMeetingCount", link.sharedMeetingCount());
        return row;
    }

    /**
     * Turns a snapshot into a "tasks" object with four counters and a "milestones" list. The
     * counters are copied exactly as the snapshot reports them, and nothing is recomputed here.
     */
    private Map<String, Object> executionBody(
            com.eldanix.service.projectcontinuity.execution.FormalExecutionSnapshot.Execution execution) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> tasks = new LinkedHashMap<>();
        tasks.put("total", execution.tasks().total());
        tasks.put("closed", execution.tasks().closed());
        tasks.put("open", execution.tasks().open());
        tasks.put("unknownStatus", execution.tasks().unknownStatus());
        body.put("tasks", tasks);
        List<Map<String, Object>> milestones = new java.util.ArrayList<>();
        // Milestones keep the order the snapshot gives them, and an empty list produces an empty
        // JSON array.
        for (var milestone : execution.milestones()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", milestone.id());
            row.put("name", milestone.name());
            row.put("status", milestone.status());
            row.put("tasksTotal", milestone.tasksTotal());
            row.put("tasksClosed", milestone.tasksClosed());
            row.put("endDatePlan", milestone.endDatePlan());
            milestones.add(row);
        }
        body.put("milestones", milestones);
        return body;
    }

    /**
     * All 404 responses share this shape, with the exception's message used as the message shown
     * to the client.
     */
    private ResponseEntity<?> notFound(NoSuchElementException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
    }

    /** The reader's answer to a proposed mapping. */
    public record LinkDecision(boolean confirmed) {}

    /** A mapping the person picked by hand. */
    public record ExplicitLink(UUID projectId, String linkType) {}
}
