/*
 * Unchecked exception tagged with a Kind, so one exception type can say which of three failures
 * occurred; the static factories fix the kind and pass the message through.
 */
package com.eldanix.network.share;

/**
 * Domain exception for share/network operations.
 */
public class ShareException extends RuntimeException {

    public enum Kind { INVALID, NOT_FOUND, FORBIDDEN }

    /**
     * Set once in the constructor and never checked, so it is null if a caller passes null.
     */
    private final Kind kind;

    public ShareException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() { return kind; }

    public static ShareException invalid(String message) {
        return new ShareException(Kind.INVALID, message);
    }

    public static ShareException notFound(String message) {
        return new ShareException(Kind.NOT_FOUND, message);
    }

    public static ShareException forbidden(String message) {
        return new ShareException(Kind.FORBIDDEN, message);
    }
}
