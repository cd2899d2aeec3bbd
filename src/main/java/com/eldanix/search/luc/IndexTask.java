/*
 * One queued index or removal request for an item, with retry state; it starts due at once, and
 * each failure doubles the wait up to a cap.
 */
package com.eldanix.search.luc;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class IndexTask {
    public enum Action { INDEX, REMOVE }

    private final UUID itemId;
    private final Action action;
    private volatile int attempts = 0;
    private volatile long nextAtEpochMs = 0;

    public void backoff() {
        attempts++;
        // Attempts 1, 2, 3 and 4 give 2 s, 4 s, 8 s and 16 s, the last capped to 15 s; the shift
        // stops at 5, so later attempts stay at 15 s.
        long delayMs = Math.min(1000L * (1L << Math.min(attempts, 5)), 15000);
        nextAtEpochMs = Instant.now().toEpochMilli() + delayMs;
    }

    public boolean isDue() {
        return Instant.now().toEpochMilli() >= nextAtEpochMs;
    }
}
