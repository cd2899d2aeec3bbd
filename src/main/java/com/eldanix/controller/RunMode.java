package com.eldanix.controller;

/**
 * Runtime shape of this install.
 */
public enum RunMode {
    /**
     * UNKNOWN is a value of its own, so code that switches on RunMode needs a branch for it.
     */
    DESKTOP, SERVER, SAAS, UNKNOWN
}
