package com.eldanix.service.meetinganalysis.ai;

import java.util.Locale;

/**
 * The text-analysis stages of a meeting.
 */
public enum MeetingAnalysisStage {
    CHAPTERS,
    EXTRACTION,
    EVIDENCE,
    CONSOLIDATION,
    RELATIONS,
    BRIEF,
    COMMUNICATION_FRAME,
    ACTIVITY_STRUCTURE,
    PROJECT_MATCHING,
    PROJECT_DELTA,
    STATE_PREDECESSOR,
    PORTFOLIO_INTENT,
    PORTFOLIO_BRIEF,
    VALUE_OBSERVATION,
    CHAT;

    /** A stable key for configuration properties. */
    public String propertyKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
