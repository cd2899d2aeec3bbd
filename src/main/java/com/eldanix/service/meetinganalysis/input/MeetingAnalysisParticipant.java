package com.eldanix.service.meetinganalysis.input;

import java.util.UUID;

/**
 * A participant of the meeting: a diarisation speaker key, the display name, and the signed-in account when one exists.
 */
public record MeetingAnalysisParticipant(
        String speakerKey,
        String displayName,
        UUID userId,
        boolean signedIn) {
}
