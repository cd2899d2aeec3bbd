/*
 * One evidence item tied to a transcript segment id, with its order, optional range and quote.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record MeetingFindingEvidenceDto(
        UUID transcriptSegmentId,
        int order,
        Long startMs,
        Long endMs,
        String quote
) {}
