/*
 * Immutable, builder-built view of one story bundle, which Jackson serializes without any null
 * fields.
 */
package com.eldanix.dto.stories;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoryBundleResponse {
    UUID id;
    String clientStoryId;
    StoryAuthorResponse author;
    String privacy;
    String screenshotPolicy;
    List<StoryItemResponse> items;
    /**
     * Primitive counts are always written, and default to 0 when the builder leaves them unset.
     */
    long viewCount;
    long reactionCount;
    /**
     * Boxed, so leaving it unset drops it from the JSON.
     */
    Boolean muted;
}
