package com.eldanix.network.moderation;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP face of the owner's moderation decisions about remote
 * nodes: marks them verified, withdraws the badge, suspends,
 * blocks and restores them. Owner-only on every verb.
 */
@RestController
@RequestMapping("/v1/network/moderation")
@RequiredArgsConstructor
public class FederationModerationController {

    private final FederationModerationService moderation;
    private final NetworkAdminGuard admin;

    /**
     * Every verdict this installation has stored. Owner only.
     * Suspended / blocked / active nodes come back in the same
     * list — the moderation surface is one read.
     */
    @GetMapping
    @Operation(summary = "Every moderation verdict this installation has made (owner only)")
    public ResponseEntity<?> list(HttpServletRequest request) {
        // The owner check runs before any read or write. Every endpoint repeats it, so a new verb
        // must repeat it too.
        if (!admin.isAdmin(request)) return forbidden();
        List<Map<String, Object>> out = new ArrayList<>();
        for (NodeModeration m : moderation.all()) out.add(payload(m));
        return ResponseEntity.ok(Map.of("nodes", out));
    }

    /** The verified subset. Owner only. */
    @GetMapping("/verified")
    @Operation(summary = "Organisations this installation has marked verified (owner only)")
    public ResponseEntity<?> verified(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        List<Map<String, Object>> out = new ArrayList<>();
        for (NodeModeration m : moderation.verified()) out.add(payload(m));
        return ResponseEntity.ok(Map.of("nodes", out));
    }

    /**
     * One verdict. Owner only. Returns an active, unverified
     * default when nothing is stored so callers don't have to
     * special-case unmoderated nodes.
     */
    @GetMapping("/{nodeId}")
    @Operation(summary = "This installation's verdict about one node (owner only)")
    public ResponseEntity<?> one(HttpServletRequest request, @PathVariable String nodeId) {
        if (!admin.isAdmin(request)) return forbidden();
        // A blank id and a node with no stored row both fall through to the default. The default
        // echoes the path id as given, while the lookup uses the trimmed id.
        return moderation.of(nodeId)
                .<ResponseEntity<?>>map(m -> ResponseEntity.ok(payload(m)))
                .orElseGet(() -> ResponseEntity.ok(Map.of(
                        "nodeId", nodeId,
                        "status", "ACTIVE",
                        "verified", false)));
    }

    /**
     * Vouch that the organisation is who it claims to be. Owner only.
     */
    @PostMapping("/{nodeId}/verify")
    @Operation(summary = "Vouch that this organisation is who it claims to be (owner only)")
    public ResponseEntity<?> verify(HttpServletRequest request,
                                    @PathVariable String nodeId,
                                    @RequestBody(required = false) VerifyRequest body) {
        if (!admin.isAdmin(request)) return forbidden();
        // With no body the name is null, and the service then keeps whatever name is already
        // stored.
        String name = body == null ? null : body.nodeName();
        return ResponseEntity.ok(payload(moderation.verify(nodeId, name, admin.subject(request))));
    }

    /** Withdraw verification — same shape as the verify call. */
    @PostMapping("/{nodeId}/unverify")
    @Operation(summary = "Withdraw the verified badge (owner only)")
    public ResponseEntity<?> unverify(HttpServletRequest request, @PathVariable String nodeId) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(payload(moderation.unverify(nodeId, admin.subject(request))));
    }

    /** Hold a node back in the federation; the reason is optional. */
    @PostMapping("/{nodeId}/suspend")
    @Operation(summary = "Hold a node back in the federation (owner only)")
    public ResponseEntity<?> suspend(HttpServletRequest request,
                                     @PathVariable String nodeId,
                                     @RequestBody(required = false) ModerateRequest body) {
        if (!admin.isAdmin(request)) return forbidden();
        // With no body the reason is null, and the stored reason is overwritten with null rather
        // than kept.
        String reason = body == null ? null : body.reason();
        return ResponseEntity.ok(payload(moderation.suspend(nodeId, reason, admin.subject(request))));
    }

    /** Shut a node out entirely. Owner only. */
    @PostMapping("/{nodeId}/block")
    @Operation(summary = "Shut a node out entirely (owner only)")
    public ResponseEntity<?> block(HttpServletRequest request,
                                   @PathVariable String nodeId,
                                   @RequestBody(required = false) ModerateRequest body) {
        if (!admin.isAdmin(request)) return forbidden();
        String reason = body == null ? null : body.reason();
        return ResponseEntity.ok(payload(moderation.block(nodeId, reason, admin.subject(request))));
    }

    /** Return a node to the active list. Owner only. */
    @PostMapping("/{nodeId}/restore")
    @Operation(summary = "Return a node to good standing (owner only)")
    public ResponseEntity<?> restore(HttpServletRequest request, @PathVariable String nodeId) {
        // Restore always clears the stored reason, because the service passes a null reason for
        // it.
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(payload(moderation.restore(nodeId, admin.subject(request))));
    }

    /** Body of verify. `nodeName` is optional; if omitted the service keeps the stored name. */
    public record VerifyRequest(String nodeName) {}
    /** Body of suspend / block. `reason` is optional on the wire; service normalises empty to null. */
    public record ModerateRequest(String reason) {}

    /**
     * This uses a LinkedHashMap because several fields can be null, which Map.of rejects. It also
     * keeps the key order stable in the JSON.
     */
    private Map<String, Object> payload(NodeModeration m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nodeId", m.getNodeId());
        out.put("nodeName", m.getNodeName());
        out.put("status", m.getStatus());
        // The column is a nullable Boolean, so a missing value is reported as false.
        out.put("verified", Boolean.TRUE.equals(m.getVerified()));
        out.put("verifiedAt", iso(m.getVerifiedAt()));
        out.put("verifiedBy", m.getVerifiedBy());
        out.put("reason", m.getReason());
        out.put("moderatedAt", iso(m.getModeratedAt()));
        out.put("moderatedBy", m.getModeratedBy());
        return out;
    }

    /**
     * Every owner-only verb returns this same 403 body with a fixed message.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это решает владелец установки"));
    }

    /**
     * Instant.toString gives ISO-8601 in UTC with a trailing Z. A null date stays null in the
     * JSON.
     */
    private static String iso(Date d) {
        return d == null ? null : d.toInstant().toString();
    }
}
