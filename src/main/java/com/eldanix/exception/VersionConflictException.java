/*
 * Checked exception, so callers must catch or declare version conflicts.
 */
package com.eldanix.exception;

public class VersionConflictException extends Exception {
    public VersionConflictException(String message) {
        super(message);
    }
}
