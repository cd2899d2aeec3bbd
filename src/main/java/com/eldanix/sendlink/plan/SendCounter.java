package com.eldanix.sendlink.plan;

import java.time.Instant;

/**
 * Counts sends within a time window.
 */
@FunctionalInterface
public interface SendCounter {

    /** The number of sends of {@code owner} in {@code instrument} between {@code from} and {@code to}. */
    int sendsBetween(String instrument, String owner, Instant from, Instant to);
}
