package com.eldanix.sendlink.plan;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Решение, что можно workspace'у (строчки тарифа): модель «Free + Send».
 * Платный — forever-тариф workspace (PlanType ≠ FREE), активная/триальная подписка Send из
 * {@link SendPlanStore} либо покрытие, выданное через {@link ProGrant}. Без workspace — всегда Free.
 *
 * <p>Счётчик отправок (≤5/мес free) — {@link SendCounter}, подписей (≤3/мес free) — {@link SignCounter};
 * без счётчика использовано считается как 0.
 */
public class SendEntitlements {

    /**
     * Source of coverage outside the store. granted() treats any runtime exception from grants()
     * as "not granted".
     */
    @FunctionalInterface
    public interface ProGrant {
        boolean grants(String workspaceId, Instant now);
    }

    private final SendPlanStore store;
    private final SendCounter counter;
    private final SignCounter signs;
    private final String upgradeUrl;
    /**
     * Not final and null by default. Until setProGrant is called, only the store decides whether a
     * workspace is paid.
     */
    private ProGrant grant;

    /**
     * For a paid workspace, limit is 0 and means "no cap", not "nothing allowed". used is still
     * filled in so callers can show usage.
     */
    public record SendCheck(boolean allowed, boolean paid, int used, int limit) {}

    /** Отказ по лимиту Free: тело — {@code {error, used, limit, upgradeUrl}}. */
    public static class LimitReached extends RuntimeException {
        /**
         * Transient, so Java serialization drops the body; a deserialized exception returns null
         * from body().
         */
        private final transient Map<String, Object> body;

        public LimitReached(Map<String, Object> body) {
            // The message is the machine code. A body without an "error" key gives the message
            // "null".
            super(String.valueOf(body.get("error")));
            this.body = body;
        }

        public Map<String, Object> body() {
            return body;
        }
    }

    public SendEntitlements(SendPlanStore store, SendCounter counter, String upgradeUrl) {
        this(store, counter, null, upgradeUrl);
    }

    public SendEntitlements(SendPlanStore store, SendCounter counter, SignCounter signs, String upgradeUrl) {
        this.store = store;
        this.counter = counter;
        this.signs = signs;
        this.upgradeUrl = upgradeUrl;
    }

    // --- tier ---------------------------------------------------------------

    /** Workspace на платном Send-тарифе: forever-тариф, живая подписка или выданное покрытие. */
    public boolean paid(String workspaceId, Instant now) {
        if (workspaceId == null) {
            return false;
        }
        // The store's forever plan and subscription are checked first, so the grant source is
        // consulted only for workspaces the store considers Free.
        if (SendPlan.paid(store.workspacePlan(workspaceId), store.subscription(workspaceId).orElse(null), now)) {
            return true;
        }
        return granted(workspaceId, now);
    }

