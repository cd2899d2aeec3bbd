package com.eldanix.service.podcast;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Abstraction over OpenAI-style chat and TTS.
 */
public interface PodcastAiClient {

    boolean isConfigured();

    /**
     * The worker accepts a null or blank script here and falls back to the job title.
     */
    String generateScript(Payer payer, String contentHtml, String title, String languageBcp47);

    byte[] synthesizeMp3(Payer payer, String text, String voiceId, double speed);

    /**
     * Synthesizes dialogue segments into a single MP3.
     *
     * @param speed playback rate multiplier.
     * @param progress progress callback: (doneSegments, totalSegments).
     */
    byte[] synthesizeDialogueMp3(Payer payer,
                                 List<DialogueSegment> segments,
                                 String hostVoice,
                                 String expertVoice,
                                 double speed,
                                 java.util.function.BiConsumer<Integer, Integer> progress);

    /**
     * Names the user and page each AI call is made for. The worker builds it from the job's userId
     * and pageId.
     */
    record Payer(UUID userId, UUID pageId) {
    }

    /** One speaker turn with the text to be spoken. */
    final class DialogueSegment {
        public enum Speaker { HOST, EXPERT }
        private final Speaker speaker;
        private final String text;
        /**
         * Speaker and text are stored as given, with no null or blank check.
         */
        public DialogueSegment(Speaker speaker, String text) {
            this.speaker = speaker;
            this.text = text;
        }
        public Speaker getSpeaker() {
            return speaker;
        }
        public String getText() {
            return text;
        }
    }
}
