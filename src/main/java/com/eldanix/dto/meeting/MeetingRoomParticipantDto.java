/*
 * Room roster entry with join and leave times as Date, optionally linked to a person and a
 * portrait.
 */
package com.eldanix.dto.meeting;

import java.util.Date;
import java.util.UUID;

public record MeetingRoomParticipantDto(
        UUID userId,
        String displayName,
        String identity,
        Date joinedAt,
        Date leftAt,
        UUID personId,
        String portraitUrl,
        String portraitSource
) {
    /** Constructor for rows without a linked person or portrait. */
    public MeetingRoomParticipantDto(
            UUID userId,
            String displayName,
            String identity,
            Date joinedAt,
            Date leftAt
    ) {
        // A record's non-canonical constructor must begin by calling this(...). The five given
        // values pass through, and personId, portraitUrl and portraitSource are set to null.
        this(userId, displayName, identity, joinedAt, leftAt, null, null, null);
    }
}
