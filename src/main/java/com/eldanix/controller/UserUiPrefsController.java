/*
 * Provides list, upsert and delete endpoints for per-user interface preferences, active under any
 * profile other than "desktop". Each handler takes the caller's id from the principal and passes
 * it, along with the key or optional prefix, to UserUiPrefsService. This controller only
 * translates the service outcome into HTTP responses.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UserUiPrefsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Generic per-user interface settings.
 *
 * <p>Each preference is stored as a raw JSON value per key and is always
 * scoped to the id of the {@code @CurrentUser}.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/ui-prefs")
@Tag(name = "UI Preferences", description = "Generic per-user interface settings")
public class UserUiPrefsController {

    private final UserUiPrefsService service;

    public UserUiPrefsController(UserUiPrefsService service) {
        this.service = service;
    }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the caller's UI preferences (optionally filtered by key prefix)")
    public ResponseEntity<Object> list(
            @RequestParam(required = false) String prefix,
            @CurrentUser UserPrincipal currentUser) {
        // Without the query parameter, prefix arrives as null and is passed to the service as is;
        // the service result is returned unchanged with status 200.
        return ResponseEntity.ok(service.getAll(currentUser.getId(), prefix));
    }

    @PutMapping("/{key}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Upsert one UI preference (request body is the raw JSON value)")
    public ResponseEntity<Object> put(
            @PathVariable String key,
            @RequestBody(required = false) String rawJsonValue,
            @CurrentUser UserPrincipal currentUser) {
        // An empty request body reaches the service as a null value; the raw string is not parsed
        // here.
        try {
            service.put(currentUser.getId(), key, rawJsonValue);
            return ResponseEntity.ok(Map.of("ok", true));
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException from the service becomes a 400 carrying its
            // message; any other exception is not caught here.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        }
    }

    @DeleteMapping("/{key}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reset one UI preference (idempotent)")
    public ResponseEntity<Object> remove(
            @PathVariable String key,
            @CurrentUser UserPrincipal currentUser) {
        // No existence check is made, so deleting a key that was never set still returns 204.
        service.remove(currentUser.getId(), key);
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }
}
