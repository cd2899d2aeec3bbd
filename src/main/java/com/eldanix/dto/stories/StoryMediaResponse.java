package com.eldanix.dto.stories;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Lombok makes every field private and final with getters only, so instances come from the
 * builder.
 */
@Value
@Builder
public class StoryMediaResponse {
    String kind;
    /** Media URL. */
    String url;
    /** Thumbnail URL, if any. */
    String thumbnailUrl;
    String contentState;
    /** Live-stream details. */
    Map<String, Object> live;
}
