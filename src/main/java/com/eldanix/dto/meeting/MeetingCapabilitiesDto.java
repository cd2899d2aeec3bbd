package com.eldanix.dto.meeting;

/**
 * Tells which parts of a meeting's model are present. Only hasVideoTrack may be null.
 */
public record MeetingCapabilitiesDto(
        boolean hasTranscript,
        boolean hasSpeakerMapping,
        boolean hasStructuredFindings,
        boolean hasScreenShareIntervals,
        boolean hasParticipantVideo,
        boolean hasPortraits,
        boolean hasRoomRoster,
        boolean hasSummary,
        // Boxed so that an unknown value can be reported as null rather than false.
        Boolean hasVideoTrack,
        boolean hasTriage
) {}
