/*
 * Unchecked error the statement inspector throws when a request's query count reaches its blocking
 * threshold.
 */
package com.eldanix.metrics.db;

public class DbQueryBudgetExceededException extends RuntimeException {
    public DbQueryBudgetExceededException(String message) {
        super(message);
    }
}
