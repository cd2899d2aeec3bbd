package com.eldanix.service.meetinganalysis.input;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Everything the extraction needs to read about one recording: the active transcript revision flattened into an ordered
 * segment list plus the speaker labels.
 *
 * <p>{@link #inputHash()} fingerprints the revision and the ordered segment text handed to the model.</p>
 */
public record MeetingAnalysisInput(
        UUID videoId,
        UUID recordingId,
        UUID sourceAttachmentId,
        UUID transcriptRevisionId,
        String language,
        long durationMs,
        List<MeetingAnalysisParticipant> participants,
        List<MeetingAnalysisSegment> segments,
        String inputHash) {

    /** Maps segment ordinals onto segment ids; on duplicate ordinals the first segment wins. */
    public Map<Integer, UUID> segmentIdsByOrdinal() {
        // Duplicate ordinals are resolved by the merge function here; without it, toMap would
        // throw IllegalStateException on the second occurrence.
        return segments.stream().collect(Collectors.toMap(
                MeetingAnalysisSegment::ordinal, MeetingAnalysisSegment::segmentId,
                (first, second) -> first));
    }

    /**
     * A null segment list counts as empty, the same way segmentCount reports zero for it.
     */
    public boolean isEmpty() {
        return segments == null || segments.isEmpty();
    }

    public int segmentCount() {
        return segments == null ? 0 : segments.size();
    }
}
