/*
 * Turns an audio file into plain text. It resolves the user's OpenAI key and, when an AiPayer bean
 * is present, the paying workspace. It sends the audio for aligned transcription and joins the
 * trimmed, non-blank segment texts with single spaces. Any RuntimeException, including one from
 * the key or workspace lookup, is rethrown as Unavailable.
 */
package com.eldanix.carecall;

import com.eldanix.ai.OpenAiAudioTranscriptionClient;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.aigate.AiPayer;

import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** Speech recognizer backed by {@link OpenAiAudioTranscriptionClient}. Any failure is
 *  reported as {@link CareAudioTranscriber.Unavailable}. */
@Component
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class PlatformCareAudioTranscriber implements CareAudioTranscriber {

    private final OpenAiAudioTranscriptionClient client;
    private final OpenAiKeyResolver keys;
    @Autowired(required = false) AiPayer payers;

    public PlatformCareAudioTranscriber(OpenAiAudioTranscriptionClient client,
                                        OpenAiKeyResolver keys) {
        this.client = client;
        this.keys = keys;
    }

    @Override
    public String transcribe(Path audio, String language, UUID userId) {
        try {
            // When no key resolves, an empty string is passed on to the client.
            String apiKey = keys.resolve(userId, null).orElse("");
            // The payer bean is optional. Without it the workspace is null, and the Payer carries
            // only the user id.
            UUID workspace = payers == null
                    ? null : payers.workspaceOf(userId, null);
            // The language is cut to at most two characters, so "en-US" becomes "en", while "e"
            // and "" pass through unchanged.
            OpenAiAudioTranscriptionClient.AlignedTranscription result =
                    client.transcribeAligned(audio, apiKey,
                            language == null
                                    ? null : language.substring(0, Math.min(2, language.length())),
                            new OpenAiAudioTranscriptionClient.Payer(workspace, userId));
            // Only the text of the segments is used.
            String text = result.segments().stream()
                    .map(OpenAiAudioTranscriptionClient.AlignedSegment::text)
                    .filter(t -> t != null && !t.isBlank())
                    .map(String::trim)
                    .collect(Collectors.joining(" "));
            // When every segment is null or blank, the result is an empty string.
            return text.trim();
        } catch (RuntimeException failed) {
            throw new Unavailable("Speech recognition is unavailable on this node", failed);
        }
    }
}
