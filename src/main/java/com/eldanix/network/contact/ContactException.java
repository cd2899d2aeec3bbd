/*
 * Unchecked exception that carries a Kind category alongside its message, so callers can branch on
 * the kind of failure rather than parse text. Each static factory builds the exception for one
 * Kind.
 */
package com.eldanix.network.contact;

public class ContactException extends RuntimeException {

    public enum Kind {
        INVALID,
        NOT_FOUND,
        CONFLICT,
        RATE_LIMITED,
        FORBIDDEN
    }

    private final Kind kind;

    /**
     * Kind is not checked, so passing null makes getKind return null.
     */
    public ContactException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public static ContactException invalid(String message) {
        return new ContactException(Kind.INVALID, message);
    }

    public static ContactException notFound(String message) {
        return new ContactException(Kind.NOT_FOUND, message);
    }

    public static ContactException conflict(String message) {
        return new ContactException(Kind.CONFLICT, message);
    }

    public static ContactException rateLimited(String message) {
        return new ContactException(Kind.RATE_LIMITED, message);
    }

    public static ContactException forbidden(String message) {
        return new ContactException(Kind.FORBIDDEN, message);
    }
}
