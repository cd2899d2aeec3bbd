/*
 * Immutable story audience summary built via builder: viewer and reaction totals plus per-viewer
 * entries.
 */
package com.eldanix.dto.stories;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StoryViewersResponse {
    UUID storyId;
    long viewerCount;
    long reactionCount;
    List<StoryViewerResponse> viewers;
}
