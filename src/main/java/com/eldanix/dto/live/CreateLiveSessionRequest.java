package com.eldanix.dto.live;

/**
 * Request body for starting a Live session. The {@code contextType}/{@code contextId}/
 * {@code workspaceId} fields bind the session to the context it was opened from.
 */
public record CreateLiveSessionRequest(
        String contextType,
        String contextId,
        String workspaceId,
        String title,
        String visibility,
        Boolean recordingEnabled
) {}
