/*
 * Serves REST endpoints under /v1/continuity that build and read maps of work, either for a whole
 * workspace or for a single thread. Each handler first checks VIEW permission on the workspace;
 * thread handlers load the thread first to learn its workspace. POST handlers build or rebuild
 * through a service's ensureMap and return the handle's fields. GET handlers only look up an
 * existing Flow and report exists, flowId and url, with nulls when nothing was built. Failures
 * become an ApiErrorResponse with a status and error code.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.Flow;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.thread.ActivityThreadLineMapService;
import com.eldanix.service.projectcontinuity.thread.WorkspaceActivityMapService;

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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean is created only when the "desktop" profile is not active, so these routes are absent in
 * that profile.
 */
@RestController
@RequestMapping("/v1/continuity")
@RequiredArgsConstructor
@Profile("!desktop")
public class ActivityThreadLineMapController {

    /**
     * Loads threads, builds and finds per-thread maps, and supplies the static url(workspaceId,
     * flowId) used by both GET handlers.
     */
    private final ActivityThreadLineMapService service;
    private final WorkspaceActivityMapService workspaceMapService;
    private final AccessManager accessManager;

    @PostMapping("/workspaces/{workspaceId}/map")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Build or rebuild the whole map of a workspace",
        description =
            "One lane per line of work, meetings in time, and what each meeting left to "
                + "decide. Deterministic: assembled from stored analysis, never from a model.")
    public ResponseEntity<?> buildWorkspaceMap(
        @PathVariable UUID workspaceId,
        @RequestParam(value = "deviceId", required = false) String deviceId,
        @CurrentUser UserPrincipal currentUser) {
        // Permission is checked before ensureMap, so a caller without VIEW gets 403 and triggers
        // no build.
        if (!canView(workspaceId, currentUser)) {
            return forbidden();
        }
        try {
            // deviceId is optional and is passed through as null when the request omits it.
            WorkspaceActivityMapService.MapHandle handle = workspaceMapService.ensureMap(
                workspaceId, currentUser.getId(), deviceId);
            // LinkedHashMap keeps the keys in insertion order, so the JSON fields appear in the
            // order they are put.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("workspaceId", workspaceId);
            body.put("flowId", handle.flowId());
            body.put("url", handle.url());
            body.put("created", handle.created());
            body.put("lanes", handle.lanes());
            body.put("meetings", handle.meetings());
            body.put("deeds", handle.deeds());
            return ResponseEntity.ok(body);
        } catch (IllegalStateException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Карту работы не удалось построить", "ERR_LINE_MAP"));
        }
    }

    @GetMapping("/workspaces/{workspaceId}/map")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The whole map of a workspace, if it was already built")
    public ResponseEntity<?> workspaceMap(
        @PathVariable UUID workspaceId,
        @CurrentUser UserPrincipal currentUser) {
        if (!canView(workspaceId, currentUser)) {
            return forbidden();
        }
        // This read never builds anything. An empty Optional yields exists=false and null flowId
        // and url.
        Optional<Flow> existing = workspaceMapService.existingMap(workspaceId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("workspaceId", workspaceId);
        body.put("exists", existing.isPresent());
        body.put("flowId", existing.map(Flow::getId).orElse(null));
        body.put("url", existing.map(f -> ActivityThreadLineMapService.url(workspaceId, f.getId()))
            .orElse(null));
        return ResponseEntity.ok(body);
    }

    @PostMapping("/threads/{threadId}/map")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Build or rebuild the map of a thread of work",
        description = "Deterministic: assembled from stored links, never from a model.")
    public ResponseEntity<?> build(
        @PathVariable UUID threadId,
        @RequestParam(value = "deviceId", required = false) String deviceId,
        @CurrentUser UserPrincipal currentUser) {
        // The thread is resolved before the access check because its workspace id is needed for
        // that check. An unknown id therefore answers 404 to any authenticated caller.
        final ActivityProjectThread thread;
        try {
            thread = service.thread(threadId);
        } catch (NoSuchElementException e) {
            // The NoSuchElementException message is returned as the error text.
            return notFound(e);
        }
        // A thread with a null workspace id is refused by canView without consulting the access
        // manager.
        if (!canView(thread.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        try {
            ActivityThreadLineMapService.MapHandle handle = service.ensureMap(
                thread, currentUser.getId(), deviceId);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("threadId", threadId);
            body.put("flowId", handle.flowId());
            body.put("url", handle.url());
            body.put("created", handle.created());
            // Unlike the workspace build, this response has no lanes or deeds counts.
            body.put("meetings", handle.meetings());
            return ResponseEntity.ok(body);
        } catch (IllegalStateException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Карту нити не удалось построить", "ERR_LINE_MAP"));
        }
    }

    @GetMapping("/threads/{threadId}/map")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The map of a thread of work, if it was already built")
    public ResponseEntity<?> map(
        @PathVariable UUID threadId,
        @CurrentUser UserPrincipal currentUser) {
        final ActivityProjectThread thread;
        try {
            thread = service.thread(threadId);
        } catch (NoSuchElementException e) {
            return notFound(e);
        }
        if (!canView(thread.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        Optional<Flow> existing = service.existingMap(thread);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("threadId", threadId);
        body.put("exists", existing.isPresent());
        body.put("flowId", existing.map(Flow::getId).orElse(null));
        // The URL is formed from the thread's workspace id and the flow id, not from the thread
        // id.
        body.put("url", existing.map(f -> ActivityThreadLineMapService.url(
            thread.getWorkspaceId(), f.getId())).orElse(null));
        return ResponseEntity.ok(body);
    }

    private boolean canView(UUID workspaceId, UserPrincipal currentUser) {
        // The && short-circuits, so a null workspace id returns false before hasPermission runs.
        // The user id is passed as its string form.
        return workspaceId != null && accessManager.hasPermission(
            currentUser.getId().toString(), workspaceId, AccessRight.VIEW);
    }

    /**
     * Shared by all four handlers for a failed VIEW check. The body always carries success=false
     * and ERR_FORBIDDEN.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
            .body(new ApiErrorResponse(false,
                "Нет доступа к направлению", "ERR_FORBIDDEN"));
    }

    private static ResponseEntity<?> notFound(Exception e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
    }

    /**
     * Used only for IllegalStateException from ensureMap, with that exception's message as the
     * text.
     */
    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(new ApiErrorResponse(false, message, "ERR_BAD_REQUEST"));
    }
}
