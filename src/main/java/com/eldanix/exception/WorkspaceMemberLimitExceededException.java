/*
 * Unchecked exception that carries only a message for member-limit breaches.
 */
package com.eldanix.exception;

public class WorkspaceMemberLimitExceededException extends RuntimeException {
    public WorkspaceMemberLimitExceededException(String message) {
        super(message);
    }
}
