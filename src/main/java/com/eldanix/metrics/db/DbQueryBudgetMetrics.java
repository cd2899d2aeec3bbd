/*
 * Owns the Micrometer meters for the SQL budget: per-statement counters tagged by kind, table and
 * route, per-request summaries and a duration timer, plus counters for over-budget, blocked and
 * near-limit requests. The statement inspector calls the per-statement, over-budget and blocked
 * methods as queries run; the filter calls recordRequest once per budgeted request after its
 * context closes.
 */
package com.eldanix.metrics.db;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
class DbQueryBudgetMetrics {

    private final MeterRegistry registry;
    private final Counter requestOverBudgetCounter;
    private final Counter requestBlockedCounter;
    private final DistributionSummary requestSqlCount;
    private final DistributionSummary requestSelectCount;
    private final DistributionSummary requestWriteCount;
    private final DistributionSummary requestBudgetPressure;
    private final Counter requestNearBudgetCounter;
    private final Counter requestHighBudgetPressureCounter;
    private final Timer requestSqlBudgetTimer;

    DbQueryBudgetMetrics(MeterRegistry registry) {
        this.registry = registry;
        this.requestOverBudgetCounter = Counter.builder("layers.db.request.overbudget").register(registry);
        this.requestBlockedCounter = Counter.builder("layers.db.request.blocked").register(registry);
        this.requestSqlCount = DistributionSummary.builder("layers.db.request.sql")
                .baseUnit("queries")
                .register(registry);
        this.requestSelectCount = DistributionSummary.builder("layers.db.request.select")
                .baseUnit("queries")
                .register(registry);
        this.requestWriteCount = DistributionSummary.builder("layers.db.request.write")
                .baseUnit("queries")
                .register(registry);
        this.requestBudgetPressure = DistributionSummary.builder("layers.db.request.budget.pressure")
                .baseUnit("ratio")
                .register(registry);
        this.requestNearBudgetCounter = Counter.builder("layers.db.request.budget.near").register(registry);
        this.requestHighBudgetPressureCounter = Counter.builder("layers.db.request.budget.high").register(registry);
        this.requestSqlBudgetTimer = Timer.builder("layers.db.request.duration").register(registry);
    }

    /**
     * Looks up or creates a counter for each kind and table pair on every call, so each distinct
     * table name adds a series; names the inspector cannot parse all arrive as "unknown" and share
     * one.
     */
    void recordSql(DbSqlKind kind, String table) {
        registry.counter("layers.db.sql.query", "kind", kind.label(), "table", table)
                .increment();
    }

    /**
     * A null or blank route is tagged "other".
     */
    void recordSqlByRoute(DbSqlKind kind, String table, String route) {
        registry.counter("layers.db.sql.query.route",
                        "kind", kind.label(),
                        "table", table,
                        "route", route == null || route.isBlank() ? "other" : route)
                .increment();
    }

    /**
     * All five per-request meters come from one closed state; the timer takes its duration from
     * the state as nanoseconds, not from the time of this call.
     */
    void recordRequest(DbRequestSqlBudgetContext.State state) {
        requestSqlCount.record(state.totalQueries());
        requestSelectCount.record(state.selectQueries());
        requestWriteCount.record(state.writeQueries());
        requestSqlBudgetTimer.record(state.durationNanos(), TimeUnit.NANOSECONDS);
        recordBudgetPressure(state);
    }

    void recordOverBudget() {
        requestOverBudgetCounter.increment();
    }

    void recordBlocked() {
        requestBlockedCounter.increment();
    }

    /**
     * Pressure is total queries divided by the limit, with the limit floored at 1 so a zero limit
     * cannot divide by zero. With a limit of 120, 96 queries gives 0.8 and counts as near; 120
     * gives 1.0 and counts as both near and high; the inspector first treats a request as over
     * budget at 121.
     */
    private void recordBudgetPressure(DbRequestSqlBudgetContext.State state) {
        int limit = Math.max(1, state.maxQueriesPerRequest());
        double ratio = (double) state.totalQueries() / limit;
        requestBudgetPressure.record(ratio);
        if (ratio >= 0.8d) {
            requestNearBudgetCounter.increment();
        }
        if (ratio >= 1.0d) {
            requestHighBudgetPressureCounter.increment();
        }
    }
}
