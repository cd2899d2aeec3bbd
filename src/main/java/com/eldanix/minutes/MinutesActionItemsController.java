/*
 * Exposes two authenticated POST endpoints that pass the caller's user id and an optional request
 * body to MinutesActionItemsService and return its result as 200 OK. Any RuntimeException from the
 * service goes through mapError, which turns known service and parser exceptions into an error
 * body with a matching HTTP status and rethrows everything else.
 */
package com.eldanix.minutes;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Two-step action-items import from a minutes note.
 * {@code preview} returns the action-item candidates; {@code create} creates the confirmed tasks.
 * The {@code @CurrentUser} principal is handed to the service, and the service's exceptions are
 * mapped to HTTP statuses/error codes here.
 *
 * <p>Gated on {@code layers.minutes.enabled} and inactive under the {@code desktop} profile.
 */
@RestController
@RequestMapping("/v1/minutes/action-items")
@Profile("!desktop")
@ConditionalOnProperty(name = "layers.minutes.enabled", havingValue = "true", matchIfMissing = true)
public class MinutesActionItemsController {

    private final MinutesActionItemsService service;

    public MinutesActionItemsController(MinutesActionItemsService service) {
        this.service = service;
    }

    @PostMapping("/preview")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> preview(
            @RequestBody(required = false) MinutesActionItemsService.PreviewRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) throws IOException {
        // A checked IOException from the service is not caught here and leaves the handler as
        // declared.
        try {
            // request can be null here because the body is not required.
            return ResponseEntity.ok(service.preview(user.getId(), request));
        } catch (RuntimeException e) {
            return mapError(e);
        }
    }

    @PostMapping("/create")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> create(
            @RequestBody(required = false) MinutesActionItemsService.CreateRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            // Same flow as preview, but no checked exception is declared, so only runtime errors
            // reach mapError.
            return ResponseEntity.ok(service.create(user.getId(), request));
        } catch (RuntimeException e) {
            return mapError(e);
        }
    }

    /** {@code ProjectRequiredException} carries extra {@code workspaceId}/{@code projectChoices}
     *  fields beyond the generic {@code {code, message}} shape and is answered with 409. */
    static ResponseEntity<Object> mapError(RuntimeException e) {
        // Checks run in this order and the first matching type wins; the first two use fixed
        // codes, while the bad-request case takes its code from the exception.
        if (e instanceof MinutesActionItemsService.NotFoundException) {
            return error(HttpStatus.NOT_FOUND, "MINUTES_ATTACHMENT_NOT_FOUND", e.getMessage());
        }
        if (e instanceof MinutesActionItemsParser.InvalidDocxException) {
            return error(HttpStatus.BAD_REQUEST, "MINUTES_INVALID_DOCX", e.getMessage());
        }
        if (e instanceof MinutesActionItemsService.BadRequestException bad) {
            return error(HttpStatus.BAD_REQUEST, bad.getCode(), bad.getMessage());
        }
        if (e instanceof MinutesActionItemsService.ProjectAccessException denied) {
            // The numeric status carried by the exception is converted with HttpStatus.valueOf, so
            // it must be a standard HTTP status code.
            return error(HttpStatus.valueOf(denied.getStatus()), denied.getCode(), denied.getMessage());
        }
        if (e instanceof MinutesActionItemsService.ProjectRequiredException needsProject) {
            // A LinkedHashMap keeps the JSON fields in insertion order, with code and message
            // first and the project-choice fields after them.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", "MINUTES_PROJECT_REQUIRED");
            body.put("message", needsProject.getMessage());
            body.put("workspaceId", needsProject.getWorkspaceId());
            body.put("projectChoices", needsProject.getChoices());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
        }
        // Any other error is rethrown unchanged.
        throw e;
    }

    private static ResponseEntity<Object> error(HttpStatus status, String code, String message) {
        // The same insertion-ordered map as the conflict case, so every error body begins with
        // code and then message.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        return ResponseEntity.status(status).body(body);
    }
}
