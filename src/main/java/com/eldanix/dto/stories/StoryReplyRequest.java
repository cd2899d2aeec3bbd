package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Data;

/**
 * Mutable Lombok bean whose fields, including clientReplyId, stay null until set.
 */
@Data
public class StoryReplyRequest {
    /** The item the viewer is replying to. */
    private UUID itemId;
    /** Reply text. */
    private String message;
    /** Client-supplied id for this reply. */
    private String clientReplyId;
}
