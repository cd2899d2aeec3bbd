/*
 * Wraps each HTTP request in a SQL budget context: it decides whether the path is budgeted and
 * what query limit applies, opens the context before the rest of the chain, and closes it
 * afterwards. While the chain runs, the statement inspector counts queries against that context.
 * On the way out, the closed state becomes request metrics only if budgeting was enabled for it.
 */
package com.eldanix.metrics.db;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Highest precedence plus 50 puts this filter ahead of lower-precedence filters, so SQL they run
 * falls inside the context.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 50)
class DbQueryBudgetFilter extends OncePerRequestFilter {

    private final DbQueryBudgetMetrics metrics;

    @Value("${db.query-budget.enabled:true}")
    private boolean enabled;

    @Value("${db.query-budget.max-queries-per-request:120}")
    private int maxQueriesPerRequest;
    @Value("${db.query-budget.exclude-path-prefixes:/actuator,/swagger-ui,/v3/api-docs,/v1/swagger-ui,/v1/v3/api-docs,/favicon.ico}")
    private String excludePathPrefixesRaw;
    @Value("${db.query-budget.max-queries-per-request-overrides:}")
    private String maxQueriesPerRequestOverridesRaw;

    DbQueryBudgetFilter(DbQueryBudgetMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // An excluded path still gets a context, only a disabled one, so the inspector tags its
        // SQL with that request's route but never counts it against a limit.
        boolean budgetEnabledForPath = enabled && !isExcludedPath(request.getRequestURI());
        DbRequestSqlBudgetContext.open(
                request.getRequestURI(),
                request.getMethod(),
                budgetEnabledForPath,
                resolveLimitForPath(request.getRequestURI())
        );
        try {
            filterChain.doFilter(request, response);
        } finally {
            DbRequestSqlBudgetContext.State state = DbRequestSqlBudgetContext.close();
            if (state != null && state.enabled()) {
                metrics.recordRequest(state);
            }
        }
    }

    /**
     * Plain prefix match: "/actuator" also excludes "/actuatorx".
     */
    private boolean isExcludedPath(String uri) {
        if (uri == null || uri.isBlank()) return false;
        for (String prefix : parsePrefixes()) {
            if (uri.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-parses the property on every request; empty entries from stray commas are dropped.
     */
    private List<String> parsePrefixes() {
        List<String> result = new ArrayList<>();
        if (excludePathPrefixesRaw == null || excludePathPrefixesRaw.isBlank()) {
            return result;
        }
        for (String raw : excludePathPrefixesRaw.split(",")) {
            String trimmed = raw.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Overrides are comma-separated prefix=limit pairs. Every matching prefix is checked and the
     * largest value wins, starting from the global limit, so an override can only raise it: with
     * 120 and "/v1/reports=400,/v1=80", "/v1/reports/x" gets 400 and "/v1/users" stays 120. Pairs
     * without "=" and non-numeric values are skipped.
     */
    private int resolveLimitForPath(String uri) {
        int effective = maxQueriesPerRequest;
        if (uri == null || uri.isBlank()) {
            return effective;
        }
        if (maxQueriesPerRequestOverridesRaw == null || maxQueriesPerRequestOverridesRaw.isBlank()) {
            return effective;
        }

        for (String raw : maxQueriesPerRequestOverridesRaw.split(",")) {
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) continue;
            String[] parts = trimmed.split("=", 2);
            if (parts.length != 2) continue;
            String prefix = parts[0].trim();
            if (prefix.isEmpty() || !uri.startsWith(prefix)) continue;
            try {
                int candidate = Integer.parseInt(parts[1].trim());
                if (candidate > effective) {
                    effective = candidate;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return effective;
    }
}
