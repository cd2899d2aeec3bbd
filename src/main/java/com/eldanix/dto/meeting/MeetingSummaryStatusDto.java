package com.eldanix.dto.meeting;

import java.time.Instant;

/**
 * Summary state of a meeting page: whether a summary is still pending, until when to wait,
 * and why it is unavailable.
 */
public record MeetingSummaryStatusDto(
        String pageState,
        boolean pending,
        Instant waitExpiresAt,
        String unavailableReason
) {
    /**
     * Values for unavailableReason, giving the cause when no summary is available.
     */
    public static final String REASON_NO_SPEECH = "NO_SPEECH";
    public static final String REASON_TRANSCRIPT_REJECTED = "TRANSCRIPT_REJECTED";
    public static final String REASON_WAIT_EXPIRED = "WAIT_EXPIRED";
}
