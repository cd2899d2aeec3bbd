package com.eldanix.dto.meeting;

import java.util.UUID;

/**
 * One node of a Decision Chain.
 */
public record MeetingDecisionChainNodeDto(
        String id,
        String nodeType,
        UUID entityId,
        String role,
        String kind,
        String text,
        String speakerKey,
        String speakerName,
        String assigneeKey,
        Long startMs,
        Long endMs
) {}
