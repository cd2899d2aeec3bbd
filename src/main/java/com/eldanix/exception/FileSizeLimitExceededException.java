/*
 * Subtype of StorageLimitExceededException, so handlers catching the parent also catch this.
 */
package com.eldanix.exception;

public class FileSizeLimitExceededException extends StorageLimitExceededException {
    public FileSizeLimitExceededException(String message) {
        super(message);
    }
}
