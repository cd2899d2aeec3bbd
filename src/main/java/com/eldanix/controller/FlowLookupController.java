package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FlowService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Flow lookup by id under the plural path the desktop sync uses to check that a flow exists on the
 * server (200 when it exists and is visible, 404/403 otherwise).
 */
@RestController
@RequestMapping("/v1/flows")
@Tag(name = "Flows", description = "Flow lookup by id")
@RequiredArgsConstructor
public class FlowLookupController {

    private final FlowService flowService;
    private final LoggingService loggingService;

    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get flow by ID")
    public ResponseEntity<Object> getFlow(@PathVariable UUID id,
                                          @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            return ResponseEntity.ok(flowService.getFlowById(id, currentUser));
        } catch (NoSuchElementException ex) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FLOW_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving flow", "ERR_FLOW_GET"));
        }
    }
}
