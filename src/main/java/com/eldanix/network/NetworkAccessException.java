package com.eldanix.network;

/**
 * Failure of a compute-access operation (see {@link ComputeAccessService}); the kind tells a
 * handler which status to answer with.
 */
public class NetworkAccessException extends RuntimeException {

    public enum Kind { INVALID, NOT_FOUND, ALREADY_DECIDED }

    private final Kind kind;

    public NetworkAccessException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() { return kind; }
}
