/*
 * Serves the compute-lending API under /v1/network/compute/access. The ask endpoint runs no owner
 * check. The endpoints that list, approve, decline and revoke each call NetworkAdminGuard first
 * and answer 403 before reaching ComputeAccessService. Each decision passes the admin's subject to
 * the service as the decider. NetworkAccessException thrown by these handlers becomes 400, 404 or
 * 409 through the local handler. Entities are turned into ordered maps, so only the listed fields
 * appear in responses.
 */
package com.eldanix.network;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Lending compute to neighbours ({@link ComputeAccessService}): another node asks with its signed card,
 * this node's owner approves (the grant's token is shown once), declines or revokes.
 */
@RestController
@RequestMapping("/v1/network/compute/access")
@RequiredArgsConstructor
public class ComputeAccessController {

    /**
     * The service holds all request and grant logic. This controller only adapts HTTP bodies to
     * its calls.
     */
    private final ComputeAccessService access;
    private final NetworkAdminGuard admin;

    /**
     * No owner check runs here; the body goes straight to access.submit.
     */
    @PostMapping("/requests")
    @Operation(summary = "Another node asks to use this node's compute")
    public ResponseEntity<?> ask(@RequestBody(required = false) AskBody body) {
        // A missing body is passed on as three nulls rather than rejected here, and
        // NodeCard.fromMap turns a missing card map into null. The service decides how to answer
        // either case.
        ComputeAccessRequest saved = access.submit(body == null ? null : NodeCard.fromMap(body.nodeCard()),
                body == null ? null : body.signature(), body == null ? null : body.wanted());
        // The answer is 202 Accepted with only the id and status. Map.of rejects null values, so
        // the saved request must have both set.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of("requestId", saved.getId(), "status", saved.getStatus()));
    }

    @GetMapping("/requests")
    @Operation(summary = "Compute access requests (owner only)")
    public ResponseEntity<?> requests(HttpServletRequest request, @RequestParam(required = false) String status) {
        if (!admin.isAdmin(request)) return forbidden();
        // status is an optional filter passed straight to the service. Each result is flattened by
        // payload(ComputeAccessRequest).
        return ResponseEntity.ok(Map.of("requests", access.listRequests(status).stream().map(ComputeAccessController::payload).toList()));
    }

    @PostMapping("/requests/{id}/approve")
    @Operation(summary = "Approve a request; the grant's token is shown only in this answer (owner only)")
    public ResponseEntity<?> approve(HttpServletRequest request, @PathVariable UUID id,
                                     @RequestBody(required = false) ApproveBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // An absent body becomes an all-null ApproveBody, so approve still runs and the service
        // receives null for every option.
        ApproveBody b = body == null ? new ApproveBody(null, null, null, null, null) : body;
        // The three limit values go to Limits in the order jobs per day, minutes per day,
        // concurrent jobs. Swapping them compiles only where the types match.
        ComputeAccessService.Approval approval = access.approve(id, b.allowed(),
                new ComputeAccessService.Limits(b.maxJobsPerDay(), b.maxMinutesPerDay(), b.maxConcurrentJobs()),
                b.expiresAt(), admin.subject(request));
        // The token comes only from this approval result. payload(ComputeGrant) exposes just the
        // fingerprint, so later grant listings cannot show the token. Map.of also requires the
        // token to be non-null.
        return ResponseEntity.ok(Map.of("grant", payload(approval.grant()), "token", approval.token()));
    }

    @PostMapping("/requests/{id}/decline")
    @Operation(summary = "Decline a request (owner only)")
    public ResponseEntity<?> decline(HttpServletRequest request, @PathVariable UUID id,
                                     @RequestBody(required = false) ReasonBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // The reason is optional. The updated request is rendered the same way as list entries.
        return ResponseEntity.ok(payload(access.decline(id, body == null ? null : body.reason(), admin.subject(request))));
    }

    @GetMapping("/grants")
    @Operation(summary = "Grants issued to other nodes (owner only)")
    public ResponseEntity<?> grants(HttpServletRequest request, @RequestParam(required = false) String status) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("grants", access.listGrants(status).stream().map(ComputeAccessController::payload).toList()));
    }

    @PostMapping("/grants/{id}/revoke")
    @Operation(summary = "Revoke a grant now (owner only)")
    public ResponseEntity<?> revoke(HttpServletRequest request, @PathVariable UUID id,
                                    @RequestBody(required = false) ReasonBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // Revoking returns the updated grant, rendered without its token.
        return ResponseEntity.ok(payload(access.revoke(id, body == null ? null : body.reason(), admin.subject(request))));
    }

    /**
     * This handler applies only to this controller's endpoints. The switch below covers every Kind
     * with no default, so adding a Kind breaks compilation until it is mapped here.
     */
    @ExceptionHandler(NetworkAccessException.class)
    public ResponseEntity<?> handle(NetworkAccessException e) {
        HttpStatus status = switch (e.getKind()) {
            case INVALID -> HttpStatus.BAD_REQUEST;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case ALREADY_DECIDED -> HttpStatus.CONFLICT;
        };
        // String.valueOf turns a null message into the text "null", because Map.of rejects null
        // values.
        return ResponseEntity.status(status).body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    /**
     * LinkedHashMap keeps field order stable in the JSON and, unlike Map.of, accepts null values
     * such as an unset grantId or decidedBy.
     */
    private static Map<String, Object> payload(ComputeAccessRequest r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("nodeId", r.getRequesterNodeId());
        m.put("name", r.getRequesterName());
        m.put("wanted", r.getWanted());
        // The status is sent as an enum name obtained through statusOrPending() rather than the
        // raw stored field.
        m.put("status", r.statusOrPending().name());
        m.put("grantId", r.getGrantId());
        m.put("decidedBy", r.getDecidedBy());
        m.put("createdAt", r.getCreatedAt());
        return m;
    }

    private static Map<String, Object> payload(ComputeGrant g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.getId());
        m.put("nodeId", g.getGranteeNodeId());
        m.put("name", g.getGranteeName());
        m.put("allowed", g.getAllowed());
        m.put("status", g.statusOrActive().name());
        // Only the fingerprint of the grant token is listed; the grant payload never includes the
        // token itself.
        m.put("tokenFingerprint", g.getTokenFingerprint());
        m.put("maxJobsPerDay", g.getMaxJobsPerDay());
        m.put("maxConcurrentJobs", g.getMaxConcurrentJobs());
        m.put("usedJobsTotal", g.getUsedJobsTotal());
        m.put("expiresAt", g.getExpiresAt());
        return m;
    }

    /**
     * Returns the shared 403 answer used by every owner-only endpoint.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("message", "Только владелец узла"));
    }

    /**
     * In these request bodies any field may be null. nodeCard is the untyped map form that
     * NodeCard.fromMap reads.
     */
    public record AskBody(Map<String, Object> nodeCard, String signature, List<String> wanted) {}
    /**
     * The limits are boxed, so an omitted JSON field arrives as null instead of 0.
     */
    public record ApproveBody(List<String> allowed, Integer maxJobsPerDay, Long maxMinutesPerDay,
                              Integer maxConcurrentJobs, Instant expiresAt) {}
    public record ReasonBody(String reason) {}
}
