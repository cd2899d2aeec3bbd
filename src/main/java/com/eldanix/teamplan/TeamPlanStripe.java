/*
 * Handles Stripe checkout and subscription events for the Plus product, saving the subscription
 * through TeamPlanStore and moving the workspace between PAID and FREE. Each handler returns null
 * when the event is not Plus, and a status label otherwise. An event counts as Plus if its
 * subscription id is already stored, or else if its metadata says product "plus" and names a
 * workspace_id.
 */
package com.eldanix.teamplan;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.sendlink.plan.StripeWebhook;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработка событий Stripe для продукта Plus через {@link StripeWebhook}.
 * Своё событие узнаётся по уже записанной подписке, а если её нет — по метаданным.
 */
public class TeamPlanStripe implements StripeWebhook.OtherProduct {

    private static final Logger log = LoggerFactory.getLogger(TeamPlanStripe.class);

    private final TeamPlanStore store;

    public TeamPlanStripe(TeamPlanStore store) {
        this.store = store;
    }

    /** {@code null} — событие не наше. */
    @Override
    public String checkoutCompleted(JsonNode s, Instant now) {
        // Checkout has no stored row to match on, so metadata product "plus" is required;
        // client_reference_id wins over metadata workspace_id.
        if (!"plus".equals(text(s.path("metadata").path("product")))) return null;
        String ws = text(s.path("client_reference_id"));
        if (ws == null) ws = text(s.path("metadata").path("workspace_id"));
        // Без пространства записывать нечего.
        if (ws == null) return null;

        // Число мест берём из самой оплаты, иначе — по участникам пространства.
        int seats = s.path("line_items").path("data").path(0).path("quantity").asInt(0);
        // A missing or zero quantity reads as 0, so seats fall back to the member count, which is
        // never below 1.
        if (seats <= 0) seats = store.seats(ws);

        // periodEnd, and possibly the customer, subscription and country, are null here; upsert's
        // COALESCE keeps values already stored, so a period end written by an earlier subscription
        // event survives.
        store.upsert(new TeamPlanStore.Subscription(ws, "active", null,
            text(s.path("customer")), text(s.path("subscription")), "month", seats,
            text(s.path("metadata").path("price_country"))), now);
        store.setPlan(ws, "PAID");
        // Closes any open trial as "paid"; a false result (no open trial) is ignored.
        store.endTrial(ws, "paid", now);
        log.info("[TeamPlan] Plus оплачен: пространство {}", ws);
        return "team_plan_active";
    }

    @Override
    public String subscriptionChanged(JsonNode sub, boolean deleted, Instant now) {
        String subId = text(sub.path("id"));
        TeamPlanStore.Subscription known = store.byStripeSubscription(subId).orElse(null);
        String ws = known == null ? null : known.workspaceId();
        if (ws == null) {
            // Подписка ещё не записана — узнаём своё по метаданным.
            if (!"plus".equals(text(sub.path("metadata").path("product")))) return null;
            ws = text(sub.path("metadata").path("workspace_id"));
            if (ws == null) return null;
        }

        String status = text(sub.path("status"));
        // A deletion forces "canceled" whatever Stripe's status says; a missing status is taken as
        // "active".
        if (deleted || status == null) status = deleted ? "canceled" : "active";

        JsonNode item = sub.path("items").path("data").path(0);
        long end = sub.path("current_period_end").asLong(0L);
        // The top-level period end is read first, then the first item's; 0 means absent.
        if (end == 0L) end = item.path("current_period_end").asLong(0L);

        TeamPlanStore.Subscription updated = new TeamPlanStore.Subscription(ws, status,
            end == 0L ? (known == null ? null : known.periodEnd()) : Instant.ofEpochSecond(end),
            text(sub.path("customer")), subId, "month",
            item.path("quantity").asInt(known == null ? 1 : known.seats()), null);
        store.upsert(updated, now);

        // For example, "past_due" with a period end after now still counts as live and keeps PAID.
        boolean live = !deleted && updated.liveAt(now);
        if (live) {
            store.setPlan(ws, "PAID");
            return "team_plan_updated";
        }
        // Подписка закончилась или отменена — возвращаем на FREE, если у пространства
        // не идёт пробный месяц.
        boolean trial = store.trial(ws).map(t -> t.liveAt(now)).orElse(false);
        // Downgrades only from PAID, so another plan is left alone and nothing is logged.
        if (!trial && store.switchPlan(ws, "PAID", "FREE")) {
            log.info("[TeamPlan] подписка {} кончилась: пространство {} назад на FREE (файлы на месте)", subId, ws);
        }
        return deleted ? "team_plan_deleted" : "team_plan_updated";
    }

    private static String text(JsonNode n) {
        // Missing, null and blank values all become null.
        if (n == null || n.isMissingNode() || n.isNull()) return null;
        String s = n.asText("");
        return s.isBlank() ? null : s;
    }
}
