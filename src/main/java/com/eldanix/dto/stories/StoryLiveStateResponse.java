package com.eldanix.dto.stories;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
/**
 * Aggregated live room state response for a story, including session state and overlays.
 */
public class StoryLiveStateResponse {
    UUID storyId;
    UUID itemId;
    UUID roomId;
    String livekitRoomName;
    Map<String, Object> live;
    List<StoryLiveOverlayResponse> overlays;
    Map<String, Object> moderation;
    Map<String, Object> viewer;
    /**
     * Primitive, so it is always serialized, even as zero; null fields such as overlays are left
     * out rather than sent as null.
     */
    long overlayRevision;
    Instant serverTime;
}
