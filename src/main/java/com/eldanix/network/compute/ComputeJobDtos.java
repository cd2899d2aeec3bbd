package com.eldanix.network.compute;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.UUID;

/** Bodies of the borrowed-compute endpoints ({@code /v1/network/compute/jobs}). */
public final class ComputeJobDtos {

    private ComputeJobDtos() {
    }

    /** Answer to a submission: the job and its state. */
    public record Accepted(UUID jobId, String state) {
    }

    /** Why a job or a request did not go through; {@code retryable} when asking again may help. */
    public record Failure(String code, String message, boolean retryable) {
    }

    /** A job as its borrower sees it; {@code result} is the meeting model once SUCCEEDED. */
    public record Status(UUID jobId, String kind, String state, int attempts, Instant createdAt,
                         Instant completedAt, Long audioSeconds, JsonNode result, Failure error) {
    }
}
