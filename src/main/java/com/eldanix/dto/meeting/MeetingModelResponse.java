/*
 * Gathers a meeting's full read model into one response. It holds the transcript segments,
 * participants, room roster, chapters, findings, highlights, screen shares, action candidates,
 * summary status, triage and capability flags, plus the media URL. The state field carries one of
 * the State strings.
 */
package com.eldanix.dto.meeting;

import java.util.List;
import java.util.UUID;

public record MeetingModelResponse(
        UUID videoId,
        UUID recordingId,
        UUID workspaceId,
        UUID pageId,
        long durationMs,
        String state,
        String summary,
        UUID transcriptRevisionId,
        String modelRevision,
        List<MeetingParticipantDto> participants,
        List<MeetingRoomParticipantDto> roomParticipants,
        List<MeetingChapterDto> chapters,
        List<MeetingTranscriptSegmentDto> segments,
        List<MeetingFindingDto> findings,
        List<MeetingHighlightDto> highlightPlaylist,
        List<MeetingScreenShareDto> screenShareSegments,
        List<MeetingActionCandidateDto> actionCandidates,
        String mediaUrl,
        MeetingSummaryStatusDto summaryStatus,
        MeetingTriageDto triage,
        MeetingCapabilitiesDto capabilities
) {
    /**
     * These are plain String constants, not an enum, so the record's state field accepts any
     * string. These four values are the ones named here.
     */
    public static final class State {
        public static final String PROCESSING = "PROCESSING";
        public static final String READY = "READY";
        public static final String PARTIAL = "PARTIAL";
        public static final String FAILED = "FAILED";

        private State() {}
    }
}
