/*
 * Serves meeting action candidates: listing them by recording or by page, editing one, recording a
 * decision on one within a page, and materializing one. Each handler passes the caller's id with
 * the request to one of three services. Exceptions are turned into a status and a code:
 * SecurityException gives 403, IllegalStateException gives 409, and IllegalArgumentException gives
 * 400, or 404 on the two list endpoints. The decision endpoint adds two detailed 409 bodies.
 * Failures carry a code and message built by error, except those two detailed bodies.
 */
package com.eldanix.controller;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingActionCandidateService;
import com.eldanix.service.MeetingActionDecisionService;
import com.eldanix.service.MeetingActionMaterializationService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1")
@Profile("!desktop")
public class MeetingActionCandidateController {

    /**
     * Used for listing and editing candidates; the other two services handle materialization and
     * decisions.
     */
    private final MeetingActionCandidateService service;
    private final MeetingActionMaterializationService materializationService;
    private final MeetingActionDecisionService decisionService;

    public MeetingActionCandidateController(MeetingActionCandidateService service,
                                            MeetingActionMaterializationService materializationService,
                                            MeetingActionDecisionService decisionService) {
        this.service = service;
        this.materializationService = materializationService;
        this.decisionService = decisionService;
    }

    @PostMapping("/pages/{pageId}/meeting-action-candidates/{candidateId}/decision")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> decide(@PathVariable UUID pageId,
                                         @PathVariable UUID candidateId,
                                         @RequestBody MeetingActionDecisionService.DecisionRequest request,
                                         @CurrentUser UserPrincipal currentUser) {
        try {
            // Catch clauses are tried in order. The two decision-specific exceptions therefore get
            // their detailed bodies before the generic SecurityException, IllegalStateException
            // and IllegalArgumentException mappings apply.
            return ResponseEntity.ok(decisionService.decide(pageId, candidateId, currentUser.getId(), request));
        } catch (MeetingActionDecisionService.DestinationRequiredException needsProject) {
            // LinkedHashMap keeps the keys in insertion order in the JSON. Unlike Map.of, it also
            // accepts null values such as an absent workspace id.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", "MEETING_ACTION_DESTINATION_REQUIRED");
            body.put("message", needsProject.getMessage());
            body.put("workspaceId", needsProject.getWorkspaceId());
            // The project choices carried by the exception are returned so the client can pick a
            // destination for the action.
            body.put("projectChoices", needsProject.getChoices());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
        } catch (MeetingActionDecisionService.AlreadyMaterializedException already) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", "MEETING_ACTION_ALREADY_MATERIALIZED");
            body.put("message", already.getMessage());
            // The 409 includes the id and URL of the existing task, so the client can link to it
            // instead of retrying.
            body.put("taskId", already.getTaskId());
            body.put("taskUrl", already.getTaskUrl());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
        } catch (SecurityException e) {
            return error(HttpStatus.FORBIDDEN, "MEETING_ACTION_ACCESS_DENIED", e.getMessage());
        } catch (IllegalStateException e) {
            // An IllegalStateException is reported as 409 MEETING_ACTION_NOT_CONFIRMABLE, meaning
            // the candidate's current state rules out this decision.
            return error(HttpStatus.CONFLICT, "MEETING_ACTION_NOT_CONFIRMABLE", e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "MEETING_ACTION_INVALID", e.getMessage());
        }
    }

    @PostMapping("/meeting-action-candidates/{candidateId}/materialize")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> materialize(@PathVariable UUID candidateId,
                                              @RequestBody MeetingActionMaterializationService.MaterializationRequest request,
                                              @CurrentUser UserPrincipal currentUser) {
        try {
            // Uses the same generic mapping as decide, without the two decision-specific cases.
            return ResponseEntity.ok(materializationService.materializeOwned(candidateId, currentUser.getId(), request));
        } catch (SecurityException e) {
            return error(HttpStatus.FORBIDDEN, "MEETING_ACTION_ACCESS_DENIED", e.getMessage());
        } catch (IllegalStateException e) {
            return error(HttpStatus.CONFLICT, "MEETING_ACTION_NOT_CONFIRMABLE", e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "MEETING_ACTION_INVALID", e.getMessage());
        }
    }

    @GetMapping("/meeting-recordings/{recordingId}/action-candidates")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> list(@PathVariable UUID recordingId, @CurrentUser UserPrincipal currentUser) {
        try {
            // Here IllegalArgumentException means 404 MEETING_RECORDING_NOT_FOUND rather than 400.
            // There is no IllegalStateException mapping on the list endpoints.
            return ResponseEntity.ok(service.listOwned(recordingId, currentUser.getId()));
        } catch (SecurityException e) {
            return error(HttpStatus.FORBIDDEN, "MEETING_ACTION_ACCESS_DENIED", e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.NOT_FOUND, "MEETING_RECORDING_NOT_FOUND", e.getMessage());
        }
    }

    @GetMapping("/pages/{pageId}/meeting-action-candidates")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listByPage(@PathVariable UUID pageId, @CurrentUser UserPrincipal currentUser) {
        try {
            // Uses the same recording-not-found code as list, even though the lookup here is by
            // page.
            return ResponseEntity.ok(service.listOwnedByPage(pageId, currentUser.getId()));
        } catch (SecurityException e) {
            return error(HttpStatus.FORBIDDEN, "MEETING_ACTION_ACCESS_DENIED", e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.NOT_FOUND, "MEETING_RECORDING_NOT_FOUND", e.getMessage());
        }
    }

    @PatchMapping("/meeting-action-candidates/{candidateId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> update(@PathVariable UUID candidateId,
                                         @RequestBody MeetingActionCandidateService.CandidateUpdate update,
                                         @CurrentUser UserPrincipal currentUser) {
        try {
            return ResponseEntity.ok(service.updateOwned(candidateId, currentUser.getId(), update));
        } catch (SecurityException e) {
            return error(HttpStatus.FORBIDDEN, "MEETING_ACTION_ACCESS_DENIED", e.getMessage());
        } catch (IllegalStateException e) {
            // On update, IllegalStateException is reported with code
            // MEETING_ACTION_ALREADY_MATERIALIZED, not the NOT_CONFIRMABLE code used by decide and
            // materialize.
            return error(HttpStatus.CONFLICT, "MEETING_ACTION_ALREADY_MATERIALIZED", e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "MEETING_ACTION_INVALID", e.getMessage());
        }
    }

    /**
     * Builds a two-key body; for example error(FORBIDDEN, "MEETING_ACTION_ACCESS_DENIED", "x")
     * gives 403 with {"code": "MEETING_ACTION_ACCESS_DENIED", "message": "x"}.
     */
    private static ResponseEntity<Object> error(HttpStatus status, String code, String message) {
        return ResponseEntity.status(status).body(Map.of("code", code, "message", message));
    }
}
