package com.eldanix.audit;

public enum AuditMode {
    /** Disable audit logging entirely. */
    NONE,
    /**
     * Under AGGREGATE, mutation events are skipped unless mutationsAlwaysFull is set.
     */
    AGGREGATE,
    FULL
}
