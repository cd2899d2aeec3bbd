package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

/**
 * The user behind a story view.
 */
@Value
@Builder
public class StoryViewerUserResponse {
    UUID id;
    String name;
    String avatarUrl;
}
