/*
 * Unchecked exception that wraps an underlying cause with a message.
 */
package com.eldanix.search.impl;

public class LuceneOperationException extends RuntimeException {
    public LuceneOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
