package com.eldanix.network.compute;

/** A neighbour's request for compute refused; {@code code} is the guard's reason (e.g. REVOKED). */
public class ComputeAccessDeniedException extends RuntimeException {

    private final String code;

    public ComputeAccessDeniedException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
