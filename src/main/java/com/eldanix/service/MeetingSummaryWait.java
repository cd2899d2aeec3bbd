/*
 * Turns a recording's stored summary fields into the status shown while a user waits for a meeting
 * summary. Finished states map straight to a reason code. Otherwise the user is told to keep
 * waiting until a deadline, and told the wait has expired once that deadline has passed.
 */
package com.eldanix.service;

import com.eldanix.dto.meeting.MeetingSummaryStatusDto;
import com.eldanix.model.LiveKitRecording;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

/**
 * Derives the user-facing wait state from persisted summary data; the wait end is computed from
 * the recording's end (or creation) time, its duration and a grace period.
 */
public final class MeetingSummaryWait {
    /**
     * Package-visible, as is the three-argument overload, so a different grace period can be
     * passed in.
     */
    static final Duration GRACE = Duration.ofMinutes(30);

    private MeetingSummaryWait() {}

    public static MeetingSummaryStatusDto of(LiveKitRecording recording, Instant now) {
        return of(recording, now, GRACE);
    }

    static MeetingSummaryStatusDto of(LiveKitRecording recording, Instant now, Duration grace) {
        if (recording == null) {
            return null;
        }
        String state = recording.getSummaryPageState();
        boolean exists = recording.getSummaryPageId() != null;
        // Finished states are checked before the deadline, so a summary that completes late is
        // still reported as finished rather than expired.
        if ("READY_REJECTED".equals(state)) {
            return new MeetingSummaryStatusDto(state, false, null, "TRANSCRIPT_REJECTED");
        }
        if ("READY_EMPTY".equals(state)) {
            return new MeetingSummaryStatusDto(state, false, null, "NO_SPEECH");
        }
        if ("READY".equals(state)) {
            return new MeetingSummaryStatusDto(state, false, null, null);
        }
        // A page that exists but has no state is reported as not waiting and carries no reason.
        if (state == null && exists) {
            return new MeetingSummaryStatusDto(null, false, null, null);
        }

        Instant deadline = deadline(recording, grace);
        // The comparison is inclusive: a deadline of 10:40 has expired at exactly 10:40. A null
        // deadline never expires, so the second flag stays true with no end time.
        if (deadline != null && !now.isBefore(deadline)) {
            return new MeetingSummaryStatusDto(state, false, deadline, "WAIT_EXPIRED");
        }
        return new MeetingSummaryStatusDto(state, true, deadline, null);
    }

    private static Instant deadline(LiveKitRecording recording, Duration grace) {
        Date from = recording.getEndedAt() != null ? recording.getEndedAt() : recording.getCreatedAt();
        if (from == null) {
            return null;
        }
        // A missing duration counts as 0 and a negative one is clamped to 0. For example, an end
        // at 10:00 with 600 s and a 30-minute grace gives a deadline of 10:40.
        long duration = recording.getDurationSec() == null ? 0 : Math.max(0, recording.getDurationSec());
        return from.toInstant().plus(grace).plusSeconds(duration);
    }
}
