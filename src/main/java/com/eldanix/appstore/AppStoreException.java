package com.eldanix.appstore;

/**
 * Thrown by {@link AppStoreService} and friends. Maps to RFC 9457 ProblemDetail via
 * {@link AppStoreExceptionHandler}.
 */
public final class AppStoreException extends RuntimeException {

    /**
     * Each kind needs an entry in both switch expressions in AppStoreExceptionHandler; they have
     * no default, so a new kind does not compile until both are updated.
     */
    public enum Kind {
        UNAUTHORIZED,
        NOT_FOUND,
        DOCKER_UNAVAILABLE,
        EXTERNALLY_MANAGED,
        PORT_IN_USE,
        CONFLICT,
        BAD_REQUEST,
    }

    private final Kind kind;
    private final String internalDetail;

    public AppStoreException(Kind kind, String message) {
        // The String cast selects the internal-detail constructor; a bare null would be ambiguous
        // with the Throwable overload.
        this(kind, message, (String) null);
    }

    public AppStoreException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        // The cause constructor never carries an internal detail.
        this.internalDetail = null;
    }

    public AppStoreException(Kind kind, String publicMessage, String internalDetail) {
        // publicMessage becomes the ProblemDetail detail returned to the caller.
        super(publicMessage);
        this.kind = kind;
        this.internalDetail = internalDetail;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Free-form internal note that should land in the server log but NOT in
     * the public ProblemDetail response. Use when you have specifics that aid
     * operator debugging (e.g. "image not found: layers/foo:1.0") but you don't
     * want callers to learn what's on the box.
     */
    public String getInternalDetail() {
        return internalDetail;
    }
}
