/*
 * Registers two counters for workspace item renames, one for attempts and one for errors, once
 * when Spring builds the component; callers increment them directly.
 */
package com.eldanix.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

@Component
public class WorkspaceItemMetrics {

    public final Counter renameAttemptCounter;
    public final Counter renameErrorCounter;

    public WorkspaceItemMetrics(MeterRegistry registry) {
        this.renameAttemptCounter = registry.counter("workspace.rename.attempt.count");
        this.renameErrorCounter = registry.counter("workspace.rename.error.count");
    }
}
