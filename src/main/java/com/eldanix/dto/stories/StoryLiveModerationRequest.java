package com.eldanix.dto.stories;

import lombok.Data;

/**
 * Body of the live moderation calls (chat/reactions toggle, mute, ban, kick). Every field may be
 * null: enabled then counts as true and durationSeconds takes the server default.
 */
@Data
public class StoryLiveModerationRequest {
    private Boolean enabled;
    private Integer durationSeconds;
    private String reason;
}
