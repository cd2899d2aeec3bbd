package com.eldanix.consent;

/**
 * The consent wire value names no known consent type.
 */
public class ConsentInvalidException extends RuntimeException {

    private final String value;

    /**
     * The value is null when ConsentType.parse was given null.
     */
    public ConsentInvalidException(String value) {
        super("Unknown consent value: " + value);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
