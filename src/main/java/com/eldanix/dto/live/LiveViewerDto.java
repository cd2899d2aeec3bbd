package com.eldanix.dto.live;

/**
 * A viewer of a Live session.
 */
public record LiveViewerDto(String userId, String name, String avatarUrl, Long joinedAt) {}
