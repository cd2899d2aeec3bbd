package com.eldanix.service.meetinganalysis.input;

import java.util.List;

/** A contiguous, bounded slice of the transcript that one window pass reads. */
public record TranscriptWindow(
        int index,
        int startOrdinal,
        int endOrdinal,
        long startMs,
        long endMs,
        List<MeetingAnalysisSegment> segments,
        /** Number of leading segments that repeat the tail of the previous window. */
        int overlapSegmentCount,
        int estimatedTokens) {

    /**
     * True when the window holds no segments beyond its overlap, i.e. nothing new to read.
     */
    public boolean isOnlyOverlap() {
        // For example, 5 segments with an overlap of 5 is only overlap, while 6 segments add one
        // new segment.
        return segments.size() <= overlapSegmentCount;
    }
}
