/*
 * A screen share interval: start is a primitive long, while end is a boxed Long that may be null.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record MeetingScreenShareDto(
        UUID id,
        UUID participantId,
        String speakerKey,
        String participantName,
        long startMs,
        Long endMs
) {}
