package com.eldanix.dto.stories;

import lombok.Builder;
import lombok.Value;

/**
 * One live story in a live-now listing.
 */
@Value
@Builder
public class StoryLiveNowEntryResponse {
    /**
     * Fields are final with no setters, so instances are only built through the builder.
     */
    private String storyId;
    private String storyItemId;
    private StoryAuthorResponse author;
    private String title;
    private String privacy;
    private String status;
    /**
     * Kept as a string, so this class does no date parsing or ordering.
     */
    private String startedAt;
    private String livekitRoomName;
    private String channelId;
    private String publicLink;
    /** Number of viewers; may be null when unknown. */
    private Integer viewerCount;
    /** True when this entry is hosted by the caller. */
    private boolean mine;
}
