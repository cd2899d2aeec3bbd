package com.eldanix.service.projectcontinuity.thread;

import java.util.List;
import java.util.UUID;

/**
 * What the model produced for the thread discovery step.
 */
public record ThreadDiscoveryResult(
        List<ThreadDiscoveryResult.DiscoveredThread> threads,
        List<UUID> unassignedFindingIds) {

    /**
     * One proposed line of work.
     */
    public record DiscoveredThread(
            String workingTitle,
            String problemStatement,
            String desiredChange,
            String expectedOutcome,
            String relationToMeeting,
            String matchesExistingTitle,
            String reason,
            List<UUID> supportFindingIds,
            Double confidence) {
    }
}
