package com.eldanix.desktop.sync;

/**
 * Direction of a sync run.
 */
public enum SyncMode {
    /** Pull changes from server. */
    PULL_ONLY,
    /** Push local changes to server. */
    PUSH_ONLY,
    /** Push local changes, then pull. */
    PUSH_THEN_PULL
}
