/*
 * A quote backing a tone span, with its millisecond range and segment id.
 */
package com.eldanix.dto.meeting;

import java.util.UUID;

public record MeetingToneEvidenceDto(String quote, long startMs, long endMs, UUID segmentId) {}
