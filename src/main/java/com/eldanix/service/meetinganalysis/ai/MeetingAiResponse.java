package com.eldanix.service.meetinganalysis.ai;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * The normalised result of one stage call.
 *
 * <p>{@code status} says what happened; {@code parsedJson} is usable only when
 * the status is {@link #STATUS_COMPLETED}. A caller must treat anything else as
 * a failure to be recorded, never as a failure to be papered over with an
 * empty result — an empty result and a missed call are different facts.
 */
public record MeetingAiResponse(
        String provider,
        String protocol,
        String model,
        String providerRequestId,
        String providerResponseId,
        String outputText,
        JsonNode parsedJson,
        String status,
        String incompleteReason,
        String refusalReason,
        MeetingAiUsage usage,
        long latencyMs,
        String rawResponseHash,
        String errorCode,
        String errorMessage,
        Map<String, Object> diagnostics) {

    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_INCOMPLETE = "INCOMPLETE";
    public static final String STATUS_REFUSED = "REFUSED";
    public static final String STATUS_FAILED = "FAILED";

    public boolean isUsable() {
        return STATUS_COMPLETED.equals(status) && parsedJson != null;
    }

    /**
     * An incomplete response that still carries parsed JSON.
     *
     * <p>Kept apart from {@link #isUsable()} on purpose: an answer cut off
     * mid-item can look finished when it is not.
     */
    public boolean hasPartialContent() {
        return STATUS_INCOMPLETE.equals(status) && parsedJson != null;
    }
}
