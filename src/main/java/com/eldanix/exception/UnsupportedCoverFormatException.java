/*
 * Unchecked exception that carries only a message for unsupported cover formats.
 */
package com.eldanix.exception;

public class UnsupportedCoverFormatException extends RuntimeException {
    public UnsupportedCoverFormatException(String message) {
        super(message);
    }
}
