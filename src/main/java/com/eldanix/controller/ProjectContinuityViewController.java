/*
 * Builds read-only JSON views of project continuity data from several repositories, assembling
 * each response as nested maps. The project view checks VIEW on the project id, then gathers
 * current state items, confirmed meeting links and still-proposed deltas with their individual
 * changes. The portfolio view checks VIEW on the workspace id and lists every intent hypothesis
 * with its linked projects. Child rows are fetched with one repository call per parent, so
 * response cost grows with the number of pending deltas or hypotheses. The controller is not
 * registered when the desktop profile is active.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.model.projectcontinuity.PortfolioIntentHypothesis;
import com.eldanix.model.projectcontinuity.ProjectStateDelta;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.PortfolioIntentHypothesisRepository;
import com.eldanix.repository.projectcontinuity.PortfolioIntentProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read view of what the meetings did to a project, the changes still waiting
 * on a person and the portfolio-level intents proposed across a workspace.
 */
@RestController
@RequestMapping("/v1/continuity")
@Profile({"!desktop"})
@RequiredArgsConstructor
public class ProjectContinuityViewController {

    private final ProjectStateItemRepository itemRepository;
    private final ProjectStateDeltaRepository deltaRepository;
    private final ProjectStateDeltaItemRepository deltaItemRepository;
    private final MeetingProjectLinkRepository linkRepository;
    private final PortfolioIntentHypothesisRepository hypothesisRepository;
    private final PortfolioIntentProjectLinkRepository portfolioLinkRepository;
    private final AccessManager accessManager;

    @GetMapping("/projects/{projectId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "What the meetings did for this project",
            description = "Current state, the meetings that moved it and the changes still waiting for a person.")
    public ResponseEntity<?> project(@PathVariable UUID projectId,
                                     @CurrentUser UserPrincipal currentUser) {
        // Permission is checked against the project id itself, and a refusal returns 403 before
        // any repository is read.
        if (!accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }

        // State lists ACTIVE items first and BLOCKED items after them, each group in repository
        // order; items in any other lifecycle status are left out.
        List<Map<String, Object>> state = new ArrayList<>();
        // The lifecycle is matched as the enum's name string, so the stored status must equal that
        // name exactly.
        for (String lifecycle : new String[]{ProjectStateLifecycle.ACTIVE.name(), ProjectStateLifecycle.BLOCKED.name()}) {
            for (ProjectStateItem item : itemRepository.findByProjectIdAndLifecycleStatus(projectId, lifecycle)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", item.getId());
                row.put("kind", item.getKind());
                row.put("text", item.getCanonicalText());
                row.put("lifecycleStatus", item.getLifecycleStatus());
                row.put("sourceLabel", item.getSourceLabel());
                row.put("updatedAt", item.getUpdatedAt());
                state.add(row);
            }
        }

        List<Map<String, Object>> meetings = new ArrayList<>();
        // Only links in CONFIRMED status appear; links in any other status are omitted.
        for (MeetingProjectLink link : linkRepository.findByProjectIdAndLinkStatus(projectId, MeetingProjectLinkStatus.CONFIRMED.name())) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("videoId", link.getVideoId());
            row.put("primaryRole", link.getPrimaryRole());
            row.put("strength", link.getStrength());
            row.put("reason", link.getReason());
            meetings.add(row);
        }

        List<Map<String, Object>> pending = new ArrayList<>();
        // Every delta of the project is loaded newest first and filtered here to status "PROPOSED"
        // by a literal string compare, which keeps the newest-first order in the output.
        for (ProjectStateDelta delta : deltaRepository.findByProjectIdOrderByCreatedAtDesc(projectId)) {
            if (!"PROPOSED".equals(delta.getStatus())) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("deltaId", delta.getId());
            row.put("videoId", delta.getVideoId());
            row.put("contributionSummary", delta.getContributionSummary());
            row.put("createdAt", delta.getCreatedAt());
            List<Map<String, Object>> changes = new ArrayList<>();
            // One query per pending delta; changes keep the order in which findByDeltaId returns
            // them, and a delta without items gets an empty changes list.
            deltaItemRepository.findByDeltaId(delta.getId()).forEach(deltaItem -> {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("id", deltaItem.getId());
                change.put("operation", deltaItem.getOperation());
                change.put("itemKind", deltaItem.getItemKind());
                change.put("beforeText", deltaItem.getBeforeText());
                change.put("afterText", deltaItem.getAfterText());
                change.put("reason", deltaItem.getReason());
                change.put("targetStateItemId", deltaItem.getTargetStateItemId());
                changes.add(change);
            });
            row.put("changes", changes);
            pending.add(row);
        }

        // Map.of gives no defined key order, so the three top-level keys may be serialized in any
        // order; the three lists are never null, which Map.of requires.
        return ResponseEntity.ok(Map.of(
                "state", state,
                "meetings", meetings,
                "pendingChanges", pending));
    }

    @GetMapping("/workspaces/{workspaceId}/portfolio")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Portfolio-level intents proposed across the projects of a workspace")
    public ResponseEntity<?> portfolio(@PathVariable UUID workspaceId,
                                       @CurrentUser UserPrincipal currentUser) {
        // Unlike the project view, access here is decided on the workspace id.
        if (!accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Every hypothesis in the workspace is returned newest first, whatever its status or human
        // confirmation status; no filter is applied.
        for (PortfolioIntentHypothesis hypothesis : hypothesisRepository.findByWorkspaceIdOrderByCreatedAtDesc(workspaceId)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", hypothesis.getId());
            row.put("workingTitle", hypothesis.getWorkingTitle());
            row.put("problemStatement", hypothesis.getProblemStatement());
            row.put("desiredTransformation", hypothesis.getDesiredTransformation());
            row.put("expectedOutcome", hypothesis.getExpectedOutcome());
            row.put("explanation", hypothesis.getExplanation());
            // The output key is specificity, while the value comes from the specificity assessment
            // field.
            row.put("specificity", hypothesis.getSpecificityAssessment());
            row.put("status", hypothesis.getStatus());
            row.put("humanConfirmationStatus", hypothesis.getHumanConfirmationStatus());
            row.put("confidence", hypothesis.getConfidence());
            List<Map<String, Object>> projects = new ArrayList<>();
            // Linked projects are read with one query per hypothesis, in repository order, and a
            // hypothesis with no links gets an empty projects list.
            portfolioLinkRepository.findByHypothesisId(hypothesis.getId()).forEach(link -> {
                Map<String, Object> project = new LinkedHashMap<>();
                project.put("projectId", link.getProjectId());
                project.put("strength", link.getStrength());
                project.put("reason", link.getReason());
                projects.add(project);
            });
            row.put("projects", projects);
            out.add(row);
        }
        // The list sits under a single intents key, so a workspace with no hypotheses yields an
        // empty list with 200 rather than 204.
        return ResponseEntity.ok(Map.of("intents", out));
    }
}
