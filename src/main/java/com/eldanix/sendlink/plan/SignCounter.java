package com.eldanix.sendlink.plan;

import java.time.Instant;

/**
 * Counts a workspace's signs between two instants, injected as a function so
 * this module stays independent of the Sign module's repository.
 */
@FunctionalInterface
public interface SignCounter {

    /**
     * Counts for one workspace only; the bounds come straight from the caller.
     */
    int signsBetween(String workspaceId, Instant from, Instant to);
}
