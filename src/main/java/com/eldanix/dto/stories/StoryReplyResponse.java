/*
 * Immutable, builder-made reply result: success flag, room and message ids, client reply id.
 */
package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StoryReplyResponse {
    boolean ok;
    UUID roomId;
    UUID messageId;
    String clientReplyId;
}
