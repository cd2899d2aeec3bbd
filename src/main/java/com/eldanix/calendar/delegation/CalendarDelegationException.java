package com.eldanix.calendar.delegation;

/**
 * A delegation request that cannot be honoured, carrying a machine-readable
 * reason ({@code DELEGATE_NOT_FOUND}, {@code DELEGATE_IS_OWNER},
 * {@code DELEGATION_NOT_FOUND}, {@code DELEGATION_FORBIDDEN},
 * {@code DELEGATION_FIELD_INVALID}) that the REST controller maps to an HTTP
 * status.
 */
public class CalendarDelegationException extends RuntimeException {
    /**
     * The code is the whole message, and the controller switches on that exact string.
     */
    public CalendarDelegationException(String code) {
        super(code);
    }
}
