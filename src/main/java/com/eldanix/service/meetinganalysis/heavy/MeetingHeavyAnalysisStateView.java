package com.eldanix.service.meetinganalysis.heavy;

/**
 * Что показать экрану до, во время и после дорогого разбора встречи.
 *
 * @param failureReason код причины сбоя — {@link
 *                      MeetingHeavyAnalysisService#FAILURE_NO_TRANSCRIPT} или {@link
 *                      MeetingHeavyAnalysisService#FAILURE_INTERNAL_ERROR},
 *                      либо {@code null}, если сбоя не было.
 */
public record MeetingHeavyAnalysisStateView(
        String mode,
        String status,
        boolean canStart,
        String startedAt,
        String finishedAt,
        boolean startedByMe,
        String failureReason
) {
}
