/*
 * Maps error codes from recording work to a retry verdict and a sentence for the user, and builds
 * an error body carrying both. One immutable table backs both lookups, so error, isRetryable and
 * userMessage agree for every code.
 */
package com.eldanix.service;

import com.eldanix.payload.response.ApiErrorResponse;

import java.util.Map;

/**
 * Таблица кодов ошибок работы с записью: можно ли повторить попытку и что показать пользователю.
 * Для неизвестного кода оба ответа — {@code null}.
 */
public final class RecordingUploadRetryPolicy {

    private RecordingUploadRetryPolicy() {}

    /** Решение по одному коду: можно ли повторить, и что написать пользователю. */
    private record Verdict(boolean retryable, String userMessage) {}

    /**
     * Keys are exact, case-sensitive codes; several codes may share a message, but a key must not
     * repeat, since Map.ofEntries throws on duplicate keys when the class loads. Permission,
     * missing-resource, size and storage errors are not retryable; transient failures and ERR888
     * are retryable.
     */
    private static final Map<String, Verdict> VERDICTS = Map.ofEntries(
            Map.entry("ERR_BAD_REQUEST", new Verdict(false,
                    "The recording could not be filed as it was described.")),
            Map.entry("ERR_COVER_FORMAT", new Verdict(false,
                    "This picture cannot be a cover: use a JPEG, PNG, WebP or GIF image.")),
            Map.entry("ERR_NOT_MULTIPART", new Verdict(false,
                    "The recording could not be filed as it was described.")),
            Map.entry("ERR_FORBIDDEN", new Verdict(false,
                    "You do not have access to file a recording here.")),
            Map.entry("ERR403", new Verdict(false,
                    "You do not have access to file a recording here.")),
            Map.entry("ERR_NOT_FOUND", new Verdict(false,
                    "The recording this belongs to no longer exists.")),
            Map.entry("ROOM_NOT_FOUND", new Verdict(false,
                    "The call this recording belongs to no longer exists.")),
            Map.entry("RECORDING_NOT_FOUND", new Verdict(false,
                    "This recording no longer exists on the server.")),
            Map.entry("ERR_FILE_TOO_LARGE", new Verdict(false,
                    "The recording is larger than this server accepts.")),
            Map.entry("ERR507", new Verdict(false,
                    "There is no storage space left for this recording.")),
            Map.entry("LIVEKIT_DISABLED", new Verdict(false,
                    "Recording is switched off on this server.")),
            // Решения по правам не меняются повторными запросами.
            Map.entry("ERR_RECORDING_NOT_ALLOWED", new Verdict(false,
                    "Only the organizer can start recording in this conversation.")),
            Map.entry("ERR_RECORDING_HOST_ONLY", new Verdict(false,
                    "The organizer allows only themselves to record this meeting.")),
            Map.entry("ERR_RECORDING_DISABLED", new Verdict(false,
                    "The organizer turned recording off for this meeting.")),
            Map.entry("ERR_RECORDING_STOP_FORBIDDEN", new Verdict(false,
                    "Only the person who started the recording or the organizer can stop it.")),

            // Временные сбои: повтор имеет смысл.
            Map.entry("ERR_UPLOAD", new Verdict(true,
                    "The recording could not be sent just now.")),
            Map.entry("ERR03", new Verdict(true,
                    "The recording service did not answer just now.")),
            Map.entry("ERR_VIDEO_INIT", new Verdict(true,
                    "The recording could not be started just now.")),
            Map.entry("ERR_STATUS", new Verdict(true,
                    "The recording status could not be read just now.")),
            Map.entry("ERR_UNEXPECTED", new Verdict(true,
                    "The recording could not be sent just now.")),
            // Rate-limit: повтор позже.
            Map.entry("ERR888", new Verdict(true,
                    "Too many requests — the recording will be sent shortly."))
    );

    /**
     * Можно ли повторить попытку для данного кода.
     * @return {@code null}, если код неизвестен.
     */
    public static Boolean isRetryable(String code) {
        // Returns a Boolean rather than a boolean so that an unknown code gives null instead of a
        // false that would read as do-not-retry. A null code throws NullPointerException, because
        // this immutable map rejects null lookups.
        Verdict verdict = VERDICTS.get(code);
        return verdict == null ? null : verdict.retryable();
    }

    /** Короткая фраза для пользователя, {@code null} для незнакомого кода. */
    public static String userMessage(String code) {
        // Same table lookup as isRetryable, so a code listed there always has a non-null message.
        Verdict verdict = VERDICTS.get(code);
        return verdict == null ? null : verdict.userMessage();
    }

    /**
     * Тело ошибки с признаком {@code retryable} и фразой для пользователя по коду.
     */
    public static ApiErrorResponse error(String code, String message) {
        // The caller's message and code go into the body unchanged; the retry flag and user
        // sentence are then looked up by code. Example: ERR888 gives retryable true and the Too
        // many requests sentence, while an unlisted code leaves both null.
        ApiErrorResponse response = new ApiErrorResponse(false, message, code);
        response.setRetryable(isRetryable(code));
        response.setUserMessage(userMessage(code));
        return response;
    }
}
