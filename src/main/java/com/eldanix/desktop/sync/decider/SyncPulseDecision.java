/*
 * Immutable result of SyncPulseDecider.decide. It holds whether to sync now, the wait before the
 * next pulse, and whether pending work was seen; of is a static shorthand for the constructor.
 */
package com.eldanix.desktop.sync.decider;

import java.time.Duration;

public class SyncPulseDecision {
    private final boolean shouldTriggerSync;
    /**
     * No null check here; when built by SyncPulseDecider it is always a positive duration.
     */
    private final Duration nextDelay;
    private final boolean activityDetected;

    public SyncPulseDecision(boolean shouldTriggerSync, Duration nextDelay, boolean activityDetected) {
        this.shouldTriggerSync = shouldTriggerSync;
        this.nextDelay = nextDelay;
        this.activityDetected = activityDetected;
    }

    public boolean isShouldTriggerSync() {
        return shouldTriggerSync;
    }

    public Duration getNextDelay() {
        return nextDelay;
    }

    public boolean isActivityDetected() {
        return activityDetected;
    }

    public static SyncPulseDecision of(boolean shouldTriggerSync, Duration nextDelay, boolean activityDetected) {
        return new SyncPulseDecision(shouldTriggerSync, nextDelay, activityDetected);
    }
}
