/*
 * Exposes spam reporting for one mail account over HTTP to authenticated users. The account comes
 * from the path, the caller from the security principal, and the messages, reason and comment from
 * the SpamReasonRequest JSON body. The handler passes everything to MailSpamReasonService.report
 * and returns its Result.
 */
package com.eldanix.mailbox.spam;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** POST /v1/mailbox/accounts/{accountId}/spam-reasons. */
@RestController
@RequestMapping("/v1/mailbox/accounts/{accountId}/spam-reasons")
@Profile("server")
@PreAuthorize("isAuthenticated()")
public class MailSpamReasonController {

    private final MailSpamReasonService service;

    public MailSpamReasonController(MailSpamReasonService service) {
        this.service = service;
    }

    @PostMapping
    public ResponseEntity<MailSpamReasonService.Result> report(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @RequestBody SpamReasonRequest body) {
        // A missing body is passed on as three nulls, which the service rejects because a null
        // reason does not parse. no-store keeps the per-user result out of HTTP caches.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(service.report(user.getId(), accountId,
                        body == null ? null : body.messageIds(),
                        body == null ? null : body.reason(),
                        body == null ? null : body.comment()));
    }

    /** Причина — имя из {@link MailSpamReason.Reason} (UNWANTED/NOT_SUBSCRIBED/PHISHING/OTHER). */
    public record SpamReasonRequest(
            List<UUID> messageIds,
            String reason,
            String comment
    ) {}
}
