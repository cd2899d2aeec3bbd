/*
 * Immutable response value built through Lombok's generated builder; @Data supplies getters,
 * equals, hashCode and toString, and because every field is final it generates no setters.
 */
package com.eldanix.dto.stories;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@lombok.Data
@lombok.Builder
public final class StoryItemResponse {
    /**
     * Any reference field left unset on the builder stays null.
     */
    private final UUID id;
    private final UUID storyId;
    private final String clientStoryId;
    private final String kind;
    private final StoryMediaResponse media;
    private final UUID attachmentId;
    private final String mediaUrl;
    private final String thumbnailUrl;
    private final String previewUrl;
    private final String posterUrl;
    private final String contentType;
    private final String previewStatus;
    private final String contentState;
    private final String downloadPolicy;
    private final String caption;
    /**
     * Primitive, so an unset builder value becomes 0 rather than null; viewed defaults to false
     * and both counts to 0 the same way.
     */
    private final int durationMs;
    private final String layout;
    /**
     * Entries are untyped maps, so their keys and value types are not checked by this class.
     */
    private final List<Map<String, Object>> mediaAreas;
    private final List<Map<String, Object>> stickers;
    private final Map<String, Object> drawing;
    private final Map<String, Object> adjustments;
    private final Map<String, Object> trim;
    private final Map<String, Object> live;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final boolean viewed;
    private final long viewCount;
    private final long reactionCount;
}
