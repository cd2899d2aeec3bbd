/*
 * Serves the HTTP endpoints under /v1 for live document objects, and all validation and storage
 * are left to LiveDocumentObjectService. Signed-in owners create objects, check ownership, record
 * that an object was embedded, and disable objects. Public routes look up an object's state and
 * perform its action using only the code. Each public route first charges a per-IP rate limiter
 * keyed on the address from ClientIpResolver. When the limit is hit it answers 429 with a
 * Retry-After header and an error body, and the service is never called.
 */
package com.eldanix.livedocument;

import com.eldanix.config.RateLimiter;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import lombok.RequiredArgsConstructor;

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

@RequiredArgsConstructor
@RestController
@RequestMapping("/v1")
public class LiveDocumentObjectController {
    /**
     * Does all checks, including the feature switch, and throws ResponseStatusException for 404,
     * 400 and 410 answers.
     */
    private final LiveDocumentObjectService service;
    /**
     * Budget for public resolves, held by this controller bean; its constructor arguments set the
     * limit and window.
     */
    private final RateLimiter opens = new RateLimiter(120, 60);
    /**
     * A separate instance from the resolve limiter, so browsing an object does not use up the
     * budget for acting on it.
     */
    private final RateLimiter actions = new RateLimiter(20, 600);

    @PostMapping("/live-objects")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a server-backed object for a document")
    public LiveDocumentContracts.Created create(@CurrentUser UserPrincipal user,
                                                @RequestBody LiveDocumentContracts.CreateRequest request) {
        // The principal's id becomes the owner; the service rejects a null id with 401.
        return service.create(user.getId(), request);
    }

    @GetMapping("/public/live-objects/{code}")
    @Operation(summary = "Resolve the current public state of a document object")
    public ResponseEntity<?> resolve(@PathVariable String code, HttpServletRequest request) {
        String ip = ClientIpResolver.resolve(request);
        // Checked before the service call, so refused requests do not raise the object's opened
        // count.
        if (opens.isRateLimited(ip)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .header("Retry-After", String.valueOf(opens.retryAfterSeconds(ip)))
                .body(Map.of("error", "ERR_LIVE_OBJECT_LIMIT"));
        }
        // A disabled object still resolves with its enabled flag false; only unknown or malformed
        // codes give 404.
        return ResponseEntity.ok(service.resolve(code));
    }

    @PostMapping("/public/live-objects/{code}/action")
    @Operation(summary = "Perform the public action represented by a document object")
    public ResponseEntity<?> action(@PathVariable String code,
                                    @RequestBody LiveDocumentContracts.ActionRequest body,
                                    HttpServletRequest request) {
        String ip = ClientIpResolver.resolve(request);
        if (actions.isRateLimited(ip)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .header("Retry-After", String.valueOf(actions.retryAfterSeconds(ip)))
                .body(Map.of("error", "ERR_LIVE_OBJECT_LIMIT"));
        }
        // A disabled object gives 410, and an action that does not match the object's type gives
        // 400.
        return ResponseEntity.ok(service.action(code, body));
    }

    @GetMapping("/live-objects/{code}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Check whether the signed-in user owns this object")
    public Map<String, Boolean> ownership(@PathVariable String code, @CurrentUser UserPrincipal user) {
        // An unknown code gives 404 rather than owner=false; only an existing object owned by
        // someone else yields false.
        return Map.of("owner", service.isOwner(code, user.getId()));
    }

    @PostMapping("/live-objects/{code}/rendered")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Record that the object was embedded into a document")
    public ResponseEntity<Void> rendered(@PathVariable String code, @CurrentUser UserPrincipal user) {
        // A non-owner gets the same 404 as an unknown code, so the response does not show whether
        // the code exists.
        service.rendered(code, user.getId());
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/live-objects/{code}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Disable an owned document object in one click")
    public ResponseEntity<Void> disable(@PathVariable String code, @CurrentUser UserPrincipal user) {
        // Disabling twice still answers 204, because the service returns early for an object that
        // is already disabled.
        service.disable(code, user.getId());
        return ResponseEntity.noContent().build();
    }
}
