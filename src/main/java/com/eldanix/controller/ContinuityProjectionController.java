/*
 * Serves three read-only views of one project from the projection service: the model context,
 * optionally cut to its mandatory layer, the brief of what a person must decide, and what to carry
 * into the next conversation. Every handler checks VIEW permission through the shared denied
 * helper before touching the service. Each then asks the service for the whole
 * ContinuityProjections and returns one of its parts.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.projection.ContinuityProjectionService;
import com.eldanix.service.projectcontinuity.projection.ContinuityProjections;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Проекции состояния проекта: контекст для модели, сводка решений для
 * человека и то, что нести в следующий разговор.
 */
@RestController
@RequestMapping("/v1/continuity/projects/{projectId}")
@RequiredArgsConstructor
@Profile("!desktop")
public class ContinuityProjectionController {

    /**
     * Source of all three views; each request makes a single project call.
     */
    private final ContinuityProjectionService projectionService;
    private final AccessManager accessManager;

    @GetMapping("/model-context")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "Everything the model needs to answer about this project",
        description = "Dense and layered: the mandatory layer is always complete, "
            + "the selective layer can be dropped when the token budget is short."
    )
    public ResponseEntity<?> modelContext(
        @PathVariable UUID projectId,
        @RequestParam(name = "mandatoryOnly", defaultValue = "false") boolean mandatoryOnly,
        @CurrentUser UserPrincipal currentUser
    ) {
        // Rejects before the service is called, so no projection is computed for a caller without
        // VIEW.
        if (denied(currentUser, projectId)) {
            return forbidden();
        }
        // All parts are requested even when only the model context is sent back.
        ContinuityProjections projections = projectionService.project(projectId);
        // With mandatoryOnly=true the selective layer is dropped and only the mandatory layer is
        // returned; the default false returns both layers.
        return ResponseEntity.ok(mandatoryOnly
            ? projections.modelContext().mandatoryOnly()
            : projections.modelContext());
    }

    @GetMapping("/decision-brief")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "What a person has to decide on this project",
        description = "Capped on purpose: a screen that shows everything at once is "
            + "read once and never opened again. What did not fit is counted, not hidden."
    )
    public ResponseEntity<?> decisionBrief(
        @PathVariable UUID projectId,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (denied(currentUser, projectId)) {
            return forbidden();
        }
        // Same project call as the model context; only the human brief part is sent.
        return ResponseEntity.ok(projectionService.project(projectId).humanBrief());
    }

    @GetMapping("/next-conversation")
    @PreAuthorize("isAuthenticated()")
    @Operation(
        summary = "What to carry into the next conversation",
        description = "Left unresolved, promised by whom, still disputed."
    )
    public ResponseEntity<?> nextConversation(
        @PathVariable UUID projectId,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (denied(currentUser, projectId)) {
            return forbidden();
        }
        // Same project call again; only the next-conversation part is sent.
        return ResponseEntity.ok(projectionService.project(projectId).nextConversation());
    }

    private boolean denied(UserPrincipal currentUser, UUID projectId) {
        return !accessManager.hasPermission(currentUser.getId().toString(), projectId, AccessRight.VIEW);
    }

    /**
     * One 403 body shared by all three handlers so their error responses stay identical.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
            .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }
}
