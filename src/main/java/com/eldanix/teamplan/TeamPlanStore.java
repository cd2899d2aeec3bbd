package com.eldanix.teamplan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Чтение/запись для {@link TeamPlan}: состояния подписок {@code team_plan_subscription}
 * и пробные месяцы {@code workspace_trial}, а также тариф в {@code workspaces}.
 */
public class TeamPlanStore {

    /**
     * Shared by subscription() and byStripeSubscription(), so subRow can read every column by
     * name.
     */
    private static final String SUB_COLUMNS =
        "workspace_id, status, period_end, stripe_customer, stripe_subscription, billing_interval,"
            + " seats, price_country";

    /**
     * Shared by every trial query, so trialRow can read every column by name.
     */
    private static final String TRIAL_COLUMNS =
        "workspace_id, owner_id, plan, started_at, ends_at, reminded_at, ended_at, outcome";

    private final JdbcTemplate jdbc;

    public TeamPlanStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ------------------------------------------------------------------ plan

    /** Текущий тариф пространства; нет строки → {@code Optional.empty}. */
    public Optional<String> workspacePlan(String workspaceId) {
        // A NULL plan is skipped and the value is trimmed, so trailing spaces in the column do not
        // break equality checks such as the one in TeamTrial.expire.
        return jdbc.queryForList("SELECT plan FROM workspaces WHERE id = ?", String.class, workspaceId)
            .stream().filter(Objects::nonNull).map(String::trim).findFirst();
    }

    /** Переключает тариф только если он всё ещё {@code from} — защита от гонки. */
    public boolean switchPlan(String workspaceId, String from, String to) {
        // Compare-and-set. The result is false when the row is missing or its plan already differs
        // from from, and callers treat that as losing a race.
        return jdbc.update("UPDATE workspaces SET plan = ? WHERE id = ? AND plan = ?", to, workspaceId, from) > 0;
    }

    /** Безусловно ставит тариф (вебхук оплаты). */
    public void setPlan(String workspaceId, String plan) {
        jdbc.update("UPDATE workspaces SET plan = ? WHERE id = ?", plan, workspaceId);
    }

    /** Занятые места = уникальные участники пространства; не меньше 1. */
    public int seats(String workspaceId) {
        // The membership workspace_id is cast to text so it can be compared with the string id.
        // Deleted memberships are not counted.
        Integer n = jdbc.queryForObject(
            "SELECT COUNT(DISTINCT user_id) FROM user_workspace_membership"
                + " WHERE CAST(workspace_id AS VARCHAR(36)) = ? AND deleted = FALSE",
            Integer.class, workspaceId);
        // A NULL or zero count still gives 1, so a subscription never starts with 0 seats.
        return n == null || n < 1 ? 1 : n;
    }

    // ------------------------------------------------------------------ trial

    /**
     * Пространства на FREE, созданные после {@code since} и ещё не получившие
     * пробный месяц. {@code [workspaceId, ownerId]}. Ограничено {@code limit}.
     */
    public List<String[]> newFreeWorkspaces(Instant since, int limit) {
        // Rows come oldest first. The two NOT EXISTS checks enforce one trial per workspace and
        // one per owner.
        return jdbc.query(
            "SELECT w.id, w.created_by FROM workspaces w WHERE w.plan = 'FREE'"
                + " AND w.is_deleted = FALSE AND w.createdat >= ? AND w.created_by IS NOT NULL"
                + " AND NOT EXISTS (SELECT 1 FROM workspace_trial t WHERE t.workspace_id = w.id)"
                // Один владелец — один пробный месяц на всё: иначе пара пространств даёт пробный дважды.
                + " AND NOT EXISTS (SELECT 1 FROM workspace_trial t WHERE t.owner_id = w.created_by)"
                + " ORDER BY w.createdat",
            ps -> {
                ps.setTimestamp(1, Timestamp.from(since));
                // Caps the batch per call. Under JDBC, 0 means no limit.
                ps.setMaxRows(limit);
            },
            (rs, i) -> new String[]{rs.getString(1).trim(), rs.getString(2).trim()});
    }

