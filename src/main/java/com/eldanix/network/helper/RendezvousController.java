/*
 * Exposes owner-only HTTP endpoints that open, read and cancel rendezvous sessions by delegating
 * to RendezvousService. Each handler first asks NetworkAdminGuard about the request and answers
 * 403 when it fails; success responses wrap the service's payload map under a "session" key. A
 * HelperException thrown while handling these requests is turned into a status and a JSON error
 * body by the local handler. Only create checks whether rendezvous is switched on.
 */
package com.eldanix.network.helper;

import com.eldanix.network.NetworkAdminGuard;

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
import org.springframework.web.bind.annotation.RestController;

/**
 * Rendezvous control API under {@code /v1/network/rendezvous/*}. All endpoints are restricted
 * to the installation owner.
 */
@RestController
@RequestMapping("/v1/network/rendezvous")
@RequiredArgsConstructor
public class RendezvousController {

    private final RendezvousService rendezvous;
    private final NetworkAdminGuard admin;

    @PostMapping
    @Operation(summary = "Open a rendezvous session over a LiveKit invite room (owner only)")
    public ResponseEntity<?> create(HttpServletRequest request, @RequestBody(required = false) CreateBody body) {
        // The admin check runs before the enabled check, so a non-owner gets 403 even when
        // rendezvous is off.
        if (!admin.isAdmin(request)) return forbidden();
        if (!rendezvous.isEnabled()) return disabled();
        // Only calleeNodeId is required here; a missing body also yields 400, and the other fields
        // go to the service as given, possibly null.
        if (body == null || body.calleeNodeId() == null) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "нужен calleeNodeId"));
        }
        RendezvousSession s = rendezvous.create(body.callerNodeId(), body.calleeNodeId(),
                body.purpose(), body.traceId(), body.helperHostId());
        // A new session answers 201 Created with its payload.
        return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("session", rendezvous.payload(s)));
    }

    @GetMapping("/{sessionId}")
    @Operation(summary = "Read a rendezvous session (owner only)")
    public ResponseEntity<?> get(HttpServletRequest request, @PathVariable UUID sessionId) {
        if (!admin.isAdmin(request)) return forbidden();
        // Reading and cancelling skip the isEnabled check, so existing sessions stay reachable
        // when rendezvous is turned off.
        return ResponseEntity.ok(Map.of("session", rendezvous.payload(rendezvous.get(sessionId))));
    }

    @PostMapping("/{sessionId}/cancel")
    @Operation(summary = "Cancel a rendezvous session (owner only)")
    public ResponseEntity<?> cancel(HttpServletRequest request, @PathVariable UUID sessionId) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("session", rendezvous.payload(rendezvous.cancel(sessionId))));
    }

    /** Typed → wire-error mapping (kind → HTTP status + {@code error} code). */
    @ExceptionHandler(HelperException.class)
    public ResponseEntity<?> handle(HelperException e) {
        // A switch expression over the enum must be exhaustive, so compiling with a new kind fails
        // until it is mapped here; for example, RATE_LIMITED becomes 429 with error
        // "RATE_LIMITED".
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // String.valueOf turns a null message into "null", because Map.of rejects null values.
        return ResponseEntity.status(status)
                .body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    /**
     * Unlike the other error bodies, this one carries no error code, only a message.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("message",
                "Это открывает владелец установки"));
    }

    private static ResponseEntity<?> disabled() {
        // A fixed RENDEZVOUS_DISABLED code with 503, kept apart from the HelperException kinds.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "RENDEZVOUS_DISABLED",
                "message", "rendezvous на этом узле выключен (network.rendezvous.enabled=false)"));
    }

    /** {@code POST /v1/network/rendezvous} body. */
    public record CreateBody(String callerNodeId, String calleeNodeId, String purpose, String traceId,
                             UUID helperHostId) {
    }
}
