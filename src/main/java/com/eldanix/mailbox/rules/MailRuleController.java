/*
 * Exposes one mailbox account's rules over REST, active only under the server profile. Each
 * handler takes the signed-in principal's id and the account id from the path and hands both to
 * MailRuleService, which does all loading, saving, running and deleting. The controller itself
 * only shapes responses: a no-store header on the list and a fixed success map on delete.
 */
package com.eldanix.mailbox.rules;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The rules API of a mailbox account (SERVER profile). Requires an authenticated user.
 */
@RestController
@RequestMapping("/v1/mailbox/accounts/{accountId}/rules")
@Profile("server")
@PreAuthorize("isAuthenticated()")
public class MailRuleController {

    /**
     * The only collaborator; every handler calls it with the caller's user id first, then the
     * account id.
     */
    private final MailRuleService rules;

    public MailRuleController(MailRuleService rules) {
        this.rules = rules;
    }

    /** All rules for the account; never cached. */
    @GetMapping
    public ResponseEntity<List<MailRule>> list(@CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // The no-store header stops browsers and proxies from keeping the list, so a reload after
        // a save or delete shows the current rules.
        return ResponseEntity.ok()
            .cacheControl(CacheControl.noStore())
            .body(rules.listOf(user.getId(), accountId));
    }

    /** Creates or updates one rule of the account and returns the persisted rule. */
    @PutMapping
    public ResponseEntity<MailRule> save(@CurrentUser UserPrincipal user,
                                         @PathVariable UUID accountId,
                                         @RequestBody MailRule body) {
        // The rule id comes in the request body, not the path, so the service gets the whole
        // posted entity together with the path's account id.
        return ResponseEntity.ok(rules.save(user.getId(), accountId, body));
    }

    /** "Run now": applies a rule to the account's existing mail. */
    @PostMapping("/{ruleId}/run")
    public ResponseEntity<MailRuleService.RunResult> run(@CurrentUser UserPrincipal user,
                                                         @PathVariable UUID accountId,
                                                         @PathVariable UUID ruleId) {
        // The service's RunResult is returned unchanged as the response body.
        return ResponseEntity.ok(rules.runNow(user.getId(), accountId, ruleId));
    }


    @DeleteMapping("/{ruleId}")
    public ResponseEntity<Map<String, Object>> delete(@CurrentUser UserPrincipal user,
                                                      @PathVariable UUID accountId,
                                                      @PathVariable UUID ruleId) {
        // If the service throws, the success map below is never sent.
        rules.delete(user.getId(), accountId, ruleId);
        return ResponseEntity.ok(Map.of("success", true));
    }

}
