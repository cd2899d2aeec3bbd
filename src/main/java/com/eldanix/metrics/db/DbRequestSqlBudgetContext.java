/*
 * Keeps one mutable SQL-budget State per thread. open installs a fresh State, the static helpers
 * and current read it, and close removes it and hands it back. A State stores the request's URI,
 * method and route group, a query limit that can only rise, running query counts by kind and by
 * table, a start time, and a sticky over-budget flag. Its counters are plain fields with no
 * locking, so each State is meant to be touched only by the thread that opened it.
 */
package com.eldanix.metrics.db;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Per-request (per HTTP worker thread) SQL budget state.
 */
public final class DbRequestSqlBudgetContext {
    /**
     * Holds at most one State per thread, so a pooled worker thread keeps the last request's
     * counts until close removes them.
     */
    private static final ThreadLocal<State> CONTEXT = new ThreadLocal<>();

    private DbRequestSqlBudgetContext() {
    }

    /**
     * Replaces any State the thread already held instead of nesting, so each open needs a matching
     * close to avoid leaving stale state on the thread.
     */
    static void open(String uri, String httpMethod, boolean enabled, int maxQueriesPerRequest) {
        CONTEXT.set(new State(uri, httpMethod, enabled, maxQueriesPerRequest));
    }

    /**
     * Raise (never lower) the per-request DB query budget for the current request.
     *
     * <p>No-op if no request context is active or {@code requiredLimit} is not greater.</p>
     */
    public static void raiseLimitForExpensiveOperation(int requiredLimit) {
        State state = CONTEXT.get();
        if (state != null) {
            state.raiseLimitTo(requiredLimit);
        }
    }

    /**
     * True once the current request has run more statements than its budget; it is refused only
     * past a multiple of that, so work that can stop early stops here.
     */
    public static boolean isOverBudget() {
        State state = CONTEXT.get();
        return state != null && state.isOverBudget();
    }

    static State current() {
        return CONTEXT.get();
    }

    /**
     * Returns the removed State so its counts can still be read after the thread is cleared;
     * returns null if nothing was opened.
     */
    static State close() {
        State state = CONTEXT.get();
        CONTEXT.remove();
        return state;
    }

    static final class State {
        private final String uri;
        private final String httpMethod;
        private final String routeGroup;
        private final boolean enabled;
        private int maxQueriesPerRequest;
        private final long startedNanos;
        private int totalQueries;
        private int selectQueries;
        private int writeQueries;
        private boolean overBudget;
        private final Map<String, Integer> queriesByTable = new HashMap<>();

        State(String uri, String httpMethod, boolean enabled, int maxQueriesPerRequest) {
            this.uri = uri;
            this.httpMethod = httpMethod;
            // Computed once when the State is created, for example "/v1/sync/push" with POST gives
            // "sync_push".
            this.routeGroup = DbRouteClassifier.classify(uri, httpMethod);
            this.enabled = enabled;
            this.maxQueriesPerRequest = maxQueriesPerRequest;
            this.startedNanos = System.nanoTime();
        }

        /**
         * Only moves the limit upward: with a limit of 100, raiseLimitTo(50) keeps 100 and
         * raiseLimitTo(300) sets 300.
         */
        void raiseLimitTo(int requiredLimit) {
            if (requiredLimit > maxQueriesPerRequest) {
                maxQueriesPerRequest = requiredLimit;
            }
        }

        void recordTable(String table) {
            if (table == null || table.isBlank()) {
                return;
            }
            // Null or blank table names are dropped, and repeated names add one each, for example
            // "pages" twice gives pages=2.
            queriesByTable.merge(table, 1, Integer::sum);
        }

        /**
         * Sorts by count, highest first, and ties keep HashMap iteration order. For example
         * {items=5, pages=2, users=1} with limit 2 gives "items=5, pages=2", and an empty map
         * gives "".
         */
        String topTables(int limit) {
            return queriesByTable.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(limit)
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .collect(Collectors.joining(", "));
        }

        String uri() {
            return uri;
        }

        String httpMethod() {
            return httpMethod;
        }

        String routeGroup() {
            return routeGroup;
        }

        /**
         * The method name is compared case-insensitively, and a null method gives false.
         */
        boolean readRequest() {
            return "GET".equalsIgnoreCase(httpMethod) || "HEAD".equalsIgnoreCase(httpMethod);
        }

        boolean enabled() {
            return enabled;
        }

        /**
         * Every call adds to the total, but only SELECT and write kinds have their own counters,
         * so other kinds appear only in the total. A null kind throws when isWrite is called. The
         * new total is returned.
         */
        int increment(DbSqlKind kind) {
            totalQueries++;
            if (kind == DbSqlKind.SELECT) {
                selectQueries++;
            } else if (kind.isWrite()) {
                writeQueries++;
            }
            return totalQueries;
        }

        int totalQueries() {
            return totalQueries;
        }

        int selectQueries() {
            return selectQueries;
        }

        int writeQueries() {
            return writeQueries;
        }

        long durationNanos() {
            return System.nanoTime() - startedNanos;
        }

        /**
         * The flag is set only by markOverBudget and is never cleared within the State.
         */
        boolean isOverBudget() {
            return overBudget;
        }

        void markOverBudget() {
            overBudget = true;
        }

        int maxQueriesPerRequest() {
            return maxQueriesPerRequest;
        }
    }
}
