/*
 * Unchecked exception that carries an error code and a retry delay in milliseconds alongside the
 * message and an optional cause.
 */
package com.eldanix.exception;

/**
 * Exception thrown for transient sync errors that should be retried
 */
public class RetryableSyncException extends RuntimeException {

    private final String code;
    /**
     * Boxed Long, so it may be null when no delay is given; callers must check for null before
     * unboxing.
     */
    private final Long retryAfterMs;

    public RetryableSyncException(String code, Long retryAfterMs, String message) {
        super(message);
        this.code = code;
        this.retryAfterMs = retryAfterMs;
    }

    public RetryableSyncException(String code, Long retryAfterMs, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.retryAfterMs = retryAfterMs;
    }

    public String getCode() {
        return code;
    }

    public Long getRetryAfterMs() {
        return retryAfterMs;
    }
}
