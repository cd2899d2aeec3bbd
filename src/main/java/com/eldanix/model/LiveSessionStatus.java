package com.eldanix.model;

/**
 * Lifecycle of a live session: created, starting, on air, ended.
 */
public enum LiveSessionStatus {
    CREATED,
    STARTING,
    LIVE,
    ENDED;

    /** Only an ended session is final. */
    public boolean isTerminal() {
        return this == ENDED;
    }
}
