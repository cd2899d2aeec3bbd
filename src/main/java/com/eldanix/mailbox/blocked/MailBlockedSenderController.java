/*
 * Serves the REST endpoints for listing, adding and removing the blocked senders of one mailbox
 * account. Each handler takes the authenticated principal's id and the path account id and hands
 * them to MailBlockedSenderService, which does the access checks, validation and persistence. The
 * controller only adapts request and response shapes.
 */
package com.eldanix.mailbox.blocked;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Bloqueio de remetentes por conta. */
@RestController
@RequestMapping("/v1/mailbox/accounts/{accountId}/blocked-senders")
@Profile("server")
@PreAuthorize("isAuthenticated()")
public class MailBlockedSenderController {

    private final MailBlockedSenderService blocked;

    public MailBlockedSenderController(MailBlockedSenderService blocked) {
        this.blocked = blocked;
    }

    /**
     * Returns the account's blocked senders in the order the service produces them.
     */
    @GetMapping
    public ResponseEntity<List<MailBlockedSender>> list(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId
    ) {
        return ResponseEntity.ok(blocked.listOf(user.getId(), accountId));
    }

    @PostMapping
    public ResponseEntity<MailBlockedSender> block(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @RequestBody BlockRequest body
    ) {
        // A missing body becomes null email and display name, so the service rejects the request
        // as an invalid field rather than this method failing on a null dereference.
        return ResponseEntity.ok(
                blocked.block(
                        user.getId(),
                        accountId,
                        body == null ? null : body.email(),
                        body == null ? null : body.displayName()));
    }

    /**
     * Always answers success true, even when the id does not exist or belongs to another account,
     * because the service skips such rows without signalling it.
     */
    @DeleteMapping("/{blockedId}")
    public ResponseEntity<Map<String, Object>> unblock(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @PathVariable UUID blockedId
    ) {
        blocked.unblock(user.getId(), accountId, blockedId);
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Display name is optional; the service ignores it when null or blank.
     */
    public record BlockRequest(String email, String displayName) {
    }
}
