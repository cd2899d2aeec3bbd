/*
 * Returns the home screen's recently visited entities for the current user via a POST to
 * /v1/recently-visited/list. The request body is optional and is handed to the service as null
 * when absent. A missing principal yields 403 with ERR403. Any exception is logged and answered
 * with 500 and ERR_RECENTLY_VISITED.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.request.RecentlyVisitedRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.RecentlyVisitedService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/recently-visited")
@Tag(name = "RecentlyVisited", description = "Home screen: recently visited entities")
public class RecentlyVisitedController {

    private final RecentlyVisitedService recentlyVisitedService;
    private final LoggingService loggingService;

    public RecentlyVisitedController(
            RecentlyVisitedService recentlyVisitedService,
            LoggingService loggingService
    ) {
        this.recentlyVisitedService = recentlyVisitedService;
        this.loggingService = loggingService;
    }

    /**
     * POST is used so that the optional filter object can travel in the body.
     */
    @PostMapping("/list")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get recently visited entities for active workspace")
    public ResponseEntity<Object> list(
            @RequestBody(required = false) RecentlyVisitedRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // Checked inside the handler as well, so a null principal is answered 403 rather than
            // failing on getId().
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            // The service receives the user id and the possibly null request, and its result is
            // returned as the body unchanged.
            return ResponseEntity.ok(recentlyVisitedService.list(userId, request));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error loading recently visited", "ERR_RECENTLY_VISITED"));
        }
    }
}
