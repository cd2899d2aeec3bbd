/*
 * Per-speaker statistics: speaking time, segment and turn counts, and first and last appearance in
 * milliseconds. Each entry can also carry optional person, portrait and linked user data.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record MeetingParticipantDto(
        UUID participantId,
        String speakerKey,
        String displayName,
        long spokenMs,
        int segmentCount,
        int turnCount,
        long firstAppearanceMs,
        long lastAppearanceMs,
        UUID personId,
        String personName,
        String personOrigin,
        String portraitUrl,
        String portraitSource,
        UUID linkedUserId
) {}
