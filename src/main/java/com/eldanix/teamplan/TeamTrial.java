package com.eldanix.teamplan;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Пробный месяц Plus по расписанию: выдача, напоминание о конце и возврат на FREE.
 */
public class TeamTrial {

    private static final Logger log = LoggerFactory.getLogger(TeamTrial.class);

    /** E-mail владельца и выбранный им язык. */
    public record Owner(String email, String lang) {}

    @FunctionalInterface
    public interface Owners {
        Optional<Owner> find(String userId);
    }

    @FunctionalInterface
    public interface Mailer {
        void send(String email, ReminderTexts.Letter letter, String idempotencyKey);
    }

    /** Оплачено ли пространство иным способом (Pay2). */
    @FunctionalInterface
    public interface OtherPayment {
        boolean paid(String workspaceId);
    }

    /** {@code kept} — пробные, закрытые без понижения тарифа. */
    public record TickResult(int granted, int reminded, int downgraded, int kept) {}

    private final TeamPlanStore store;
    private final String plan;
    private final Duration window;
    private final Owners owners;
    private final Mailer mailer;
    private final OtherPayment otherPayment;
    private final String upgradeUrl;
    private final SendLinkMail.Brand brand;

    /**
     * {@code owners} и {@code otherPayment} по умолчанию — пустые заглушки.
     */
    public TeamTrial(TeamPlanStore store, String plan, Duration window, Owners owners, Mailer mailer,
                     OtherPayment otherPayment, String upgradeUrl, SendLinkMail.Brand brand) {
        this.store = store;
        // A null or blank plan falls back to PAID. A null window falls back to 2 days.
        this.plan = plan != null && !plan.isBlank() ? plan.trim() : "PAID";
        this.window = window == null ? Duration.ofDays(2) : window;
        this.owners = owners == null ? id -> Optional.empty() : owners;
        // mailer may stay null. remind then only logs a warning.
        this.mailer = mailer;
        this.otherPayment = otherPayment == null ? workspace -> false : otherPayment;
        this.upgradeUrl = upgradeUrl == null ? "" : upgradeUrl;
        this.brand = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
    }

    /** Тариф, на который сажают пробный. */
    public String plan() {
        return plan;
    }

    /** Один круг: выдача, напоминание, затем закрытие истёкших. */
    public TickResult tick(Instant now) {
        // The order matters within one tick. A trial granted now is not yet due for a reminder or
        // expiry, because it ends TeamPlan.TRIAL later.
        int granted = grant(now);
        int reminded = remind(now);
        int[] ended = expire(now);
        return new TickResult(granted, reminded, ended[0], ended[1]);
    }

    /**
     * Выдаёт пробный месяц пространствам на FREE, созданным в пределах {@code window}.
     */
    int grant(Instant now) {
        int n = 0;
        // For example, with a 2-day window, only workspaces created in the last 2 days qualify. At
        // most 200 are handled per tick.
        for (String[] row : store.newFreeWorkspaces(now.minus(window), 200)) {
            String ws = row[0];
            String owner = row[1];
            // startTrial зовём первым: именно там отсекается повтор. Сел ли пробный —
            // решает условный UPDATE тарифа.
            if (!store.startTrial(ws, owner, plan, now, now.plus(TeamPlan.TRIAL))) continue;
            if (store.switchPlan(ws, "FREE", plan)) {
                n++;
                log.info("[TeamTrial] пространство {}: пробный месяц {} до {}", ws, plan, now.plus(TeamPlan.TRIAL));
                continue;
            }
            // Тариф уже был не FREE — закрываем пробный как kept.
            store.endTrial(ws, "kept", now);
        }
        return n;
    }

    int remind(Instant now) {
        int n = 0;
        for (TeamPlanStore.Trial t : store.trialsToRemind(now, TeamPlan.REMIND_BEFORE)) {
            if (paid(t.workspaceId(), now)) {           // успел заплатить — напоминание не нужно
                // Marking paid trials too keeps them from being selected on every tick.
                store.markReminded(t.workspaceId(), now);
                continue;
            }
            if (!store.markReminded(t.workspaceId(), now)) continue;   // успел другой тик
            Optional<Owner> owner = t.ownerId() == null ? Optional.empty() : owners.find(t.ownerId());
            // reminded_at is already set, so a letter skipped here is never retried.
            if (owner.isEmpty() || owner.get().email() == null || mailer == null) {
                log.warn("[TeamTrial] пространство {}: письма о конце пробного некому отправить", t.workspaceId());
                continue;
            }
            String lang = TrialEndingLetter.lang(owner.get().lang());
            mailer.send(owner.get().email(),
                TrialEndingLetter.letter(TrialEndingLetter.date(t.endsAt()), url(t.workspaceId()), lang, letterBrand()),
                "team-trial-ending:" + t.workspaceId());
            n++;
        }
        return n;
    }

    /** {@code [понижено, сохранено]}. */
    int[] expire(Instant now) {
        int down = 0;
        int kept = 0;
        for (TeamPlanStore.Trial t : store.trialsEnded(now)) {
            String ws = t.workspaceId();
            // Оплаченного не опускаем, но пробный закрываем явно.
            if (paid(ws, now)) {
                // Counted as kept, because the plan is not lowered.
                if (store.endTrial(ws, "paid", now)) kept++;
                continue;
            }
            // Опускаем только с нашего же пробного тарифа; если тариф уже другой —
            // закрываем пробный без понижения.
            if (!t.plan().equals(store.workspacePlan(ws).orElse(null))) {
                if (store.endTrial(ws, "kept", now)) kept++;
                continue;
            }
            // Гонку с другими изменениями тарифа покрывает switchPlan.
            if (store.endTrial(ws, "free", now) && store.switchPlan(ws, t.plan(), "FREE")) {
                down++;
                log.info("[TeamTrial] пространство {}: пробный месяц кончился, назад на FREE (файлы на месте)", ws);
            }
        }
        return new int[] { down, kept };
    }

    boolean paid(String ws, Instant now) {
        // Pay2 is consulted only when there is no live subscription.
        if (store.subscription(ws).map(s -> s.liveAt(now)).orElse(false)) return true;
        try {
            return otherPayment.paid(ws);
        } catch (RuntimeException e) {
            // Проверка не удалась — считаем оплаченным, чтобы не понизить по ошибке.
            log.warn("[TeamTrial] не проверить оплату Pay2 для {}: {}", ws, e.toString());
            return true;
        }
    }

    private String url(String ws) {
        // Every placeholder occurrence is replaced. An empty upgradeUrl gives an empty link.
        return upgradeUrl.replace("{workspaceId}", ws);
    }

    /**
     * Бренд письма с origin приложения, взятым из {@code upgradeUrl}.
     */
    private SendLinkMail.Brand letterBrand() {
        String origin = "";
        try {
            // The placeholder is swapped for a plain value so the template parses as a URI. Only
            // the scheme and authority are kept.
            URI u = URI.create(upgradeUrl.replace("{workspaceId}", "x"));
            // A relative or empty URL has no scheme or authority, so origin stays empty.
            if (u.getScheme() != null && u.getRawAuthority() != null)
                origin = u.getScheme() + "://" + u.getRawAuthority();
        } catch (IllegalArgumentException ignore) {
            // upgradeUrl кривой — origin остаётся пустым
        }
        return brand.withApp(origin);
    }
}
