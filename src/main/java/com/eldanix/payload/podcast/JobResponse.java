/*
 * Status snapshot of a job, serialized by Jackson with snake_case names such as job_id and
 * audio_url; Lombok generates accessors.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JobResponse {
    private UUID jobId;
    private JobStatus status;
    private int progress;
    private String message;
    private String audioUrl;
    /**
     * Boxed, so it can be null, unlike progress, which defaults to 0.
     */
    private Double durationSeconds;
    private Instant createdAt;
    private Instant updatedAt;
}
