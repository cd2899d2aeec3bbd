/*
 * Immutable view of one viewer's visit to a story, created through the generated builder, with
 * view time, item ids and reaction details.
 */
package com.eldanix.dto.stories;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StoryViewerResponse {
    UUID viewerId;
    StoryViewerUserResponse viewer;
    Instant viewedAt;
    List<UUID> itemIds;
    UUID itemId;
    String reaction;
    Instant reactedAt;
}
