/*
 * Buys AI credit packages automatically for a workspace, charging the saved payment method of the
 * single user who switched the feature on. enable checks the cap, the package, the node's payment
 * provider and the user's saved method, then records the payer, package and cap on the workspace's
 * AiProjectAccount. disable and the member-left path clear the enabled flag and the payer on that
 * same account row. topUpIfNeeded does the charging: when credits are exhausted and the cycle
 * counter is below the cap, it gets an order under an idempotency key, charges the saved method,
 * marks the order paid and bumps the counter. Mail goes to owners when the payer leaves and to the
 * payer when the cap is reached, and a failed send is only logged.
 */
package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccountRepository;
import com.eldanix.aigate.AiProjectAccounts;
import com.eldanix.aigate.AiPurchaseOrder;
import com.eldanix.aigate.AiPurchases;
import com.eldanix.aigate.AiReceiptSender;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.WorkspaceMemberLeftEvent;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Автопополнение ИИ-кредитов просторства сохранённой картой.
 *
 * Ключевое правило — {@code autotopupBy}: автопополнение работает только картой
 * конкретного пользователя, который его включил, и сразу гаснет, как только он
 * выходит из просторства ({@link #onMemberLeft}).
 */
@Service
public class AiAutoTopup {

    private static final Logger log = LoggerFactory.getLogger(AiAutoTopup.class);

    /**
     * Compared case-insensitively; the feature counts as available only when the node's provider
     * matches this value and the optional saved-payments bean is present.
     */
    private static final String PROVIDER_MAYAK = "mayak";

    private final AiProjectAccountRepository accounts;
    private final AiProjectAccounts projects;
    private final AiPackages packages;
    private final AiPurchases purchases;
    private final AiNodeSettings settings;
    private final RoleRepository roles;
    private final UserRepository users;
    /**
     * Both saved and receipts may be null. A null saved makes enable throw, state report
     * unavailable and topUpIfNeeded return; a null receipts silently suppresses every mail.
     */
    private final AiSavedPayments saved;
    private final AiReceiptSender receipts;

    public AiAutoTopup(AiProjectAccountRepository accounts,
                       AiProjectAccounts projects,
                       AiPackages packages,
                       AiPurchases purchases,
                       AiNodeSettings settings,
                       RoleRepository roles,
                       UserRepository users,
                       @Autowired(required = false) AiSavedPayments saved,
                       @Autowired(required = false) AiReceiptSender receipts) {
        this.accounts = accounts;
        this.projects = projects;
        this.packages = packages;
        this.purchases = purchases;
        this.settings = settings;
        this.roles = roles;
        this.users = users;
        this.saved = saved;
        this.receipts = receipts;
    }

    /**
     * Включить автопополнение для workspace. Включить может только тот, чья карта
     * уже сохранена у узла.
     *
     * @param capPackages потолок за цикл, в пакетах (≥ 1)
     */
    @Transactional
    public void enable(UUID workspaceId, UUID byUser, String packageId, int capPackages) {
        // A cap of zero is rejected here because topUpIfNeeded would never buy anything with it,
        // since doneThisCycle >= 0 holds at once.
        if (capPackages <= 0) {
            throw new IllegalArgumentException("потолок автопополнения обязателен");
        }
        // The lookup only proves the package exists; the raw packageId is what gets stored.
        packages.find(packageId)
                .orElseThrow(() -> new IllegalArgumentException("такого пакета нет в прайс-листе узла"));
        String provider = settings.get().getPaymentProvider();
        if (!PROVIDER_MAYAK.equalsIgnoreCase(provider) || saved == null) {
            throw new IllegalStateException("платёжка узла не умеет сохранённый способ оплаты");
        }
        if (byUser == null || !saved.savedFor(byUser)) {
            throw new IllegalStateException(
                    "автопополнение включает тот, чей способ оплаты сохранён: списывать будут с его карты");
        }
        // Re-enabling overwrites the earlier payer, package and cap, but leaves the per-cycle
        // counter as it was.
        AiProjectAccount account = projects.accountOf(workspaceId);
        account.setAutotopupEnabled(true);
        account.setAutotopupBy(byUser);
        account.setAutotopupPackageId(packageId);
        account.setAutotopupCapPackages(capPackages);
        account.setUpdatedAt(new Date());
        accounts.save(account);
    }

    /** Выключить. Выключить может только тот, чья карта шла на списания. */
    @Transactional
    public void disable(UUID workspaceId, UUID byUser) {
        AiProjectAccount account = accounts.findById(workspaceId).orElse(null);
        // A missing or already disabled account is a silent no-op, so repeated calls succeed and
        // the caller is checked only while the feature is on.
        if (account == null || !account.isAutotopupEnabled()) {
            return;
        }
        // Any caller other than the recorded payer gets an exception, and so does every caller
        // when no payer is recorded.
        if (!sameUser(account.getAutotopupBy(), byUser)) {
            throw new IllegalStateException(
                    "выключает автопополнение тот, чьим способом оплаты оно включено");
        }
        turnOff(account);
    }

    /**
     * Плательщик вышел из просторства — гасим автопополнение и сообщаем владельцам.
     */
    @Transactional
    public void onMemberLeft(UUID workspaceId, UUID userId) {
        AiProjectAccount account = accounts.findById(workspaceId).orElse(null);
        // Departures of members other than the payer return here, so auto-topup keeps running and
        // no mail is sent.
        if (account == null || !account.isAutotopupEnabled()
                || !sameUser(account.getAutotopupBy(), userId)) {
            return;
        }
        turnOff(account);
        tellOwners(workspaceId, userId);
        log.info("ai-credits: плательщик {} ушёл из {}, автопополнение выключено",
                userId, workspaceId);
    }

    /** Событие выхода участника из просторства. */
    @EventListener
    public void memberLeft(WorkspaceMemberLeftEvent event) {
        // Event entry point; it passes the event's workspace and user straight on.
        onMemberLeft(event.workspaceId(), event.userId());
    }

    /**
     * cap is an Integer because it is null in the disabled view; doneThisCycle is then 0.
     */
    public record View(boolean available, boolean enabled, boolean byMe,
                       String byUserName, String packageId, Integer cap, int doneThisCycle) {
    }

    /**
     * Состояние и доступность автопополнения для конкретного зрителя.
     *
     * available — умеет ли платёжка узла сохранённый способ оплаты.
     */
    public View state(UUID workspaceId, UUID viewer) {
        String provider = settings.get().getPaymentProvider();
        // Availability is computed before the account is read, so it is reported even for a
        // workspace with no account or with the feature off.
        boolean available = saved != null && PROVIDER_MAYAK.equalsIgnoreCase(provider);
        AiProjectAccount account = accounts.findById(workspaceId).orElse(null);
        if (account == null || !account.isAutotopupEnabled()) {
            return new View(available, false, false, null, null, null, 0);
        }
        UUID payer = account.getAutotopupBy();
        // The name is null when no payer is recorded or the user record is not found.
        String name = payer == null ? null
                : users.findById(payer).map(User::getName).orElse(null);
        return new View(available, true, sameUser(payer, viewer), name,
                account.getAutotopupPackageId(),
                account.getAutotopupCapPackages(),
                account.getAutotopupDoneThisCycle());
    }

    /**
     * Пополнить, если денег не осталось и автопополнение включено.
     */
    @Transactional
    public void topUpIfNeeded(UUID workspaceId) {
        AiProjectAccount account = accounts.findById(workspaceId).orElse(null);
        if (account == null || !account.isAutotopupEnabled()) {
            return;
        }
        UUID payer = account.getAutotopupBy();
        if (payer == null) {
            return;
        }
        // Пополнять надо, когда кончились и остаток гранта цикла, и свободный баланс.
        if (account.getGrantLeftMicroUsd() + Math.max(0L, account.getBalanceMicroUsd()) > 0) {
            return;
        }
        // A null cap counts as 0, so the next check returns without charging.
        int cap = account.getAutotopupCapPackages() == null ? 0 : account.getAutotopupCapPackages();
        if (account.getAutotopupDoneThisCycle() >= cap) {
            return; // потолок цикла исчерпан
        }
        if (saved == null) {
            return;
        }

        // Ключ идемпотентности собран из начала цикла и номера пополнения в нём.
        String key = "auto:" + workspaceId + ":" + account.getCycleStartedAt() + ":"
                + (account.getAutotopupDoneThisCycle() + 1);
        AiPurchaseOrder order = purchases.autoOrder(
                workspaceId, payer, emailOf(payer), account.getAutotopupPackageId(), key);
        // ALLOCATED means credits were already granted for this key, so charging again would
        // double-bill.
        if ("ALLOCATED".equals(order.getStatus())) {
            return; // на этот заказ уже начислено: повторять нельзя
        }

        AiSavedPayments.Charged charged;
        try {
            // A null price is sent as 0, and the same key goes to the charge so the payment side
            // can deduplicate as well.
            charged = saved.charge(payer, order.getPriceMinor() == null ? 0L : order.getPriceMinor(),
                    order.getCurrency(),
                    "Автопополнение кредитов " + order.getOrderNumber(), key);
        } catch (RuntimeException declined) {
            log.warn("ai-credits: автопополнение {} не прошло: {}", order.getOrderNumber(), declined.toString());
            return;
        }
        purchases.payAuto(order, charged.providerPaymentId());
        // The counter moves only after payAuto succeeds; the increment also advances the key for
        // the next top-up.
        account.setAutotopupDoneThisCycle(account.getAutotopupDoneThisCycle() + 1);
        account.setUpdatedAt(new Date());
        accounts.save(account);

        // Mail goes out only when this purchase is the one that brings the counter up to the cap.
        if (account.getAutotopupDoneThisCycle() >= cap) {
            capReached(account, payer);
        }
    }

    // ---- внутреннее ----

    private void turnOff(AiProjectAccount account) {
        // Only the flag and the payer are cleared; package, cap and counter stay on the account.
        account.setAutotopupEnabled(false);
        account.setAutotopupBy(null);
        account.setUpdatedAt(new Date());
        accounts.save(account);
    }

    private void capReached(AiProjectAccount account, UUID payer) {
        String to = emailOf(payer);
        // Nothing is sent without a receipt sender or a usable payer email.
        if (receipts == null || to == null) {
            return;
        }
        send(to, "Автопополнение кредитов дошло до потолка",
                "В этом цикле куплено " + account.getAutotopupDoneThisCycle()
                        + " пакетов из " + account.getAutotopupCapPackages()
                        + ". Больше списаний до конца цикла не будет: кредиты кончатся обычным порядком.");
    }

    private void tellOwners(UUID workspaceId, UUID leftUserId) {
        if (receipts == null) {
            return;
        }
        String who = users.findById(leftUserId).map(User::getName)
                .orElse(String.valueOf(leftUserId));
        for (Role role : roles.findByWorkspaceItemId(workspaceId)) {
            // Skips deleted roles, roles without a user and roles whose type is not RoleType.mO.
            if (role.isDeleted() || role.getRoleType() != RoleType.mO || role.getUserId() == null) {
                continue;
            }
            String to = emailOf(role.getUserId());
            if (to == null) {
                continue;
            }
            send(to, "Автопополнение кредитов выключено",
                    who + " покинул пространство, а автопополнение работало его способом оплаты."
                            + " Чтобы кредиты докупались дальше, включите автопополнение своей картой.");
        }
    }

    private void send(String to, String subject, String body) {
        try {
            // A RuntimeException from sending is caught here so that it never rolls back a charge
            // or a state change.
            receipts.send(to, subject, body);
        } catch (RuntimeException undelivered) {
            // Письмо вторично: сбой его отправки не должен валить ни списание, ни цикл.
            log.warn("ai-credits: письмо «{}» не ушло: {}", subject, undelivered.toString());
        }
    }

    private String emailOf(UUID userId) {
        if (userId == null) {
            return null;
        }
        // A blank email is treated the same as a missing user and yields null.
        return users.findById(userId).map(User::getEmail).filter(e -> !e.isBlank()).orElse(null);
    }

    private static boolean sameUser(UUID left, UUID right) {
        // A null left side never matches, not even a null right side, so an unset payer equals
        // nobody.
        return left != null && left.equals(right);
    }
}