    /**
     * Записывает пробный месяц. {@code false} — у пространства или у владельца уже был
     * один (гонка двух тиков, либо владелец пробовал в другом пространстве): повторно
     * не даём.
     */
    public boolean startTrial(String workspaceId, String ownerId, String plan, Instant now, Instant ends) {
        // This pre-check also catches an owner who already had a trial in another workspace. It is
        // not atomic with the insert, so the insert can still hit a unique key.
        Integer seen = jdbc.queryForObject(
            "SELECT COUNT(*) FROM workspace_trial WHERE workspace_id = ? OR owner_id = ?",
            Integer.class, workspaceId, ownerId);
        if (seen != null && seen > 0) return false;
        try {
            jdbc.update(
                "INSERT INTO workspace_trial (workspace_id, owner_id, plan, started_at, ends_at) VALUES (?, ?, ?, ?, ?)",
                workspaceId, ownerId, plan, Timestamp.from(now), Timestamp.from(ends));
            return true;
        } catch (DuplicateKeyException e) {
            return false;   // успел другой тик
        }
    }

    /**
     * At most one row is used. Empty when the workspace never had a trial.
     */
    public Optional<Trial> trial(String workspaceId) {
        return jdbc.query(
            "SELECT " + TRIAL_COLUMNS + " FROM workspace_trial WHERE workspace_id = ?",
            (rs, i) -> trialRow(rs), workspaceId).stream().findFirst();
    }

    /** Пробные, чей месяц кончается в ближайшие {@code before}, а напоминание ещё не ушло. */
    public List<Trial> trialsToRemind(Instant now, Duration before) {
        // The window is (now, now+before]. For example, with before = 3 days at day 10, ends_at
        // must fall after day 10 and up to day 13. Trials already past ends_at are left to
        // trialsEnded.
        return jdbc.query(
            "SELECT " + TRIAL_COLUMNS + " FROM workspace_trial"
                + " WHERE ended_at IS NULL AND reminded_at IS NULL AND ends_at > ? AND ends_at <= ?",
            (rs, i) -> trialRow(rs), Timestamp.from(now), Timestamp.from(now.plus(before)));
    }

    /** Помечает напоминание отправленным; {@code true} только если ставил именно этот тик. */
    public boolean markReminded(String workspaceId, Instant now) {
        // The reminded_at IS NULL guard lets only one concurrent tick get true and send the
        // letter.
        return jdbc.update(
            "UPDATE workspace_trial SET reminded_at = ? WHERE workspace_id = ? AND reminded_at IS NULL",
            Timestamp.from(now), workspaceId) > 0;
    }

    /** Пробные, чей месяц уже вышел, а закрытия ещё не было. */
    public List<Trial> trialsEnded(Instant now) {
        // reminded_at is not checked, so trials that were never reminded are closed too.
        return jdbc.query(
            "SELECT " + TRIAL_COLUMNS + " FROM workspace_trial"
                + " WHERE ended_at IS NULL AND ends_at <= ?",
            (rs, i) -> trialRow(rs), Timestamp.from(now));
    }

    /** Закрывает пробный с итогом; {@code false} — его уже закрыл другой тик. */
    public boolean endTrial(String workspaceId, String outcome, Instant now) {
        // The ended_at IS NULL guard closes a trial once. The first closer's outcome stays.
        return jdbc.update(
            "UPDATE workspace_trial SET ended_at = ?, outcome = ? WHERE workspace_id = ? AND ended_at IS NULL",
            Timestamp.from(now), outcome, workspaceId) > 0;
    }

    // ---------------------------------------------------------- subscription

    public Optional<Subscription> subscription(String workspaceId) {
        return jdbc.query(
            "SELECT " + SUB_COLUMNS + " FROM team_plan_subscription WHERE workspace_id = ?",
            (rs, i) -> subRow(rs), workspaceId).stream().findFirst();
    }

    public Optional<Subscription> byStripeSubscription(String stripeSubscription) {
        // A null id returns empty without querying, since "= NULL" matches no row in SQL.
        if (stripeSubscription == null) return Optional.empty();
        return jdbc.query(
            "SELECT " + SUB_COLUMNS + " FROM team_plan_subscription WHERE stripe_subscription = ?",
            (rs, i) -> subRow(rs), stripeSubscription).stream().findFirst();
    }

