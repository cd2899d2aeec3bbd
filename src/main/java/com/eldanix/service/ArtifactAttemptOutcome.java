/*
 * Lists the possible results of one artifact attempt, covering success, waiting, skipping and
 * several kinds of failure.
 */
package com.eldanix.service;

public enum ArtifactAttemptOutcome {
    CREATED,
    ALREADY_READY,
    READY,
    READY_WITH_WARNINGS,
    WAITING_DEPENDENCY,
    RUNNING_ELSEWHERE,
    QUEUED,
    NOT_APPLICABLE,
    RETRY_SCHEDULED,
    RETRYABLE_FAILURE,
    PERMANENT_FAILURE,
    TERMINAL_FAILURE,
    NO_AUDIO,
    NO_SPEECH,
    SKIPPED_BY_POLICY
}
