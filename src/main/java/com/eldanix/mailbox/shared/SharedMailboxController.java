/*
 * REST endpoints, active only under the server profile, for sharing a connected mail account and
 * managing who may work it. Every handler first runs a guard from MailboxAccessService or
 * MailboxAccountService against the caller's id and the path's account id. Handlers other than
 * share then turn the account id into the shared-mailbox id through mailboxId and delegate to
 * SharedMailboxService. Access strings from request bodies go through SharedMailboxAccess.of, so a
 * missing or unrecognised value grants READ rather than failing.
 */
package com.eldanix.mailbox.shared;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.access.MailboxAccessService;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.service.MailboxAccountService;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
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
 * Shared mailboxes: sharing an account, managing its members, and the shared
 * sent history. Member management requires the mailbox's MANAGE access.
 */
@RestController
@RequestMapping("/v1/mailbox")
@Profile("server")
@PreAuthorize("isAuthenticated()")
public class SharedMailboxController {

    /** Share a connected account with a workspace. */
    public record ShareRequest(UUID workspaceId, String title) {
    }

    /** Add (or re-grant) a member and their access. */
    public record GrantRequest(String access) {
    }

    /** Add a member by email plus the access to give them. */
    public record GrantByEmailRequest(String email, String access) {
    }

    /**
     * Collaborators are injected once through the constructor and never reassigned.
     */
    private final SharedMailboxService shared;
    private final MailboxAccessService access;
    private final MailboxAccountService accounts;
    private final UserRepository users;

    public SharedMailboxController(SharedMailboxService shared, MailboxAccessService access,
                                   MailboxAccountService accounts, UserRepository users) {
        this.shared = shared;
        this.access = access;
        this.accounts = accounts;
        this.users = users;
    }

    /**
     * Share one of the caller's own connected accounts with a workspace.
     */
    @PostMapping("/accounts/{accountId}/shared")
    public ResponseEntity<SharedMailbox> share(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @RequestBody(required = false) ShareRequest body) {
        // The account is looked up together with the caller's id, and the id taken from the
        // returned account, not the raw path value, is what gets shared.
        MailboxAccount account = accounts.require(user.getId(), accountId);
        // A missing body is allowed: workspaceId and title both reach the service as null, and the
        // caller is recorded as the sharer.
        return ResponseEntity.ok(shared.share(
                body == null ? null : body.workspaceId(),
                account.getId(),
                body == null ? null : body.title(),
                user.getId()));
    }

    /** The roster of a mailbox (manager view). */
    @GetMapping("/accounts/{accountId}/shared/members")
    public ResponseEntity<List<SharedMailboxMember>> members(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId) {
        // The manage guard runs before mailboxId, so the shared-mailbox lookup only happens once
        // the guard call has returned.
        access.requireManage(user.getId(), accountId);
        // noStore keeps the roster out of browser and proxy caches, so a revoked member disappears
        // on the next fetch.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(shared.membersOf(mailboxId(accountId)));
    }

    /** Grant (or re-grant) a member's access. */
    @PutMapping("/accounts/{accountId}/shared/members/{memberId}")
    public ResponseEntity<SharedMailboxMember> grant(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @PathVariable UUID memberId,
            @RequestBody GrantRequest body) {
        // Same order as members(): guard first, then resolve the mailbox id inside the grant call.
        access.requireManage(user.getId(), accountId);
        // A null body or access field becomes READ, and so does any unknown string; for example "
        // reply " is trimmed and matches REPLY, while "owner" falls back to READ.
        return ResponseEntity.ok(shared.grant(
                mailboxId(accountId), memberId,
                SharedMailboxAccess.of(body == null ? null : body.access()),
                user.getId()));
    }

    /**
     * Add a member by email: resolves the user and grants the access. A blank
     * or unknown email is rejected.
     */
    @PostMapping("/accounts/{accountId}/shared/members")
    public ResponseEntity<SharedMailboxMember> grantByEmail(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @RequestBody GrantByEmailRequest body) {
        access.requireManage(user.getId(), accountId);
        String email = body == null || body.email() == null ? "" : body.email().trim();
        if (email.isEmpty()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // The lookup ignores case, and an address with no matching user is reported as
        // MAILBOX_RECIPIENT_INVALID rather than as a missing field.
        UUID memberId = users.findByEmailIgnoreCase(email)
                .map(User::getId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID));
        // The body is known to be non-null here, because a null body produced an empty email and
        // was rejected above.
        return ResponseEntity.ok(shared.grant(
                mailboxId(accountId), memberId,
                SharedMailboxAccess.of(body.access()),
                user.getId()));
    }

    /** Revoke a member's access. */
    @DeleteMapping("/accounts/{accountId}/shared/members/{memberId}")
    public ResponseEntity<Map<String, Object>> revoke(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId,
            @PathVariable UUID memberId) {
        access.requireManage(user.getId(), accountId);
        // The revoke result is wrapped as {"success": value} instead of being returned bare.
        return ResponseEntity.ok(Map.of("success", shared.revoke(mailboxId(accountId), memberId)));
    }

    /** The shared box's recent sent log (readable by any member). */
    @GetMapping("/accounts/{accountId}/shared/history")
    public ResponseEntity<List<SharedMailboxSent>> history(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID accountId) {
        // History needs only read-level access, unlike the roster endpoints, which need manage.
        access.requireRead(user.getId(), accountId);
        // The history size is fixed at 100 here, with no paging parameter exposed, and noStore
        // keeps it uncached.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(shared.history(mailboxId(accountId), 100));
    }

    /** The shared-mailbox id for an account; fails when the account isn't shared. */
    private UUID mailboxId(UUID accountId) {
        // An account that exists but has no shared mailbox fails with MAILBOX_ACCOUNT_NOT_FOUND,
        // the same code a missing account would get.
        return shared.byAccount(accountId)
                .map(SharedMailbox::getId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
    }
}
