/*
 * One tone span: a tone label with a strength, millisecond range, summary, speaker and its
 * evidence quotes.
 */
package com.eldanix.dto.meeting;

import java.util.List;
import java.util.UUID;

public record MeetingToneSpanDto(
        UUID id,
        String tone,
        double strength,
        long startMs,
        long endMs,
        String summary,
        String speakerKey,
        String speakerName,
        List<MeetingToneEvidenceDto> evidence
) {}