    /** Обновляет запись по {@code workspace_id}, а если её нет — вставляет. */
    public void upsert(Subscription s, Instant now) {
        // A null periodEnd is bound as NULL, and COALESCE below then keeps the stored period_end.
        Timestamp end = s.periodEnd() == null ? null : Timestamp.from(s.periodEnd());
        // Nullable fields go through COALESCE so a partial event keeps stored Stripe ids, interval
        // and country. Status and seats are always overwritten, with seats floored at 1.
        int n = jdbc.update(
            "UPDATE team_plan_subscription SET status = ?, period_end = COALESCE(?, period_end),"
                + " stripe_customer = COALESCE(?, stripe_customer),"
                + " stripe_subscription = COALESCE(?, stripe_subscription),"
                + " billing_interval = COALESCE(?, billing_interval), seats = ?,"
                + " price_country = COALESCE(?, price_country), updated_at = ?"
                + " WHERE workspace_id = ?",
            s.status(), end, s.stripeCustomer(), s.stripeSubscription(), s.interval(),
            Math.max(1, s.seats()), s.priceCountry(), Timestamp.from(now), s.workspaceId());
        // The insert runs only when the update touched no row.
        if (n > 0) return;
        jdbc.update(
            "INSERT INTO team_plan_subscription (workspace_id, status, period_end, stripe_customer,"
                + " stripe_subscription, billing_interval, seats, price_country, created_at, updated_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            s.workspaceId(), s.status(), end, s.stripeCustomer(), s.stripeSubscription(),
            s.interval(), Math.max(1, s.seats()), s.priceCountry(), Timestamp.from(now), Timestamp.from(now));
    }

    // --------------------------------------------------------------- mapping

    private static Instant ts(ResultSet rs, String col) throws SQLException {
        Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    private static String str(ResultSet rs, String col) throws SQLException {
        String v = rs.getString(col);
        return v == null ? null : v.trim();
    }

    private static Trial trialRow(ResultSet rs) throws SQLException {
        return new Trial(str(rs, "workspace_id"), str(rs, "owner_id"), str(rs, "plan"),
            ts(rs, "started_at"), ts(rs, "ends_at"), ts(rs, "reminded_at"),
            ts(rs, "ended_at"), str(rs, "outcome"));
    }

    private static Subscription subRow(ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL. Subscription.seats can therefore be 0 after a read, even
        // though writes store at least 1.
        return new Subscription(str(rs, "workspace_id"), str(rs, "status"), ts(rs, "period_end"),
            str(rs, "stripe_customer"), str(rs, "stripe_subscription"), str(rs, "billing_interval"),
            rs.getInt("seats"), str(rs, "price_country"));
    }

    /** Подписка Plus пространства. */
    public record Subscription(String workspaceId, String status, Instant periodEnd,
                               String stripeCustomer, String stripeSubscription,
                               String interval, int seats, String priceCountry) {

        /** Действует ли сейчас: платёжному статусу мало, нужен и незакрытый период. */
        public boolean liveAt(Instant now) {
            // past_due still counts as live, and any other status does not. A null periodEnd means
            // no known end and counts as open.
            boolean ok = "active".equals(status) || "trialing".equals(status) || "past_due".equals(status);
            return ok && (periodEnd == null || periodEnd.isAfter(now));
        }
    }

    /**
     * Пробный месяц. {@code endedAt} ставится при любом закрытии.
     * {@code outcome}: {@code paid} / {@code free} / {@code kept}.
     */
    public record Trial(String workspaceId, String ownerId, String plan, Instant startedAt,
                        Instant endsAt, Instant remindedAt, Instant endedAt, String outcome) {

        public boolean liveAt(Instant now) {
            // endsAt must be non-null here. The comparison is strict, so at exactly ends_at the
            // trial is over, matching trialsEnded's ends_at <= now.
            return endedAt == null && endsAt.isAfter(now);
        }
    }
}
