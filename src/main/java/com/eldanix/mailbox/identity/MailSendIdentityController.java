/*
 * Exposes listing, creation and deletion of send identities over HTTP, active only under the
 * server profile. Each handler takes the caller's id from the resolved principal and passes it to
 * MailSendIdentityService, which scopes each read and write to that user, so the controller holds
 * no state and makes no checks of its own.
 */
package com.eldanix.mailbox.identity;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** V1 management surface for send identities. */
@RestController
@RequestMapping("/v1/mailbox/send-identities")
@Profile("server")
public class MailSendIdentityController {

    private final MailSendIdentityService identities;

    public MailSendIdentityController(MailSendIdentityService identities) {
        this.identities = identities;
    }

    /**
     * Request body for create; any field may be absent and arrive as null, leaving validation to
     * the service.
     */
    public record Create(UUID accountId, String email, String displayName, MailIdentityType identityType) {}

    @GetMapping
    public ResponseEntity<List<MailSendIdentityViews.Identity>> list(@CurrentUser UserPrincipal user) {
        // no-store keeps these responses, which list the user's addresses and validation errors,
        // out of caches.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(identities.list(user.getId()));
    }

    @PostMapping
    public ResponseEntity<MailSendIdentityViews.Identity> create(
            @CurrentUser UserPrincipal user, @RequestBody Create request) {
        // A null body becomes all-null arguments, which the service rejects with
        // MAILBOX_FIELD_INVALID because the email is null.
        return ResponseEntity.ok(identities.create(user.getId(),
                request == null ? null : request.accountId(),
                request == null ? null : request.email(),
                request == null ? null : request.displayName(),
                request == null ? null : request.identityType()));
    }

    @DeleteMapping("/{identityId}")
    public ResponseEntity<Void> delete(
            @CurrentUser UserPrincipal user, @PathVariable UUID identityId) {
        identities.delete(user.getId(), identityId);
        return ResponseEntity.noContent().build();
    }
}
