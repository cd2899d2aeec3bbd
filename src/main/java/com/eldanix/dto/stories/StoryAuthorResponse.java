package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

/**
 * Author of a story as shown in feeds and live-now listings.
 */
@Value
@Builder
public class StoryAuthorResponse {
    UUID id;
    String name;
    String avatarUrl;
}
