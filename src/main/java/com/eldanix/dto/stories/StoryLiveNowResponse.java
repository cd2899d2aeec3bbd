package com.eldanix.dto.stories;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Live-now stories together with their total count.
 */
@Value
@Builder
public class StoryLiveNowResponse {
    private List<StoryLiveNowEntryResponse> entries;
    /**
     * Set separately from entries; nothing here ties it to entries.size().
     */
    private int total;
}
