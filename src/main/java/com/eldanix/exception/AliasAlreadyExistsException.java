package com.eldanix.exception;

/**
 * Thrown when the requested custom document alias is already taken.
 */
public class AliasAlreadyExistsException extends IllegalStateException {
    /**
     * Extends IllegalStateException, so handlers catching that parent also catch this.
     */
    public AliasAlreadyExistsException(String message) {
        super(message);
    }
}
