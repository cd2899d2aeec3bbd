/*
 * Contract for turning a recorded audio file into text for a given language and user, where
 * failure to reach the transcriber is reported by throwing Unavailable.
 */
package com.eldanix.carecall;

import java.nio.file.Path;
import java.util.UUID;

public interface CareAudioTranscriber {
    String transcribe(Path audio, String lang, UUID userId);

    /** Транскрибер недоступен; непроверяемое исключение. */
    final class Unavailable extends RuntimeException {
        public Unavailable(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
