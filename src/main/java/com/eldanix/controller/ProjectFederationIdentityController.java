/*
 * Registers, reads and removes a network-wide identity for two kinds of subject, activity threads
 * and formal projects. Each public endpoint only fixes the FederationSubjectKind and delegates to
 * the matching private helper: register, mapping or unlink. Every helper first calls guard, which
 * checks that federation is enabled, resolves the subject to an access anchor, and requires the
 * VIEW right on that anchor; a non-null guard result is returned as is. Service exceptions become
 * HTTP errors: IllegalArgumentException gives 400 and IllegalStateException gives 409 in register,
 * and NoSuchElementException gives 404 in guard and unlink. The controller is loaded under every
 * Spring profile except "desktop".
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.ProjectFederationIdentity;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.domain.FederationSubjectKind;
import com.eldanix.service.projectcontinuity.federation.ProjectFederationIdentityService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Выдача, просмотр и отвязка сетевого идентификатора планёрки или проекта.
 *
 * <p>Сами проекты здесь не создаются и не меняются — к ним только
 * привязывается {@code networkId}.</p>
 *
 * <p>Работать с привязкой может тот, у кого есть право просмотра
 * объекта рабочего пространства, к которому она относится.</p>
 */
@RestController
@RequestMapping("/v1/continuity/federation")
@RequiredArgsConstructor
@Profile("!desktop")
public class ProjectFederationIdentityController {

    private final ProjectFederationIdentityService federationService;
    private final AccessManager accessManager;

    // ─────────────────────────── планёрки ───────────────────────────

    @PostMapping("/threads/{threadId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Give an activity thread a network-wide identity",
            description = "Without a remote name this node becomes the owner; with one it only keeps a mapping.")
    public ResponseEntity<?> registerThread(@PathVariable UUID threadId,
                                            @RequestBody(required = false) RegisterRequest request,
                                            @CurrentUser UserPrincipal currentUser) {
        // The request body is optional; without a body, both networkId and homeNodeId reach the
        // service as null.
        return register(FederationSubjectKind.ACTIVITY_THREAD, threadId, request, currentUser);
    }

    @GetMapping("/threads/{threadId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The network identity this activity thread is mapped to")
    public ResponseEntity<?> threadMapping(@PathVariable UUID threadId,
                                           @CurrentUser UserPrincipal currentUser) {
        return mapping(FederationSubjectKind.ACTIVITY_THREAD, threadId, currentUser);
    }

    @DeleteMapping("/threads/{threadId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Drop the network identity of an activity thread",
            description = "The thread itself, its meetings and its state stay where they are.")
    public ResponseEntity<?> unlinkThread(@PathVariable UUID threadId,
                                          @CurrentUser UserPrincipal currentUser) {
        return unlink(FederationSubjectKind.ACTIVITY_THREAD, threadId, currentUser);
    }

    // ─────────────────────────── проекты ────────────────────────────

    @PostMapping("/projects/{projectId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Give a formal project a network-wide identity")
    public ResponseEntity<?> registerProject(@PathVariable UUID projectId,
                                             @RequestBody(required = false) RegisterRequest request,
                                             @CurrentUser UserPrincipal currentUser) {
        return register(FederationSubjectKind.FORMAL_PROJECT, projectId, request, currentUser);
    }

    @GetMapping("/projects/{projectId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The network identity this project is mapped to")
    public ResponseEntity<?> projectMapping(@PathVariable UUID projectId,
                                            @CurrentUser UserPrincipal currentUser) {
        return mapping(FederationSubjectKind.FORMAL_PROJECT, projectId, currentUser);
    }

    @DeleteMapping("/projects/{projectId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Drop the network identity of a project")
    public ResponseEntity<?> unlinkProject(@PathVariable UUID projectId,
                                           @CurrentUser UserPrincipal currentUser) {
        return unlink(FederationSubjectKind.FORMAL_PROJECT, projectId, currentUser);
    }

    // ─────────────────────────── общее ──────────────────────────────

