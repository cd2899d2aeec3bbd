package com.eldanix.minutes;

import java.time.Instant;
import java.util.UUID;

/**
 * A row of the minutes journal: one row per start; the latest row of a video (see
 * {@link MinutesStore#latest}) is the job's current state.
 *
 * <p>{@code errorCode} is a {@code MINUTES_*} code; {@code errorMessage} is human-readable text.
 * {@code charged} marks the rows counted against the limits.
 */
public record MinutesStart(
        UUID id,
        UUID videoId,
        UUID userId,
        String lang,
        String title,
        MinutesPhase phase,
        String errorCode,
        String errorMessage,
        boolean charged,
        UUID minutesAttachmentId,
        String actionItemsJson,
        Instant createdAt,
        Instant updatedAt) {

    /** The next phase of the job — the state the poll shows. */
    MinutesStart withPhase(MinutesPhase next, Instant now) {
        return new MinutesStart(id, videoId, userId, lang, title, next, errorCode, errorMessage,
                charged, minutesAttachmentId, actionItemsJson, createdAt, now);
    }

    /**
     * Moves to {@code FAILED} with an explicit code; the message is cut to 500 characters. The row
     * stays charged only if it was charged and {@code keepCharge} is set.
     */
    MinutesStart failed(String code, String message, boolean keepCharge, Instant now) {
        // The AND means a failure can drop a charge but never add one.
        return new MinutesStart(id, videoId, userId, lang, title, MinutesPhase.FAILED, code, trim(message),
                charged && keepCharge, minutesAttachmentId, actionItemsJson, createdAt, now);
    }

    /** Sets the language of the minutes; {@code updatedAt} is kept. */
    MinutesStart withLang(String detected) {
        // updatedAt is kept; in run the next call, withPhase, sets it.
        return new MinutesStart(id, videoId, userId, detected, title, phase, errorCode, errorMessage,
                charged, minutesAttachmentId, actionItemsJson, createdAt, updatedAt);
    }

    /** The action items from the analysis, as JSON. */
    MinutesStart withActionItems(String json, Instant now) {
        return new MinutesStart(id, videoId, userId, lang, title, phase, errorCode, errorMessage,
                charged, minutesAttachmentId, json, createdAt, now);
    }

    /** Moves to {@code DONE} with the saved document, clearing any error. */
    MinutesStart done(UUID attachmentId, Instant now) {
        // The charge is kept as it was.
        return new MinutesStart(id, videoId, userId, lang, title, MinutesPhase.DONE, null, null,
                charged, attachmentId, actionItemsJson, createdAt, now);
    }

    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        // Cut to 500 characters; shorter messages are unchanged.
        return s.length() <= 500 ? s : s.substring(0, 500);
    }
}
