package com.eldanix.model;

/**
 * Defines how a user can unlock or open protected content on a layer.
 */
public enum AccessMethod {
    /**
     * Jackson writes these constants by name in AccessMethodListConverter columns, so renaming one
     * breaks stored rows.
     */
    NONE,
    PIN,
    BIOMETRY,
    TOKEN,
    OTP
}