    /** Выдано ли workspace покрытие через {@link ProGrant}; ошибка источника — не выдано. */
    public boolean granted(String workspaceId, Instant now) {
        if (grant == null || workspaceId == null) {
            return false;
        }
        try {
            return grant.grants(workspaceId, now);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Платен ли хоть один workspace, которым владеет пользователь. */
    public boolean paidUser(String ownerUserId, Instant now) {
        if (ownerUserId == null) {
            return false;
        }
        // True if any owned workspace is paid. With no owned workspaces the result is false. Each
        // workspace costs a separate paid() lookup.
        for (String ws : store.ownedWorkspaces(ownerUserId)) {
            if (paid(ws, now)) {
                return true;
            }
        }
        return false;
    }

    public void setProGrant(ProGrant grant) {
        this.grant = grant;
    }

    /** Воркспейс собственника — первый из владеемых, или null. */
    public String workspaceOf(String ownerUserId) {
        if (ownerUserId == null) {
            return null;
        }
        // Which workspace counts as "first" depends on the order the store returns. If there is
        // none, the result is null.
        return store.ownedWorkspaces(ownerUserId).stream().findFirst().orElse(null);
    }

    // --- лимит 5/мес --------------------------------------------------------

    public int used(String workspaceId, String ownerUserId, Instant now) {
        // With no counter, usage is always 0, so a Free workspace is never refused a send.
        if (counter == null) {
            return 0;
        }
        return counter.sendsBetween(workspaceId, ownerUserId,
                SendPlan.monthStart(now), SendPlan.nextMonthStart(now));
    }

    /** Пара «разрешено/сколько» по лимиту отправок. */
    public SendCheck canSend(String workspaceId, Instant now) {
        return canSend(workspaceId, null, now);
    }

    public SendCheck canSend(String workspaceId, String ownerUserId, Instant now) {
        // Usage is counted even for paid workspaces so the response can report it. A null
        // workspaceId is never paid, so the owner-based count decides.
        int used = used(workspaceId, ownerUserId, now);
        if (paid(workspaceId, now)) {
            return new SendCheck(true, true, used, 0);
        }
        // Allowed while used is below the cap: with 4 used, the fifth send passes; at 5 it is
        // refused.
        return new SendCheck(used < SendPlan.FREE_SENDS_PER_MONTH, false, used, SendPlan.FREE_SENDS_PER_MONTH);
    }

    /**
     * Гейт отправки: при исчерпанном лимите бросает {@link LimitReached} с телом {@link #limitBody}.
     */
    public SendCheck requireSend(String workspaceId, String ownerUserId, Instant now) {
        SendCheck c = canSend(workspaceId, ownerUserId, now);
        if (!c.allowed()) {
            throw new LimitReached(limitBody("send_limit", c, workspaceId));
        }
        return c;
    }

    /** Лимит только по воркспейсу. */
    public SendCheck requireSend(String workspaceId, Instant now) {
        return requireSend(workspaceId, null, now);
    }

    // --- лимит 3 подписи в мес (free) --------------------------------------

    /** Лимит подписей в текущем месяце (UTC) по {@link SignCounter}. */
    public SendCheck canSign(String workspaceId, Instant now) {
        // With no sign counter, Free signing is never refused.
        int used = signs == null ? 0
                : signs.signsBetween(workspaceId, SendPlan.monthStart(now), SendPlan.nextMonthStart(now));
        if (paid(workspaceId, now)) {
            return new SendCheck(true, true, used, 0);
        }
        return new SendCheck(used < SendPlan.FREE_SIGNS_PER_MONTH, false, used, SendPlan.FREE_SIGNS_PER_MONTH);
    }

    /**
     * Гейт подписи: бросает {@link LimitReached} со своим машинным кодом {@code sign_limit}.
     */
    public SendCheck requireSign(String workspaceId, Instant now) {
        SendCheck c = canSign(workspaceId, now);
        if (!c.allowed()) {
            throw new LimitReached(limitBody("sign_limit", c, workspaceId));
        }
        return c;
    }

    // --- строчки тарифа (Free отказывает, не молчит) -----------------------

    public boolean canSeeAnalytics(String workspaceId, Instant now) {
        return paid(workspaceId, now);
    }

    public boolean canRemind(String workspaceId, Instant now) {
        return paid(workspaceId, now);
    }

    public boolean canDownloadClean(String workspaceId, Instant now) {
        return paid(workspaceId, now);
    }

    // --- наружу -------------------------------------------------------------

    /**
     * Ссылка на апгрейд: шаблон с подставленным {@code {workspaceId}} (пустым, если его нет).
     */
    public String upgradeUrl(String workspaceId) {
        // Replaces every occurrence of the placeholder. Passing "{workspaceId}" itself returns the
        // template unchanged.
        return upgradeUrl.replace("{workspaceId}", workspaceId == null ? "" : workspaceId);
    }

    /** Тело отказа: машинный код, использовано, лимит и ссылка на апгрейд. */
    public Map<String, Object> limitBody(SendCheck c, String workspaceId) {
        return limitBody("send_limit", c, workspaceId);
    }

    public Map<String, Object> limitBody(String error, SendCheck c, String workspaceId) {
        // Insertion order keeps the response keys as error, used, limit, upgradeUrl.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", error);
        out.put("used", c.used());
        out.put("limit", c.limit());
        out.put("upgradeUrl", upgradeUrl(workspaceId));
        return out;
    }
}
