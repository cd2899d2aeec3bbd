/*
 * Decides whether the desktop sync pulse should start a sync now, and how long to wait before the
 * next pulse, from a SyncSignals snapshot and the current clock. A running sync or an active
 * backoff returns early with no trigger. Otherwise a sync is triggered when local, remote or
 * attachment work is pending. The delay is 3 seconds with pending work and 60 seconds when idle.
 * It is 5 minutes when the last activity is more than 10 minutes old or unknown. Idle delays are
 * stretched to a larger server retry-after.
 */
package com.eldanix.desktop.sync.decider;

import java.time.Duration;
import java.time.Instant;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Desktop-only decider for the sync pulse.
 * Computed from the given signals and the current time; no I/O.
 */
@Profile("desktop")
@Service
public class SyncPulseDecider {

    // Policy constants
    private static final Duration ACTIVE_DELAY = Duration.ofSeconds(3);
    private static final Duration RUNNING_DELAY = Duration.ofSeconds(30);
    private static final Duration IDLE_DELAY = Duration.ofSeconds(60);
    private static final Duration DEEP_IDLE_DELAY = Duration.ofMinutes(5);

    public SyncPulseDecision decide(SyncSignals signals) {
        // A null snapshot counts as no activity, so it yields no trigger and, through isDeepIdle,
        // a 5 minute delay.
        boolean anyActivity = signals != null && signals.isAnyActivity();

        // Never overlap sync engine calls.
        if (signals != null && signals.isSyncRunning()) {
            return SyncPulseDecision.of(false, RUNNING_DELAY, anyActivity);
        }

        if (signals != null && signals.isSyncBackoffActive()) {
            // Backoff skips the deep-idle check and waits at least 60 seconds, or longer if the
            // server asked; for example, a retry-after of 90000 ms gives 90 seconds.
            return SyncPulseDecision.of(false, retryAwareDelay(signals, IDLE_DELAY), anyActivity);
        }

        boolean shouldTrigger = signals != null
                && (signals.hasLocalUnsynced() || signals.remoteHasNew() || signals.hasPendingAttachmentUploads());

        Duration baseDelay;
        if (anyActivity) {
            baseDelay = ACTIVE_DELAY;
        } else {
            // If no activity for a while, back off more aggressively
            baseDelay = isDeepIdle(signals) ? DEEP_IDLE_DELAY : IDLE_DELAY;
        }

        // Server retry-after only stretches idle delays; with pending work the pulse stays at 3
        // seconds whatever the server asked.
        if (!anyActivity) {
            baseDelay = retryAwareDelay(signals, baseDelay);
        }

        return SyncPulseDecision.of(shouldTrigger, baseDelay, anyActivity);
    }

    /**
     * Returns the larger of the base delay and the server retry-after; a null, zero or negative
     * retry-after leaves the base unchanged.
     */
    private Duration retryAwareDelay(SyncSignals signals, Duration baseDelay) {
        Long retryAfterMs = signals != null ? signals.getServerRetryAfterMs() : null;
        if (retryAfterMs != null && retryAfterMs > 0) {
            Duration serverDelay = Duration.ofMillis(retryAfterMs);
            return serverDelay.compareTo(baseDelay) > 0 ? serverDelay : baseDelay;
        }
        return baseDelay;
    }

    private boolean isDeepIdle(SyncSignals signals) {
        if (signals == null) return true;
        Instant last = signals.getLastActivityAt();
        if (last == null) return true;
        // Strictly greater than 10 minutes, so exactly 10 minutes is still normal idle; a future
        // timestamp gives a negative duration and is not deep idle.
        return Duration.between(last, Instant.now()).compareTo(Duration.ofMinutes(10)) > 0;
    }
}
