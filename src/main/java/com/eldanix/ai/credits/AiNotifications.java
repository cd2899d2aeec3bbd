/*
 * Sends AI credit notices to a workspace's inbox: pool-threshold notices to every payer, a
 * personal 80% notice to one user, and top-up or limit-raise requests from one member to the other
 * payers. Payers are the users whose non-deleted membership has a role type in PAYER_ROLES. Each
 * threshold notice is guarded by a cycle start date stored on the project account or user limit
 * row. The method sets that field and saves the row before notifying, so a repeat call in the same
 * cycle returns early. Only the 100% pool notice also mails the payers, and only when a receipt
 * sender bean exists.
 */
package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccountRepository;
import com.eldanix.aigate.AiReceiptSender;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.service.NotificationService;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AI credit notifications, sent through the regular notification inbox.
 *
 * <p>Threshold notices are sent at most once per cycle: the cycle they went
 * out in is stored on the account or limit row.
 *
 * <p>Recipients of pool notices and requests are the payers, the members
 * holding one of the payer roles.
 */
@Service
public class AiNotifications {

    /** The personal threshold, in percent. */
    static final int PERSONAL_PERCENT = 80;


    /**
     * Each membership's role type string is checked against this set in payers(); a member with
     * any other role gets no pool notices or requests.
     */
    private static final Set<String> PAYER_ROLES = Set.of("mO", "mSO", "mA");

    /** Links the notifications point to. */
    static final String CREDITS_TAB = "/settings/ai?tab=credits";
    static final String PEOPLE_TAB = "/settings/ai?tab=people";


    private final NotificationService notifications;
    private final AiProjectAccountRepository accounts;
    private final AiUserLimitRepository limits;
    private final AiUserLimits userLimits;
    private final AiNodeSettings settings;
    private final UserWorkspaceMembershipRepository memberships;
    private final UserRepository users;
    private final WorkspaceRepository workspaces;
    private final AiReceiptSender mail;

    public AiNotifications(NotificationService notifications,
                           AiProjectAccountRepository accounts,
                           AiUserLimitRepository limits, AiUserLimits userLimits,
                           AiNodeSettings settings,
                           UserWorkspaceMembershipRepository memberships,
                           UserRepository users, WorkspaceRepository workspaces,
                           @Autowired(required = false) AiReceiptSender mail) {
        this.notifications = notifications;
        this.accounts = accounts;
        this.limits = limits;
        this.userLimits = userLimits;
        this.settings = settings;
        this.memberships = memberships;
        this.users = users;
        this.workspaces = workspaces;
        this.mail = mail;   // may be absent
    }


    /**
     * Tell the payers the space's pool has crossed the given threshold.
     * At 100% the payers are also mailed, when a mailer is present.
     */
    public void poolThreshold(UUID workspaceId, int percent) {
        // Accounts with auto top-up switched on get no pool notices at all. A missing account or a
        // missing cycle start also ends the call here.
        AiProjectAccount account = accounts.findById(workspaceId).orElse(null);
        if (account == null || account.isAutotopupEnabled()) {
            return;
        }
        LocalDate cycle = account.getCycleStartedAt();
        if (cycle == null) {
            return;
        }
        // Any percent of 100 or more counts as the last threshold and is checked against the 100%
        // marker; anything lower uses the 80% marker.
        boolean last = percent >= 100;
        boolean already = cycle.equals(last
                ? account.getNotified100Cycle()
                : account.getNotified80Cycle());
        if (already) {
            return;
        }
        if (!last && cycle.equals(account.getNotified100Cycle())) {
            return;   // the 100% notice already went out this cycle
        }
        // The check cross-multiplies instead of dividing. With 8,000,000 spent against a pool of
        // 10,000,000 micro-USD at 80%, 8,000,000 × 100 equals 80 × 10,000,000, so the notice goes
        // out; at 7,999,999 it does not. A pool of zero, as in UNLIMITED mode, stops here.
        long pool = poolMicroUsd(account);
        if (pool <= 0 || account.getCycleSpentMicroUsd() * 100L < (long) percent * pool) {
            return;
        }
        if (last) {
            account.setNotified100Cycle(cycle);
        } else {
            account.setNotified80Cycle(cycle);
        }
        accounts.save(account);

        List<UUID> payers = payers(workspaceId);
        NotificationType type = last ? NotificationType.AI_POOL_100 : NotificationType.AI_POOL_80;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("percent", String.valueOf(percent));
        // The reset date shown is one calendar month after the cycle start.
        params.put("resetsOn", cycle.plusMonths(1).toString());
        for (UUID payer : payers) {
            notifications.addNotification(request(payer, payer, workspaceId, type,
                    CREDITS_TAB, params));
        }
        if (last) {
            // The letters reuse the same payer list, so mail goes only to users who were also
            // notified in the inbox.
            sendPoolLetter(payers, workspaceId, cycle.plusMonths(1));
        }
    }

