/*
 * Exposes GET and PUT for one account's forwarding rule to authenticated users. Each handler
 * passes the current user's id and the path's account id to MailForwardingService, which checks
 * that the account belongs to that user.
 */
package com.eldanix.mailbox.forwarding;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST авто-пересылки: адаптер БЕЗ бизнес-логики — HTTP/auth only,
 * всё (в т.ч. владение аккаунтом) проверяет {@link MailForwardingService}.
 */
@Profile("server")
@PreAuthorize("isAuthenticated()")
@RestController
@RequestMapping("/v1/mailbox/accounts/{accountId}/forwarding")
public class MailForwardingController {

    private final MailForwardingService forwarding;

    public MailForwardingController(MailForwardingService forwarding) {
        this.forwarding = forwarding;
    }

    /** `{}` при отсутствии правила; `Cache-Control: no-store`. */
    @GetMapping
    public ResponseEntity<?> get(@CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // The Optional is widened to Object so that a found rule and the empty map can share one
        // body type; when there is no rule the response is {} with status 200.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(forwarding.of(user.getId(), accountId).map(f -> (Object) f).orElse(Map.of()));
    }

    @PutMapping
    public ResponseEntity<MailForwarding> save(@CurrentUser UserPrincipal user,
                                               @PathVariable UUID accountId,
                                               @RequestBody MailForwarding body) {
        // The whole entity is accepted as input, but save copies only enabled, target, markSeen
        // and toTrash from it; any id, owner or timestamps in the body are ignored.
        return ResponseEntity.ok(forwarding.save(user.getId(), accountId, body));
    }
}
