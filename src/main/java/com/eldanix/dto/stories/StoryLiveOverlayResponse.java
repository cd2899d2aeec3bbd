/*
 * Immutable value object for one overlay, built through its Lombok builder and written as JSON
 * with null fields left out.
 */
package com.eldanix.dto.stories;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
/**
 * Response payload for one live story overlay.
 */
public class StoryLiveOverlayResponse {
    UUID id;
    String clientOverlayId;
    String kind;
    Map<String, Object> payload;
    /**
     * Primitive fields like these are always written, as zero when the builder leaves them unset,
     * because NON_NULL only drops nulls; boxed fields such as durationMs are dropped when null.
     */
    double x;
    double y;
    double scale;
    double rotation;
    int zIndex;
    Integer durationMs;
    String target;
    UUID targetUserId;
    Instant createdAt;
    Instant updatedAt;
    Instant expiresAt;
}