    /**
     * Tell a user they have used 80% of their own limit.
     */
    public void personalThreshold(UUID workspaceId, UUID userId) {
        if (userId == null) {
            return;
        }
        AiUserLimit row = limits.findByWorkspaceIdAndUserId(workspaceId, userId).orElse(null);
        if (row == null) {
            return;
        }
        // The limit comes from AiUserLimits, not from the row. A limit of zero or below, or
        // Long.MAX_VALUE, gets no notice.
        long limit = userLimits.limitMicroUsd(workspaceId, userId);
        if (limit <= 0 || limit == Long.MAX_VALUE) {
            return;
        }
        LocalDate cycle = row.getCycleStartedAt();
        if (cycle == null || cycle.equals(row.getNotified80Cycle())) {
            return;
        }
        // Same cross-multiplication as the pool check: with a limit of 5,000,000 and 4,000,000
        // spent, 400,000,000 is not below 80 × 5,000,000, so the notice is sent.
        if (row.getSpentMicroUsd() * 100L < (long) PERSONAL_PERCENT * limit) {
            return;
        }
        row.setNotified80Cycle(cycle);
        limits.save(row);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("percent", String.valueOf(PERSONAL_PERCENT));
        params.put("resetsOn", cycle.plusMonths(1).toString());
        // The user is both recipient and actor of their own notice.
        notifications.addNotification(request(userId, userId, workspaceId,
                NotificationType.AI_PERSONAL_80, PEOPLE_TAB, params));
    }

    /**
     * The pool ran out and someone wants it filled.
     */
    public void askToTopUp(UUID workspaceId, UUID asker) {
        ask(workspaceId, asker, NotificationType.AI_TOPUP_REQUEST, CREDITS_TAB);
    }

    /**
     * One person's limit ran out; ask a payer to raise it.
     */
    public void askForMore(UUID workspaceId, UUID asker) {
        ask(workspaceId, asker, NotificationType.AI_LIMIT_REQUEST, PEOPLE_TAB);
    }

    /**
     * The users holding a payer role in the workspace.
     */
    public List<UUID> payers(UUID workspaceId) {
        // distinct keeps one entry for a user who has several payer memberships, and null user ids
        // are dropped.
        return memberships.findByWorkspaceIdAndDeletedFalse(workspaceId).stream()
                .filter(m -> PAYER_ROLES.contains(m.getRoleType()))
                .map(UserWorkspaceMembership::getUserId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    // ------------------------------------------------------------------

    private void ask(UUID workspaceId, UUID asker, NotificationType type, String link) {
        Map<String, String> params = new LinkedHashMap<>();
        // One params map, holding the asker's display name, is shared by every request built in
        // the loop.
        params.put("asker", nameOf(asker));
        // The asker is not notified of their own request.
        for (UUID payer : payers(workspaceId)) {
            // A null asker matches no payer, so in that case every payer is notified and the asker
            // name is empty.
            if (payer.equals(asker)) {
                continue;
            }
            notifications.addNotification(request(payer, asker, workspaceId, type, link, params));
        }
    }

    private long poolMicroUsd(AiProjectAccount account) {
        return switch (settings.mode()) {
            // In SALE mode the pool is spent plus remaining grant plus balance, with a negative
            // balance counted as zero: spent 3, grant 2 and balance −1 give 5. QUOTA uses the
            // quota, or 0 when it is unset, and UNLIMITED is always 0.
            case SALE -> account.getCycleSpentMicroUsd() + account.getGrantLeftMicroUsd()
                    + Math.max(0, account.getBalanceMicroUsd());
            case QUOTA -> account.getQuotaMicroUsd() == null ? 0 : account.getQuotaMicroUsd();
            case UNLIMITED -> 0;
        };
    }

    private void sendPoolLetter(List<UUID> payers, UUID workspaceId, LocalDate resetsOn) {
        // No letters are sent when no mail sender was injected or there are no payers. Payers
        // without a non-blank email are skipped.
        if (mail == null || payers.isEmpty()) {
            return;
        }
        String space = workspaceName(workspaceId);
        for (User payer : users.findAllById(payers)) {
            String address = payer.getEmail();
            if (address != null && !address.isBlank()) {
                mail.sendCreditsExhausted(address, payer.getLang(), space, workspaceId, resetsOn);
            }
        }
    }

    private NotificationCreateRequest request(UUID recipient, UUID actor, UUID workspaceId,
                                              NotificationType type, String link,
                                              Map<String, String> params) {
        // The type name and the type name with _DESC appended fill the two text fields. The
        // workspace id is passed twice, the second time next to the workspace name.
        return new NotificationCreateRequest(recipient, actor, workspaceId, type,
                type.name(), type.name() + "_DESC", link, workspaceId,
                workspaceName(workspaceId), false, params);
    }

    private String workspaceName(UUID workspaceId) {
        // A missing workspace gives an empty name rather than an error.
        return workspaces.findById(workspaceId).map(WorkspaceItem::getName).orElse("");
    }

    private String nameOf(UUID userId) {
        Optional<User> person = userId == null ? Optional.empty() : users.findById(userId);
        // Display name, then name, then email: the first non-blank one wins, and an unknown or
        // null user gives an empty string.
        return person.map(u -> first(u.getDisplayName(), u.getName(), u.getEmail())).orElse("");
    }

    private static String first(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isBlank()) {
                return candidate;
            }
        }
        // Reached when every candidate is null or blank, or none were given.
        return "";
    }
}
