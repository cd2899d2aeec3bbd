/*
 * One transcript segment with its ordinal, millisecond range, speaker, text, optional confidence
 * and list of quality flags.
 */
package com.eldanix.dto.meeting;

import java.util.List;
import java.util.UUID;

public record MeetingTranscriptSegmentDto(
        UUID id,
        int ordinal,
        long startMs,
        long endMs,
        String speakerKey,
        String speakerName,
        String text,
        Double confidence,
        List<String> qualityFlags
) {}
