package com.eldanix.exception;

/**
 * Thrown when the bytes behind an external payload handle cannot be loaded.
 */
public class ExternalPayloadLoadException extends RuntimeException {

    public ExternalPayloadLoadException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public ExternalPayloadLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
