/*
 * Unchecked exception that carries only a message for denied access.
 */
package com.eldanix.exception;

public class NoAccessException extends RuntimeException{

    public NoAccessException(String message) {
        super(message);
    }
}
