/*
 * Describes a generated podcast episode, with its voice settings attached, as snake_case JSON; for
 * example, durationSeconds is written as duration_seconds.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PodcastResponse {
    private UUID    pageId;
    private String  audioUrl;
    private double  durationSeconds;
    private VoiceConfig voiceConfig;
    private Instant createdAt;
}
