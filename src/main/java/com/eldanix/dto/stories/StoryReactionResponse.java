/*
 * Immutable, builder-made reaction result: success flag, story and item ids, reaction, count.
 */
package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StoryReactionResponse {
    boolean ok;
    UUID storyId;
    UUID itemId;
    String reaction;
    long reactionCount;
}
