/*
 * Immutable, builder-built feed payload holding a separate myBundle plus a list of bundles.
 */
package com.eldanix.dto.stories;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StoryFeedResponse {
    StoryBundleResponse myBundle;
    List<StoryBundleResponse> bundles;
}
