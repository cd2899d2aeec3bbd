package com.eldanix.exception;

import lombok.Getter;

/**
 * Desktop sign-in refused by policy (no server account and no licence); answered as 403 with its code.
 */
@Getter
public class DesktopAuthPolicyException extends RuntimeException {

    private final String code;

    public DesktopAuthPolicyException(String message, String code) {
        super(message);
        this.code = code;
    }
}
