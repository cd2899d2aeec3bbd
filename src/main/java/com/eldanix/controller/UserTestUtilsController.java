/*
 * Exposes two endpoints, active only under the "server" profile, that let a signed-in caller start
 * a test-data purge through UserTestPurgeService and then poll the resulting job. Starting a purge
 * passes through a fixed sequence of gates: the feature flag, then the principal, then a
 * confirmation token, and only then the service call, whose exceptions are turned into HTTP status
 * codes. The status endpoint applies the same two leading gates, looks the job up by id, and shows
 * it only to the user whose id the job recorded. The service keeps the jobs, and this controller
 * holds no state of its own apart from the injected flag.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UserTestPurgeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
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

@RestController
@Profile("server")
@RequestMapping("/v1/users/test-utils")
@Tag(name = "User Test Utils")
public class UserTestUtilsController {

    /**
     * Defaults to true when the property is absent; when it is false, both endpoints answer 404
     * before any other check runs.
     */
    @Value("${users.test-utils.purge.enabled:true}")
    private boolean purgeEnabled;

    private final UserTestPurgeService purgeService;

    public UserTestUtilsController(UserTestPurgeService purgeService) {
        this.purgeService = purgeService;
    }

    /**
     * The flags are boxed Booleans so that JSON fields left out arrive as null and can be given
     * defaults in startPurge; userId and email are handed to the service unchanged.
     */
    public record PurgeRequest(UUID userId, String email, String confirmToken, Boolean includeOwnedWorkspaces, Boolean forceUnsafe) {}

    @PostMapping("/purge")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Start self purge of current user test data")
    public ResponseEntity<Object> startPurge(
            @CurrentUser UserPrincipal currentUser,
            @RequestBody(required = false) PurgeRequest request
    ) {
        // This check runs before the principal check, so a disabled feature answers 404 even to a
        // request with no user.
        if (!purgeEnabled) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(java.util.Map.of(
                            "success", false,
                            "message", "User test-utils purge is disabled",
                            "code", "ERR_DISABLED"
                    ));
        }

        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }

        // A missing body becomes a default request whose confirmToken is null, so a bare POST ends
        // at the 400 below.
        PurgeRequest req = request == null
                ? new PurgeRequest(null, null, null, Boolean.TRUE, Boolean.FALSE)
                : request;

        // Examples: " purge " normalizes to "PURGE" and is accepted, "check_only" normalizes to
        // the probe value, and null becomes "".
        String token = normalizeToken(req.confirmToken());
        // This probe returns 200 without calling the service and tells the client which token a
        // real purge requires.
        if ("CHECK_ONLY".equals(token)) {
            return ResponseEntity.ok(java.util.Map.of(
                    "success", true,
                    "available", true,
                    "confirmTokenRequired", "PURGE"
            ));
        }
        if (!"PURGE".equals(token)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "confirmToken must be PURGE", "ERR4003"));
        }

        try {
            // The caller's id and the requested target are passed separately. A SecurityException
            // maps to 403 and a NoSuchElementException to 404, both carrying their message, and
            // any other exception maps to a generic 500.
            UserTestPurgeService.PurgeJob job = purgeService.startPurge(
                    currentUser.getId(),
                    new UserTestPurgeService.PurgeCommand(
                            req.userId(),
                            req.email(),
                            req.includeOwnedWorkspaces() == null || req.includeOwnedWorkspaces(),
                            req.forceUnsafe() != null && req.forceUnsafe()
                    )
            );

            // Returns 202 because the job runs on after the response is sent; the client polls GET
            // /purge/{jobId} with the returned id.
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(java.util.Map.of(
                    "success", true,
                    "jobId", job.getJobId(),
                    "state", job.getState(),
                    "message", job.getMessage()
            ));
        } catch (SecurityException se) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, se.getMessage(), "ERR403"));
        } catch (NoSuchElementException nse) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, nse.getMessage(), "ERR_USER_NOT_FOUND"));
        } catch (Exception e) {
            // The body carries a fixed message rather than the exception text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    @GetMapping("/purge/{jobId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get test purge job status")
    public ResponseEntity<Object> getPurgeStatus(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID jobId
    ) {
        if (!purgeEnabled) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(java.util.Map.of(
                            "success", false,
                            "message", "User test-utils purge is disabled",
                            "code", "ERR_DISABLED"
                    ));
        }

        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
        }

        // A null result means the id is unknown and yields 404; because the lookup happens first,
        // an unknown id gives 404 to any caller.
        UserTestPurgeService.PurgeJob job = purgeService.getJob(jobId);
        if (job == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(java.util.Map.of(
                            "success", false,
                            "message", "Purge job not found",
                            "code", "ERR_NOT_FOUND"
                    ));
        }

        // Only the user the job was started by may read it; any other authenticated user gets 403.
        if (!currentUser.getId().equals(job.getUserId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You are not allowed to delete this user", "ERR403"));
        }

        return ResponseEntity.ok(java.util.Map.ofEntries(
                java.util.Map.entry("success", true),
                java.util.Map.entry("jobId", job.getJobId()),
                java.util.Map.entry("state", job.getState()),
                java.util.Map.entry("message", job.getMessage()),
                java.util.Map.entry("userId", job.getUserId()),
                java.util.Map.entry("email", job.getEmail()),
                java.util.Map.entry("includeOwnedWorkspaces", job.isIncludeOwnedWorkspaces()),
                java.util.Map.entry("ownedWorkspacesPurged", job.getOwnedWorkspacesPurged()),
                java.util.Map.entry("startedAtMs", job.getStartedAtMs()),
                java.util.Map.entry("finishedAtMs", job.getFinishedAtMs())
        ));
    }

    private String normalizeToken(String token) {
        if (token == null) return "";
        return token.trim().toUpperCase(Locale.ROOT);
    }
}
