package com.eldanix.minutes;

/**
 * A minutes request refused before any work: carries the HTTP status and the
 * stable error code the controller answers with.
 */
public class MinutesRefusal extends RuntimeException {

    private final int status;
    private final String code;

    public MinutesRefusal(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int status() {
        return status;
    }

    public String code() {
        return code;
    }
}
