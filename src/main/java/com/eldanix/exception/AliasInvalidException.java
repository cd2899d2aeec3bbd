package com.eldanix.exception;

/**
 * Thrown when the requested custom document alias fails validation.
 */
public class AliasInvalidException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so handlers catching that parent also catch this.
     */
    public AliasInvalidException(String message) {
        super(message);
    }
}
