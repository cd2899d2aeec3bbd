/*
 * On application start, this gives every workspace its launch grant once, in a single transaction.
 * Existing accounts are keyed by workspace, then non-deleted workspaces that have no account are
 * added. Each account gets a cycle starting today, with grant and grant left set to the tariff
 * grant from AiCredits and cycle spend cleared. Finally the node mode is switched, launchedAt is
 * stamped and the totals are logged.
 */
package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiNodeSettingsRepository;
import com.eldanix.ai.registry.AiNodeSettingsRow;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccountRepository;
import com.eldanix.model.Workspace;
import com.eldanix.repository.WorkspaceRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Однократная раздача грантов всем пространствам при включённом
 * {@code ai.credits.launch}: каждому счёту открывается цикл с грантом тарифа,
 * отрицательный баланс обнуляется. После раздачи режим узла становится
 * {@code SALE} при настроенном платёжном провайдере, иначе {@code UNLIMITED};
 * повторный запуск ничего не делает, если {@code launchedAt} уже задан.
 */
@Component
public class AiLaunchMigration {

    private static final Logger log = LoggerFactory.getLogger(AiLaunchMigration.class);
    private static final String NO_PAYMENTS = "none";

    private final AiNodeSettings settings;
    private final AiNodeSettingsRepository settingsRows;
    private final AiProjectAccountRepository accounts;
    private final WorkspaceRepository workspaces;
    private final AiCredits credits;
    private final boolean enabled;

    public AiLaunchMigration(
        AiNodeSettings settings,
        AiNodeSettingsRepository settingsRows,
        AiProjectAccountRepository accounts,
        WorkspaceRepository workspaces,
        AiCredits credits,
        @Value("${ai.credits.launch:false}") boolean enabled) {
        this.settings = settings;
        this.settingsRows = settingsRows;
        this.accounts = accounts;
        this.workspaces = workspaces;
        this.credits = credits;
        this.enabled = enabled;
    }

    /**
     * The listener runs once the context is ready; as a transactional bean method, its account
     * saves and the node update commit together, so a failure leaves launchedAt unset and the next
     * start tries again.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void runOnce() {
        if (!enabled) return;

        AiNodeSettingsRow node = settings.get();
        // launchedAt is the only guard against a second grant, and it is written in the same
        // transaction as the accounts.
        if (node.getLaunchedAt() != null) {
            log.info("ai-credits: запас уже раздавали {}, повторного начисления нет", node.getLaunchedAt());
            return;
        }

        Date when = new Date();
        LocalDate start = LocalDate.now();
        // Insertion order keeps accounts in findAll order. Accounts of deleted workspaces stay in
        // this map and are granted too.
        Map<UUID, AiProjectAccount> known = new LinkedHashMap<>();
        for (AiProjectAccount account : accounts.findAll()) known.put(account.getWorkspaceId(), account);

        // Все существующие счета плюс неудалённые пространства, у которых счёта ещё нет.
        List<UUID> all = new ArrayList<>(known.keySet());
        for (Workspace workspace : workspaces.findAllByDeletedFalse()) {
            if (!known.containsKey(workspace.getId())) all.add(workspace.getId());
        }

        int created = 0;
        long granted = 0L;
        long bought = 0L;
        long debt = 0L;
        for (UUID workspaceId : all) {
            AiProjectAccount account = known.get(workspaceId);
            if (account == null) {
                account = new AiProjectAccount();
                account.setWorkspaceId(workspaceId);
                account.setStatus("ACTIVE");
                account.setCreatedAt(when);
                created++;
            }
            // The grant uses the FREE plan when the workspace is not found, and 0 when the tariff
            // JSON is blank, unparsable or has no number for the plan.
            long grant = credits.tariffGrantMicroUsd(workspaceId);
            // Отрицательный баланс обнуляется и учитывается как списанный долг.
            long balance = Math.max(0L, account.getBalanceMicroUsd());
            // Example: a balance of -300 becomes 0 and adds 300 to debt; a positive balance adds
            // nothing.
            debt += balance - account.getBalanceMicroUsd();
            account.setMonthlyGrantMicroUsd(grant);
            account.setGrantLeftMicroUsd(grant);
            account.setBalanceMicroUsd(balance);
            // Starting every cycle today means ensureCycle will not reopen one for a month. Unlike
            // ensureCycle, quota, autotopup and notification marks are left as they are.
            account.setCycleStartedAt(start);
            account.setCycleSpentMicroUsd(0L);
            account.setUpdatedAt(when);
            accounts.save(account);
            granted += grant;
            bought += balance;
        }

        String provider = node.getPaymentProvider();
        // A null provider or "none" in any letter case yields UNLIMITED.
        boolean sells = provider != null && !NO_PAYMENTS.equalsIgnoreCase(provider);
        node.setMode(sells ? "SALE" : "UNLIMITED");
        node.setLaunchedAt(when);
        node.setUpdatedAt(when);
        settingsRows.save(node);

        // The logged amounts are totals in micro-USD across all processed workspaces.
        log.info("ai-credits: запас раздан {} пространствам ({} новых счетов), "
                + "выдано {} мкд, перенесено купленных {} мкд, списано долгов {} мкд, режим узла {}",
            all.size(), created, granted, bought, debt, node.getMode());
    }
}
