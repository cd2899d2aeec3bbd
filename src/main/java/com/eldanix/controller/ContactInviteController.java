/*
 * Lets a signed-in invitee redeem the token from a "Join" letter. The token and the caller's id go
 * to ContactInviteService, and its result decides the HTTP status.
 */
package com.eldanix.controller;

import com.eldanix.accountmail.ContactInviteService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/me/contacts/invite")
public class ContactInviteController {

    private final ContactInviteService invites;

    public ContactInviteController(ContactInviteService invites) {
        this.invites = invites;
    }

    /** The invitee accepts a "Join" letter (body carries the token). */
    @PostMapping("/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept a 'Join' letter invitation: mutual contact with the inviter")
    public ResponseEntity<Map<String, String>> accept(
            @RequestBody(required = false) Map<String, String> body, @CurrentUser UserPrincipal currentUser) {
        // A missing body or a missing token key is passed on to the service as a null token, not
        // rejected here.
        String token = body == null ? null : body.get("token");
        ContactInviteService.Result r = invites.accept(token, currentUser.getId());
        // ADDED and ALREADY both count as success and return 200. Every other result returns 422.
        // Either way the body is the result's name under "result".
        boolean ok = r == ContactInviteService.Result.ADDED || r == ContactInviteService.Result.ALREADY;
        Map<String, String> out = Map.of("result", r.name());
        return ok ? ResponseEntity.ok(out) : ResponseEntity.unprocessableEntity().body(out);
    }
}