    private ResponseEntity<?> register(FederationSubjectKind kind, UUID subjectId,
                                       RegisterRequest request, UserPrincipal currentUser) {
        // guard runs before any service call, so a disabled network layer, an unknown subject or a
        // missing VIEW right never reaches registration.
        ResponseEntity<?> refusal = guard(kind, subjectId, currentUser);
        if (refusal != null) {
            return refusal;
        }
        try {
            // The caller's id goes to the service along with the subject; a null request becomes
            // two null arguments, and the service decides from them what gets created.
            var outcome = federationService.register(
                    currentUser.getId(), kind, subjectId,
                    request == null ? null : request.networkId(),
                    request == null ? null : request.homeNodeId());
            // LinkedHashMap keeps the JSON fields in insertion order and, unlike Map.of, accepts
            // null values.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("identityId", outcome.identityId());
            body.put("networkId", outcome.networkId());
            body.put("homeNodeId", outcome.homeNodeId());
            body.put("ownership", outcome.ownership());
            body.put("shareMode", outcome.shareMode());
            body.put("created", outcome.created());
            // The response is 201 when the service reports a newly created identity and 200 when
            // it returned an existing one; the same fields come back either way.
            return ResponseEntity.status(outcome.created() ? HttpStatus.CREATED : HttpStatus.OK)
                    .body(body);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_FEDERATION_NOT_OWNER"));
        }
    }

    private ResponseEntity<?> mapping(FederationSubjectKind kind, UUID subjectId,
                                      UserPrincipal currentUser) {
        ResponseEntity<?> refusal = guard(kind, subjectId, currentUser);
        if (refusal != null) {
            return refusal;
        }
        Optional<ProjectFederationIdentity> found =
                federationService.mapping(kind, subjectId);
        // A subject that exists but has no identity is answered with 200 and linked=false rather
        // than 404, because guard has already given 404 for a subject that does not exist.
        if (found.isEmpty()) {
            return ResponseEntity.ok(Map.of("linked", false));
        }
        var identity = found.get();
        // These are the same fields as the register response, except that the stored createdAt
        // replaces the created flag, with linked=true added first.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("linked", true);
        body.put("identityId", identity.getId());
        body.put("networkId", identity.getProjectNetworkId());
        body.put("homeNodeId", identity.getHomeNodeId());
        body.put("ownership", identity.getOwnership());
        body.put("shareMode", identity.getShareMode());
        body.put("createdAt", identity.getCreatedAt());
        return ResponseEntity.ok(body);
    }

    private ResponseEntity<?> unlink(FederationSubjectKind kind, UUID subjectId,
                                     UserPrincipal currentUser) {
        // Removing a link needs only the same VIEW right that guard checks for reading it.
        ResponseEntity<?> refusal = guard(kind, subjectId, currentUser);
        if (refusal != null) {
            return refusal;
        }
        try {
            // Only the identity binding is removed through the service; the thread or project
            // itself is not touched here.
            var outcome = federationService.unlink(currentUser.getId(), kind, subjectId);
            return ResponseEntity.ok(Map.of(
                    "identityId", outcome.identityId(),
                    "status", outcome.status()));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        }
    }

    /**
     * Проверяет, что сетевой уровень включён, объект найден и пользователь
     * может его просматривать; иначе возвращает готовый отказ, а при успехе — {@code null}.
     */
    private ResponseEntity<?> guard(FederationSubjectKind kind, UUID subjectId,
                                    UserPrincipal currentUser) {
        // A disabled network layer is reported as 404, so every endpoint here looks absent instead
        // of forbidden.
        if (!federationService.enabled()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                            "Сетевой уровень выключен", "ERR_FEDERATION_DISABLED"));
        }
        UUID anchor;
        try {
            // accessAnchor gives the id whose permissions govern this subject, and the VIEW check
            // below runs against that id rather than subjectId; a subject it cannot resolve gives
            // 404.
            anchor = federationService.accessAnchor(kind, subjectId);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        }
        // This check uses currentUser.getId() with no null check of its own, so it relies on
        // @PreAuthorize having supplied a principal.
        if (!accessManager.hasPermission(currentUser.getId().toString(), anchor, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }
        return null;
    }

    /**
     * Both fields may be omitted from the JSON, and an omitted field binds to null.
     */
    public record RegisterRequest(String networkId, String homeNodeId) {
    }
}
