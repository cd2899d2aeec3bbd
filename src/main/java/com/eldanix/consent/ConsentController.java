/*
 * Lets the signed-in user read their own consent journal. The /me endpoint takes the id from the
 * principal, while /{userId} returns the same payload only when the path id equals that id. Both
 * endpoints go through historyFor and payload, so their responses have the same shape.
 */
package com.eldanix.consent;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The user's own consent history. A user can read only their own account's consents here.
 */
@RestController
@RequestMapping("/v1/consents")
public class ConsentController {

    private final ConsentService consentService;

    public ConsentController(ConsentService consentService) {
        this.consentService = consentService;
    }

    @Operation(summary = "Согласия текущего пользователя")
    @GetMapping("/me")
    public ResponseEntity<Object> myConsents(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // No ownership check is needed here, because the id comes from the principal rather than
        // the request.
        return ResponseEntity.ok(payload(consentService.historyFor(currentUser.getId())));

    }

    @Operation(summary = "Согласия конкретного пользователя")
    @GetMapping("/{userId}")
    public ResponseEntity<Object> consentsOf(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                             @PathVariable UUID userId) {
        // UUID.equals compares by value. There is no role exemption, so any id other than the
        // caller's own takes the 403 branch, even when the caller is an admin.
        if (!currentUser.getId().equals(userId)) {
            // The body carries success false and ERR_NO_PERMISSION, and it reveals nothing about
            // the requested account.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(
                    false, "Consents of another account are not readable here", "ERR_NO_PERMISSION"));
        }
        return ResponseEntity.ok(payload(consentService.historyFor(userId)));
    }

    /**
     * Each entity is mapped to UserConsentResponse before it is serialized; for example, three
     * rows give count 3. Map.of is fine here because neither value can be null.
     */
    private static Map<String, Object> payload(List<UserConsent> consents) {
        List<UserConsentResponse> items = consents.stream().map(UserConsentResponse::from).toList();
        return Map.of("consents", items, "count", items.size());
    }
}
