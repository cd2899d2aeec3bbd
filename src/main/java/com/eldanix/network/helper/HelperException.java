/*
 * Carries a domain failure from the helper services together with a Kind that tells the controller
 * which HTTP status to return. The static factories build an exception for each kind from a
 * message, and the controller's handler maps the kind to a status.
 */
package com.eldanix.network.helper;

/**
 * Ошибка доменного уровня помощников. Несёт тип, чтобы контроллер отдал
 * подходящий HTTP-статус.
 */
public class HelperException extends RuntimeException {

    /**
     * Each constant needs a matching case in the controller's status switch.
     */
    public enum Kind { INVALID, NOT_FOUND, CONFLICT, RATE_LIMITED, FORBIDDEN }

    /**
     * Stays fixed after construction, so the handler always sees the kind the exception was
     * created with.
     */
    private final Kind kind;

    public HelperException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() { return kind; }

    public static HelperException invalid(String message) {
        return new HelperException(Kind.INVALID, message);
    }

    public static HelperException notFound(String message) {
        return new HelperException(Kind.NOT_FOUND, message);
    }

    public static HelperException conflict(String message) {
        return new HelperException(Kind.CONFLICT, message);
    }

    public static HelperException rateLimited(String message) {
        return new HelperException(Kind.RATE_LIMITED, message);
    }

    public static HelperException forbidden(String message) {
        return new HelperException(Kind.FORBIDDEN, message);
    }
}
