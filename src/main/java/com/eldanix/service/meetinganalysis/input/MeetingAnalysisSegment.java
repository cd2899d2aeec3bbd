package com.eldanix.service.meetinganalysis.input;

import java.util.List;
import java.util.UUID;

/**
 * One transcript segment as the analysis pipeline sees it, identified within the transcript by its ordinal.
 */
public record MeetingAnalysisSegment(
        UUID segmentId,
        int ordinal,
        long startMs,
        long endMs,
        String speakerKey,
        String speakerName,
        String rawText,
        String normalizedText,
        Double confidence,
        List<String> qualityFlags) {

    /** Text the model reads; non-blank normalized text wins, otherwise the raw text. */
    public String analysisText() {
        // Whitespace-only normalized text also falls back to the raw text, which may itself be
        // null.
        return normalizedText != null && !normalizedText.isBlank() ? normalizedText : rawText;
    }

    public boolean hasText() {
        String text = analysisText();
        return text != null && !text.isBlank();
    }

    /** A segment carrying any quality flag counts as doubtful. */
    public boolean isDoubtful() {
        // Null flags count as none, so the segment is not doubtful.
        return qualityFlags != null && !qualityFlags.isEmpty();
    }
}
