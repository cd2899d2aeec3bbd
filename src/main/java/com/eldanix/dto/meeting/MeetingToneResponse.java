/*
 * Tone analysis result for a meeting: state and mood strings, aggregate scores as doubles, a count
 * of refused spans, the individual tone spans and a bucketed timeline.
 */
package com.eldanix.dto.meeting;

import java.util.List;
import java.util.UUID;

public record MeetingToneResponse(
        UUID videoId,
        UUID recordingId,
        UUID pageId,
        String state,
        String mood,
        long durationMs,
        UUID transcriptRevisionId,
        double emotionality,
        double netTone,
        double coloredShare,
        double positiveShare,
        double negativeShare,
        int refusedSpans,
        List<MeetingToneSpanDto> spans,
        MeetingToneTimelineDto timeline
) {
    /**
     * State and Mood hold plain String constants, while the record stores state and mood as free
     * strings. Nothing in the record limits those fields to these values.
     */
    public static final class State {
        public static final String NOT_ANALYZED = "NOT_ANALYZED";
        public static final String NEUTRAL = "NEUTRAL";
        public static final String READY = "READY";
        private State() {}
    }

    public static final class Mood {
        public static final String CALM = "CALM";
        public static final String POSITIVE = "POSITIVE";
        public static final String NEGATIVE = "NEGATIVE";
        public static final String MIXED = "MIXED";
        private Mood() {}
    }
}
