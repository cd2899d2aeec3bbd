/*
 * Hooks into Hibernate as its statement inspector, so each SQL string passes through inspect
 * before it runs. For each statement it classifies the kind, extracts a table name with a regex,
 * and records per-statement metrics tagged with the request's route group or the background route.
 * Inside a budget-enabled request context it counts the statement against the limit, records the
 * first overrun once, and throws when enforcement applies. The SQL is returned unchanged.
 */
package com.eldanix.metrics.db;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.stereotype.Component;

@Component
class DbQueryBudgetStatementInspector implements StatementInspector, HibernatePropertiesCustomizer {

    /**
     * A select matches the first word-bounded "from" anywhere in the statement, while the write
     * patterns are anchored at the start.
     */
    private static final Pattern FROM_PATTERN = Pattern.compile("\\bfrom\\s+([\\w\\.\"]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern UPDATE_PATTERN = Pattern.compile("^\\s*update\\s+([\\w\\.\"]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT_PATTERN = Pattern.compile("^\\s*insert\\s+into\\s+([\\w\\.\"]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DELETE_PATTERN = Pattern.compile("^\\s*delete\\s+from\\s+([\\w\\.\"]+)", Pattern.CASE_INSENSITIVE);

    private final DbQueryBudgetMetrics metrics;

    @Value("${db.query-budget.enabled:true}")
    private boolean enabled;

    @Value("${db.query-budget.enforce-read:false}")
    private boolean enforceRead;

    @Value("${db.query-budget.read-hard-multiplier:3}")
    private int readHardMultiplier;

    @Value("${db.query-budget.enforce-write:false}")
    private boolean enforceWrite;

    @Value("${db.query-budget.write-hard-multiplier:10}")
    private int writeHardMultiplier;

    DbQueryBudgetStatementInspector(DbQueryBudgetMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        // Spring Boot passes this map to Hibernate when the session factory is built, which makes
        // this bean the inspector for all its sessions.
        hibernateProperties.put("hibernate.session_factory.statement_inspector", this);
    }

    @Override
    public String inspect(String sql) {
        // Disabled means no metrics at all, not just no enforcement.
        if (!enabled) {
            return sql;
        }

        DbSqlKind kind = DbSqlKind.fromSql(sql);
        String table = extractTable(sql, kind);
        metrics.recordSql(kind, table);
        DbRequestSqlBudgetContext.State state = DbRequestSqlBudgetContext.current();
        String route = state == null ? DbBackgroundSqlRouteContext.currentOrDefault("background") : state.routeGroup();
        metrics.recordSqlByRoute(kind, table, route);

        // Per-statement metrics are already recorded above, so excluded paths and background work
        // still appear in them.
        if (state == null || !state.enabled()) {
            return sql;
        }

        int total = state.increment(kind);
        state.recordTable(table);
        int limit = state.maxQueriesPerRequest();
        if (total > limit) {
            // The over-budget counter rises once per request, at the first query past the limit,
            // however many follow.
            if (!state.isOverBudget()) {
                state.markOverBudget();
                metrics.recordOverBudget();
            }
            // With enforcement off, the block threshold is the limit times its multiplier, floored
            // at 1: with a limit of 120, a read request is blocked at its 361st query with
            // multiplier 3 and a write request at its 1201st with multiplier 10.
            boolean read = state.readRequest();
            boolean shouldEnforce;
            // Without explicit enforcement, block only once the hard multiple of the limit is passed
            if (read) {
                shouldEnforce = enforceRead;
                if (!shouldEnforce) {
                    int hardMultiplier = Math.max(1, readHardMultiplier);
                    shouldEnforce = total > limit * hardMultiplier;
                }
            } else {
                shouldEnforce = enforceWrite;
                if (!shouldEnforce) {
                    int hardMultiplier = Math.max(1, writeHardMultiplier);
                    shouldEnforce = total > limit * hardMultiplier;
                }
            }

            // Throwing here means inspect returns no SQL to Hibernate, so this statement does not
            // run; the message includes state.topTables(3).
            if (shouldEnforce) {
                metrics.recordBlocked();
                throw new DbQueryBudgetExceededException(
                        "DB query budget exceeded for request " + state.uri()
                                + " method=" + state.httpMethod()
                                + " (queries=" + total + ", limit=" + limit + ", top=" + state.topTables(3) + ")"
                );
            }
        }

        return sql;
    }

    /**
     * Kinds other than these four, and statements the pattern does not match, become "unknown".
     */
    private String extractTable(String sql, DbSqlKind kind) {
        if (sql == null || sql.isBlank()) {
            return "unknown";
        }
        Pattern pattern;
        switch (kind) {
            case SELECT -> pattern = FROM_PATTERN;
            case UPDATE -> pattern = UPDATE_PATTERN;
            case INSERT -> pattern = INSERT_PATTERN;
            case DELETE -> pattern = DELETE_PATTERN;
            default -> {
                return "unknown";
            }
        }
        Matcher matcher = pattern.matcher(sql);
        if (!matcher.find()) {
            return "unknown";
        }
        return normalizeTable(matcher.group(1));
    }

    /**
     * Strips quotes and schema: public."Users" becomes public.Users, then Users, then users. A
     * name with a trailing dot, or anything left outside lowercase letters, digits and underscore,
     * gives "unknown".
     */
    private String normalizeTable(String raw) {
        if (raw == null || raw.isBlank()) {
            return "unknown";
        }
        String cleaned = raw.trim().replace("\"", "");
        int dotIndex = cleaned.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex + 1 < cleaned.length()) {
            cleaned = cleaned.substring(dotIndex + 1);
        }
        cleaned = cleaned.toLowerCase();
        if (!cleaned.matches("[a-z0-9_]+")) {
            return "unknown";
        }
        return cleaned;
    }
}
