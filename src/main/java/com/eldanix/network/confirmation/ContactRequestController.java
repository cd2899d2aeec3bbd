/*
 * REST endpoints for the node owner: list contact requests, fetch one, and accept, decline or
 * block a received one. Each handler checks the admin guard first and answers 401 before touching
 * the service. It then wraps the service's payload under "requests" or "request". ContactException
 * from any handler is turned into an HTTP status by handle, and decisions are recorded with an
 * "admin:<subject>" actor.
 */
package com.eldanix.network.confirmation;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The owner's side of contact requests: the requests this node sent and received, and the human
 * decision on a received one ({@link ContactConfirmationService} accept / decline / block).
 */
@RestController
@RequestMapping("/v1/network/contact-requests")
@RequiredArgsConstructor
public class ContactRequestController {

    private final ContactConfirmationService confirmations;
    private final NetworkAdminGuard admin;

    @Operation(summary = "Contact requests, optionally narrowed by direction and status (owner only)")
    @GetMapping
    public ResponseEntity<?> list(@RequestParam(required = false) String direction,
                                  @RequestParam(required = false) String status, HttpServletRequest req) {
        // Because this check comes first, a non-owner gets 401 even for filters or ids that would
        // otherwise fail.
        if (!admin.isAdmin(req)) return unauthorized();
        // Direction and status are passed through as given, possibly null; the service decides
        // what they match.
        return ResponseEntity.ok(Map.of("requests",
                confirmations.list(direction, status).stream().map(confirmations::payload).toList()));
    }

    @Operation(summary = "One contact request (owner only)")
    @GetMapping("/{requestId}")
    public ResponseEntity<?> get(@PathVariable UUID requestId, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // Any ContactException raised by the lookup is answered by handle below.
        return ResponseEntity.ok(Map.of("request", confirmations.payload(confirmations.byRequestId(requestId))));
    }

    @Operation(summary = "Accept a received request: the node becomes a trusted contact (owner only)")
    @PostMapping("/{requestId}/accept")
    public ResponseEntity<?> accept(@PathVariable UUID requestId, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The actor string is passed into the decision, so each change names the admin subject who
        // made it.
        return ResponseEntity.ok(Map.of("request", confirmations.payload(confirmations.acceptInbound(requestId, actor(req)))));
    }

    @Operation(summary = "Decline a received request (owner only)")
    @PostMapping("/{requestId}/decline")
    public ResponseEntity<?> decline(@PathVariable UUID requestId, @RequestBody(required = false) ReasonBody body,
                                     HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The body is optional; without one the reason is null.
        return ResponseEntity.ok(Map.of("request", confirmations.payload(
                confirmations.declineInbound(requestId, actor(req), body == null ? null : body.reason()))));
    }

    @Operation(summary = "Block the sender of a received request (owner only)")
    @PostMapping("/{requestId}/block")
    public ResponseEntity<?> block(@PathVariable UUID requestId, @RequestBody(required = false) ReasonBody body,
                                   HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        return ResponseEntity.ok(Map.of("request", confirmations.payload(
                confirmations.blockInbound(requestId, actor(req), body == null ? null : body.reason()))));
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // Example: a RATE_LIMITED ContactException is answered 429 with error "RATE_LIMITED".
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        return ResponseEntity.status(status)
                .body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    private String actor(HttpServletRequest req) {
        // For example, subject "owner" gives actor "admin:owner".
        return "admin:" + admin.subject(req);
    }

    private static ResponseEntity<?> unauthorized() {
        // Uses the same error and message keys as handle, so clients parse one error shape.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(Map.of("error", "UNAUTHORIZED", "message", "требуется вход администратора (God Mode)"));
    }

    /**
     * The optional reason for decline and block.
     */
    public record ReasonBody(String reason) {}
}
