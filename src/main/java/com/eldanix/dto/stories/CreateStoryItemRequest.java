package com.eldanix.dto.stories;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

/**
 * Request body for adding an uploaded attachment as a story item.
 */
@Data
public class CreateStoryItemRequest {
    private UUID attachmentId;
    private String kind;
    private String caption;
    private Integer durationMs;
    private String layout;
    /**
     * mediaAreas, stickers, drawing, adjustments and trim are untyped. This class checks none of
     * their contents.
     */
    private List<Map<String, Object>> mediaAreas;
    private List<Map<String, Object>> stickers;
    private Map<String, Object> drawing;
    private Map<String, Object> adjustments;
    private Map<String, Object> trim;
}
