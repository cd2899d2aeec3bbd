/*
 * Exposes reading and writing of the delivery policy over HTTP. Each handler first asks
 * NetworkAdminGuard whether the caller is admin and answers 403 with a fixed message if not;
 * otherwise it delegates to DeliveryPolicyService and returns the service's result as 200.
 */
package com.eldanix.network.route;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The owner-set delivery policy, served through {@link DeliveryPolicyService}.
 *
 * <ul>
 *   <li>{@code GET} — the current effective policy. Owner only.</li>
 *   <li>{@code PUT} — set the policy. Owner only: the policy is install config, not
 *       principal config.</li>
 * </ul>
 */
@RestController
@RequestMapping("/v1/network/delivery-policy")
@RequiredArgsConstructor
public class DeliveryPolicyController {

    private final DeliveryPolicyService policy;
    private final NetworkAdminGuard admin;

    @GetMapping
    @Operation(summary = "The effective delivery policy (owner only)")
    public ResponseEntity<?> get(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(policy.view());
    }

    @PutMapping
    @Operation(summary = "Set the delivery policy (owner only)")
    public ResponseEntity<?> put(HttpServletRequest request, @RequestBody(required = false) PolicyBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // A missing body becomes an all-null PolicyBody, so the service receives null for every
        // field instead of the handler failing on a null body.
        PolicyBody b = body == null ? new PolicyBody(null, null, null, null) : body;
        // The guard's subject for this request is passed last, identifying the caller to the
        // service alongside the four policy fields.
        return ResponseEntity.ok(policy.update(b.defaultMode(), b.relayAllowlist(),
                b.confidentialDirectOrTrustedOnly(), b.allowUntrustedRelayHints(),
                admin.subject(request)));
    }

    /**
     * Both handlers use this, so GET and PUT refuse with the same status and body.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                Map.of("message", "Это решает владелец установки"));
    }

    /**
     * The request shape for PUT. relayAllowlist arrives as a JSON array of strings, and any field
     * may be absent, which leaves it null.
     */
    public record PolicyBody(
            String defaultMode,
            List<String> relayAllowlist,
            Boolean confidentialDirectOrTrustedOnly,
            Boolean allowUntrustedRelayHints) {}
}
