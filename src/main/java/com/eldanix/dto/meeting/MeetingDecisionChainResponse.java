package com.eldanix.dto.meeting;

import java.util.List;
import java.util.UUID;

/**
 * Decision Chain read model. {@code state} tells a meeting with no saved links apart from one
 * that was never analyzed.
 */
public record MeetingDecisionChainResponse(
        UUID videoId,
        UUID recordingId,
        UUID pageId,
        String state,
        List<MeetingDecisionChainNodeDto> nodes,
        List<MeetingDecisionChainEdgeDto> edges,
        int unsupportedEdgeCount
) {
    /**
     * Allowed values of state. NO_LINKS means analyzed with no saved links, and NOT_ANALYZED means
     * never analyzed.
     */
    public static final class State {
        public static final String READY = "READY";
        public static final String NO_LINKS = "NO_LINKS";
        public static final String NOT_ANALYZED = "NOT_ANALYZED";

        private State() {}
    }
}
