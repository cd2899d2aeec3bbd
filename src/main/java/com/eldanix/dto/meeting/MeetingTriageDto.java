package com.eldanix.dto.meeting;

/**
 * Triage view model of a meeting: its status, score and whether it is worth a deep analysis.
 */
public record MeetingTriageDto(
        String status,
        Boolean worthDeepAnalysis,
        Integer score,
        String summary,
        String reasons,
        String unavailableReason
) {
    /** unavailableReason value. */
    public static final String REASON_NOT_ANALYSED = "NOT_ANALYSED";
}
