package com.eldanix.network.compute;

/** Where a job borrowed by a neighbouring node stands. Stored by name. */
public enum NetworkComputeJobState {
    QUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED;

    /** SUCCEEDED, FAILED and CANCELLED are final. */
    public boolean isTerminal() {
        return this == SUCCEEDED || this == FAILED || this == CANCELLED;
    }
}
