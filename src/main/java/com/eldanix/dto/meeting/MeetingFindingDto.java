/*
 * Read model of one meeting finding: kind, subtype, current and original text, speaker, optional
 * time range, confidence, review status, origin and an ordered list of evidence records.
 */
package com.eldanix.dto.meeting;

import java.util.List;
import java.util.UUID;

public record MeetingFindingDto(
        UUID id,
        String kind,
        String subtype,
        String text,
        String originalText,
        String speakerKey,
        String speakerName,
        Long startMs,
        Long endMs,
        Double confidence,
        String reviewStatus,
        String origin,
        List<MeetingFindingEvidenceDto> evidence
) {}
