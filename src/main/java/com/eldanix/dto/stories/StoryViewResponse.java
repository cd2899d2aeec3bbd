package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StoryViewResponse {
    UUID storyId;
    /** The item that was viewed. */
    UUID itemId;
    /**
     * Primitive long, so if the builder never sets it, viewCount is zero.
     */
    long viewCount;
}
