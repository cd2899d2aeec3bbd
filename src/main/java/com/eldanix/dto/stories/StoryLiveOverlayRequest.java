package com.eldanix.dto.stories;

import java.util.Map;
import java.util.UUID;

import lombok.Data;

/**
 * Inbound overlay envelope from a publisher.
 */
@Data
public class StoryLiveOverlayRequest {
    /** Client-assigned overlay id. */
    private String clientOverlayId;
    private String kind;
    /** Opaque JSON payload. */
    private Map<String, Object> payload;
    /**
     * Boxed types, so a field the publisher leaves out stays null instead of defaulting to zero.
     */
    private Double x;
    private Double y;
    private Double scale;
    private Double rotation;
    private Integer zIndex;
    private Integer durationMs;
    /** Delivery target; see {@link #targetUserId}. */
    private String target;
    private java.util.UUID targetUserId;
}
