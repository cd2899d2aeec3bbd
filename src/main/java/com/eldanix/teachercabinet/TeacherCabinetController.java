/*
 * Serves the teacher cabinet over GET. A request with no resolved user id gets 401, and a user
 * with the feature flag off gets 404. Otherwise it returns the cabinet that TeacherCabinetService
 * builds for the current instant. Any exception from the flag check or the build is logged and
 * answered with 500 and a fixed error code.
 */
package com.eldanix.teachercabinet;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.Instant;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class TeacherCabinetController {

    private final TeacherCabinetService service;
    private final LoggingService loggingService;

    @GetMapping("/v1/teacher-cabinet")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Students, their recent pages and tasks across my workspaces")
    public ResponseEntity<Object> get(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                      @RequestParam(name = "prefix", required = false) String prefix,
                                      @RequestParam(name = "days", required = false, defaultValue = "7") int days) {
        // @PreAuthorize only requires authentication, and the injected principal or its id can
        // still be null, so this guard keeps a null id out of the service.
        if (currentUser == null || currentUser.getId() == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Unauthorized", "UNAUTHORIZED"));
        }
        try {
            // A disabled flag answers 404 with FEATURE_DISABLED rather than 403.
            if (!service.isEnabledFor(currentUser.getId())) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Not found", "FEATURE_DISABLED"));
            }
            // days is passed unclamped because the service limits it to 1..31. A null or blank
            // prefix means no name filter. Instant.now() is read once here, so the window start
            // and the returned since value come from the same instant.
            return ResponseEntity.ok(service.build(currentUser.getId(), prefix, days, Instant.now()));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Teacher cabinet failed", "TEACHER_CABINET_FAILED"));
        }
    }
}
