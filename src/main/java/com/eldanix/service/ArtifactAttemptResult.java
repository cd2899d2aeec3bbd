/*
 * Pairs an attempt outcome with a code, an optional message and an optional revision id, and
 * offers factories for common outcomes.
 */
package com.eldanix.service;

import java.util.UUID;

public record ArtifactAttemptResult(
        ArtifactAttemptOutcome outcome,
        String code,
        String message,
        UUID revisionId
) {
    /**
     * The factories set only outcome and code, plus a message for retryable failures; revisionId
     * is always null from them.
     */
    public static ArtifactAttemptResult created(String code) {
        return new ArtifactAttemptResult(ArtifactAttemptOutcome.CREATED, code, null, null);
    }

    public static ArtifactAttemptResult alreadyReady(String code) {
        return new ArtifactAttemptResult(ArtifactAttemptOutcome.ALREADY_READY, code, null, null);
    }

    public static ArtifactAttemptResult waiting(String code) {
        return new ArtifactAttemptResult(ArtifactAttemptOutcome.WAITING_DEPENDENCY, code, null, null);
    }

    public static ArtifactAttemptResult runningElsewhere(String code) {
        return new ArtifactAttemptResult(ArtifactAttemptOutcome.RUNNING_ELSEWHERE, code, null, null);
    }

    public static ArtifactAttemptResult notApplicable(String code) {
        return new ArtifactAttemptResult(ArtifactAttemptOutcome.NOT_APPLICABLE, code, null, null);
    }

    public static ArtifactAttemptResult retryableFailure(String code, String message) {
        return new ArtifactAttemptResult(ArtifactAttemptOutcome.RETRYABLE_FAILURE, code, message, null);
    }

    /**
     * Only CREATED and ALREADY_READY count as ready; READY and READY_WITH_WARNINGS return false
     * here.
     */
    public boolean isReady() {
        return outcome == ArtifactAttemptOutcome.CREATED || outcome == ArtifactAttemptOutcome.ALREADY_READY;
    }

    /**
     * Only retryable and permanent failures count against attempts; TERMINAL_FAILURE and every
     * other outcome do not.
     */
    public boolean consumesAttempt() {
        return outcome == ArtifactAttemptOutcome.RETRYABLE_FAILURE || outcome == ArtifactAttemptOutcome.PERMANENT_FAILURE;
    }
}
