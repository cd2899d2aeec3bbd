/*
 * Exposes project continuity lines, a check that stored project state agrees with its event
 * history, and the endpoint where a person confirms or rejects a proposed transition. The two
 * reads require VIEW permission on the project. The decision first loads the transition to learn
 * its project and then requires EDIT on that project. Service results are flattened into
 * insertion-ordered maps so JSON keys keep a fixed order. One step mapper serves both steps inside
 * lines and steps still awaiting a person, and failures from a decision map to 404 or 409.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.ProjectStateTransition;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.projectcontinuity.ProjectStateTransitionRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.state.ContinuityLine;
import com.eldanix.service.projectcontinuity.state.ContinuityLineService;
import com.eldanix.service.projectcontinuity.state.ProjectStateReplayService;
import com.eldanix.service.projectcontinuity.state.TransitionReviewService;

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
 * Линии проекта и человеческое решение по ним.
 *
 * <p>Подтверждение выставляет человек, не система. Поэтому ответ содержит
 * отдельно линии из подтверждённых переходов и шаги, которые ещё ждут
 * решения человека.
 *
 * <p>Профиль {@code !desktop}: на настольном бандле контроллер недоступен.
 */
@RestController
@RequestMapping("/v1/continuity")
@RequiredArgsConstructor
@Profile("!desktop")
public class ContinuityLineController {

    /**
     * Returns the confirmed lines and, separately, the steps still waiting for a person.
     */
    private final ContinuityLineService lineService;
    /**
     * Compares stored state and its snapshot against a replay of the event history.
     */
    private final ProjectStateReplayService replayService;
    private final TransitionReviewService transitionReviewService;
    private final AccessManager accessManager;
    /**
     * Read only in decide, to find which project a transition belongs to before checking EDIT
     * permission.
     */
    private final ProjectStateTransitionRepository transitionRepository;

    @GetMapping("/projects/{projectId}/line")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "How the project got here: predecessor, transition, successor",
        description = "Confirmed transitions form the lines. Proposals are listed apart "
            + "— a proposal shown inside a line would be history nobody agreed to."
    )
    public ResponseEntity<?> line(@PathVariable UUID projectId, @CurrentUser UserPrincipal currentUser) {
        // Relies on @PreAuthorize having admitted an authenticated caller, since currentUser is
        // dereferenced without a null check.
        if (!accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        ContinuityLineService.Lines lines = lineService.forProject(projectId);

        List<Map<String, Object>> out = new ArrayList<>();
        // Each line becomes one row with its thread id, its length and its steps in the order the
        // service returns them.
        for (ContinuityLine line : lines.lines()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("activityThreadId", line.activityThreadId());
            row.put("length", line.length());
            row.put("steps", line.steps().stream().map(ContinuityLineController::step).toList());
            out.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("lines", out);
        // Steps awaiting a person use the same mapper as line steps but are kept outside every
        // line.
        body.put("awaitingPerson", lines.awaitingPerson().stream().map(ContinuityLineController::step).toList());
        return ResponseEntity.ok(body);
    }

    @GetMapping("/projects/{projectId}/state-integrity")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "Does the stored project state follow from its event history"
    )
    public ResponseEntity<?> integrity(@PathVariable UUID projectId, @CurrentUser UserPrincipal currentUser) {
        if (!accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        // The response copies both match flags, all three hashes and both sequence numbers, plus
        // the note. A client can then see which side diverges and at what position.
        ProjectStateReplayService.Divergence d = replayService.verify(projectId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("snapshotMatchesEvents", d.snapshotMatchesEvents());
        body.put("storedStateMatchesEvents", d.storedStateMatchesEvents());
        body.put("replayedHash", d.replayedHash());
        body.put("snapshotHash", d.snapshotHash());
        body.put("storedStateHash", d.storedStateHash());
        body.put("replayedSequenceNo", d.replayedSequenceNo());
        body.put("snapshotSequenceNo", d.snapshotSequenceNo());
        body.put("note", d.note());
        return ResponseEntity.ok(body);
    }

    @PostMapping("/transitions/{transitionId}/decision")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "Confirm or reject a proposed predecessor",
        description = "A decision already made is not replayed: a re-run must not undo it."
    )
    public ResponseEntity<?> decide(
        @PathVariable UUID transitionId,
        @RequestBody TransitionDecision decision,
        @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // The lookup comes before the permission check, so an unknown id yields 404 through
            // the NoSuchElementException handler below.
            ProjectStateTransition transition = transitionRepository.findById(transitionId)
                .orElseThrow(() -> new NoSuchElementException("Переход не найден"));
            // Без права правки проекта решение не применяем.
            if (transition.getProjectId() != null
                && !accessManager.hasPermission(currentUser.getId().toString(), transition.getProjectId(), AccessRight.EDIT)) {
                // Returning here happens before the review service is called, so a caller without
                // EDIT changes nothing.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
            }
            // The result is reassigned so the response reflects the transition as the service left
            // it. An IllegalStateException raised here is reported as 409 ERR_ALREADY_DECIDED.
            transition = transitionReviewService.decide(
                transitionId, decision.confirmed(), currentUser.getId());
            // Map.of rejects null values, so both id and reviewStatus must be set on the returned
            // transition.
            return ResponseEntity.ok(Map.of(
                "id", transition.getId(),
                "reviewStatus", transition.getReviewStatus()
            ));
        } catch (NoSuchElementException e) {
            // The 404 body carries the exception message, for example the one thrown above when no
            // transition has this id.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalStateException e) {
            // A conflict means the transition's decision cannot be changed again; the service's
            // message is passed through unchanged.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALREADY_DECIDED"));
        }
    }

    /**
     * Flattens one step into thirteen keys in a fixed order. groundingText is exposed under the
     * shorter key "grounding". A LinkedHashMap is used because, unlike Map.of, it keeps order and
     * accepts null values for absent fields.
     */
    private static Map<String, Object> step(ContinuityLine.Step step) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("transitionId", step.transitionId());
        row.put("predecessorItemId", step.predecessorItemId());
        row.put("predecessorText", step.predecessorText());
        row.put("relation", step.relation());
        row.put("successorItemId", step.successorItemId());
        row.put("successorText", step.successorText());
        row.put("ground", step.ground());
        row.put("grounding", step.groundingText());
        row.put("sharedObject", step.sharedObject());
        row.put("sharedPurpose", step.sharedPurpose());
        row.put("videoId", step.videoId());
        row.put("occurredAt", step.occurredAt());
        row.put("reviewStatus", step.reviewStatus());
        return row;
    }

    /**
     * Request body for a decision; confirmed is a primitive, so it is never null and false means
     * reject.
     */
    public record TransitionDecision(boolean confirmed) {}
}
