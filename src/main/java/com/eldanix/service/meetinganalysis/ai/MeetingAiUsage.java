package com.eldanix.service.meetinganalysis.ai;

/**
 * Token accounting, left empty when it was not reported.
 *
 * <p>It is left <em>null</em> rather than zero when a dialect did not report it:
 * a missing figure and a figure that says "this call was free" must not be
 * stored as the same value.
 */
public record MeetingAiUsage(
        Long inputTokens,
        Long outputTokens,
        Long reasoningTokens,
        Long totalTokens) {

    public static MeetingAiUsage empty() {
        return new MeetingAiUsage(null, null, null, null);
    }
}
