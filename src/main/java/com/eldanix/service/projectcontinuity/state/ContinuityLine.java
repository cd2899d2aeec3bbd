/*
 * Immutable value for one continuity line of a project: an ordered list of steps, each a
 * transition between two state items with their texts, grounding and review status.
 */
package com.eldanix.service.projectcontinuity.state;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Линия продолжения: упорядоченные шаги-переходы между позициями состояния.
 */
public record ContinuityLine(
        UUID projectId,
        UUID activityThreadId,
        List<ContinuityLine.Step> steps
) {

    /** Один шаг линии. */
    public record Step(
            UUID transitionId,
            UUID predecessorItemId,
            String predecessorText,
            String relation,
            UUID successorItemId,
            String successorText,
            String ground,
            String groundingText,
            String sharedObject,
            String sharedPurpose,
            UUID videoId,
            Date occurredAt,
            String reviewStatus
    ) {}

    /**
     * A null step list counts as length zero instead of throwing.
     */
    public int length() {
        return steps == null ? 0 : steps.size();
    }
}
