package com.eldanix.dto.live;

/**
 * Token for the session's room. {@code canPublish} tells whether the holder may publish tracks;
 * {@code session} carries the current session snapshot.
 */
public record LiveSessionTokenResponse(
        String liveId,
        String status,
        String token,
        String url,
        String roomName,
        String identity,
        boolean canPublish,
        int viewerCount,
        Long startedAt,
        LiveSessionResponse session
) {}
