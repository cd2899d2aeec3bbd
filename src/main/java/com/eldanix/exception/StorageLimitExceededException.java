/*
 * Unchecked base exception for storage limits; FileSizeLimitExceededException extends it.
 */
package com.eldanix.exception;

public class StorageLimitExceededException extends RuntimeException {
    public StorageLimitExceededException(String message) {
        super(message);
    }
}
