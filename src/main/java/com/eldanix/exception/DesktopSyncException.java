/*
 * Checked exception for desktop sync failures, with an optional underlying cause.
 */
package com.eldanix.exception;

public class DesktopSyncException extends Exception {
    public DesktopSyncException(String message) {
        super(message);
    }

    public DesktopSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
