package com.eldanix.dto.meeting;

import java.util.UUID;

/**
 * Directed relation between Decision Chain nodes.
 */
public record MeetingDecisionChainEdgeDto(
        UUID id,
        String sourceId,
        String targetId,
        String relation,
        String quote,
        Long startMs,
        Long endMs
) {}
