package com.eldanix.service;

/** Email is the account identifier, so it cannot be changed through the profile. */
public class EmailImmutableException extends RuntimeException {
    /**
     * Fixed message, with no cause and no offending value.
     */
    public EmailImmutableException() { super("Email is the account identifier and cannot be changed through the profile"); }
}
