package com.eldanix.sendlink.plan;

import com.eldanix.model.PlanType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Stripe subscription state + plan cache.
 *
 * <p>Two tables: {@code workspaces.plan} (the cached plan) and
 * {@code send_plan_subscription} (the Stripe customer/subscription/period/
 * interval state). Plain JDBC reads/writes, no JPA. This store does no
 * resolution/policy — it only reads and upserts rows.
 */
public class SendPlanStore {

    /**
     * Shared by both SELECTs, so these names must stay in step with the columns read in row().
     */
    private static final String COLUMNS =
            "workspace_id, provider, status, period_end, stripe_customer, stripe_subscription, "
                    + "billing_interval, cancel_at_period_end";

    private final JdbcTemplate jdbc;

    public SendPlanStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Current cached plan for a workspace. Unknown or null -> FREE. */
    public PlanType workspacePlan(String workspaceId) {
        List<String> rows = jdbc.queryForList("SELECT plan FROM workspaces WHERE id = ?", String.class, workspaceId);
        if (rows.isEmpty() || rows.get(0) == null) {
            return PlanType.FREE;
        }
        try {
            // valueOf needs an exact constant name, so any other text, including different case,
            // falls back to FREE instead of failing the caller.
            return PlanType.valueOf(rows.get(0).trim());
        } catch (IllegalArgumentException unknown) {
            return PlanType.FREE;
        }
    }

    /** Workspaces whose {@code created_by} is this user, ordered by id. */
    public List<String> ownedWorkspaces(String userId) {
        return jdbc.queryForList("SELECT id FROM workspaces WHERE created_by = ? ORDER BY id",
                        String.class, userId).stream()
                .map(String::trim).toList();
    }

    /** The creator of a workspace, or empty if unknown. */
    public Optional<String> creator(String workspaceId) {
        // Null creators are dropped before trimming, and only the first matching row counts.
        return jdbc.queryForList("SELECT created_by FROM workspaces WHERE id = ?", String.class, workspaceId)
                .stream().filter(Objects::nonNull).map(String::trim).findFirst();
    }

    public Optional<SendPlan.Subscription> subscription(String workspaceId) {
        // If several rows match, only the first returned is used.
        return jdbc.query("SELECT " + COLUMNS + " FROM send_plan_subscription WHERE workspace_id = ?",
                (RowMapper<SendPlan.Subscription>) (rs, n) -> row(rs), workspaceId).stream().findFirst();
    }

    /** Resolves a Stripe subscription id back to its workspace's row. */
    public Optional<SendPlan.Subscription> byStripeSubscription(String stripeSubscription) {
        return jdbc.query("SELECT " + COLUMNS + " FROM send_plan_subscription WHERE stripe_subscription = ?",
                (RowMapper<SendPlan.Subscription>) (rs, n) -> row(rs), stripeSubscription).stream().findFirst();
    }

    /**
     * Insert-or-update a subscription row. On update, provider and status are
     * always overwritten, while the other fields keep their stored value when
     * the caller passes null, so a partial event never clobbers a value set
     * by an earlier one.
     */
    public void upsert(SendPlan.Subscription s, Instant now) {
        // A null period end reaches COALESCE as null, keeping the stored period_end on update.
        var end = s.periodEnd() == null ? null : Timestamp.from(s.periodEnd());
        // Update first and insert only when no row matched, so a workspace's existing row is
        // reused rather than duplicated.
        int updated = jdbc.update(
                "UPDATE send_plan_subscription SET provider = ?, status = ?, "
                        + "period_end = COALESCE(?, period_end), "
                        + "stripe_customer = COALESCE(?, stripe_customer), "
                        + "stripe_subscription = COALESCE(?, stripe_subscription), "
                        + "billing_interval = COALESCE(?, billing_interval), "
                        + "cancel_at_period_end = COALESCE(?, cancel_at_period_end), "
                        + "updated_at = ? WHERE workspace_id = ?",
                s.provider(), s.status(), end, s.stripeCustomer(), s.stripeSubscription(),
                s.interval(), s.cancelAtPeriodEnd(), Timestamp.from(now), s.workspaceId());
        if (updated > 0) {
            return;
        }
        // A new row has no earlier value to fall back on, so a null cancel flag is stored as false
        // here.
        jdbc.update(
                "INSERT INTO send_plan_subscription (workspace_id, provider, status, period_end, "
                        + "stripe_customer, stripe_subscription, billing_interval, cancel_at_period_end, "
                        + "created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                s.workspaceId(), s.provider(), s.status(), end, s.stripeCustomer(),
                s.stripeSubscription(), s.interval(),
                Boolean.TRUE.equals(s.cancelAtPeriodEnd()), Timestamp.from(now), Timestamp.from(now));
    }

    private static SendPlan.Subscription row(ResultSet rs) throws SQLException {
        var end = rs.getTimestamp("period_end");
        // getBoolean returns false for SQL NULL, so a row read back never carries a null cancel
        // flag.
        return new SendPlan.Subscription(rs.getString("workspace_id").trim(), rs.getString("provider"),
                rs.getString("status"), end == null ? null : end.toInstant(),
                rs.getString("stripe_customer"), rs.getString("stripe_subscription"),
                rs.getString("billing_interval"), rs.getBoolean("cancel_at_period_end"));
    }
}
