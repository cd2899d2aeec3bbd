/*
 * Sends a media file's prepared audio as a multipart upload to a voiceprint service and reads back
 * one voice embedding. resolveUrl chooses the endpoint, and capture gets the audio from
 * TranscriptionAudioPreparer and posts it with the headers built by headers. The response body
 * goes to parse, which maps the JSON onto a Voiceprint. A null file, an unresolved endpoint, a
 * non-2xx or bodiless answer, and any exception all give an empty Optional.
 */
package com.eldanix.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Captures a voice signature from a media file.
 *
 * Posts the prepared audio to the {@code /v1/audio/voiceprint} endpoint, either configured
 * explicitly or derived from the diarization transcription URL.
 *
 * Failure is absorbed: capture returns an empty result instead of throwing.
 */
@Component
public class VoiceprintClient {

    private static final Logger log = LoggerFactory.getLogger(VoiceprintClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TRANSCRIPTIONS_PATH = "/v1/audio/transcriptions";
    private static final String VOICEPRINT_PATH = "/v1/audio/voiceprint";

    private final OpenAiAudioTranscriptionClient transcriptionClient;
    private final TranscriptionAudioPreparer audioPreparer;
    private final RestTemplate restTemplate;

    /** Explicit voiceprint endpoint; empty = derive it from the diarization URL. */
    @Value("${video.subtitles.diarization.voiceprint-url:}")
    private String configuredVoiceprintUrl;

    @Value("${video.subtitles.diarization.api-key:}")
    private String configuredDiarizationApiKey;

    @Value("${meeting.person.voice.capture.max-seconds:300}")
    private int maxSeconds;

    @Value("${meeting.person.voice.capture.read-timeout-ms:900000}")
    private int readTimeoutMs;

    public VoiceprintClient(OpenAiAudioTranscriptionClient transcriptionClient,
                            TranscriptionAudioPreparer audioPreparer,
                            @Value("${video.subtitles.transcription.connect-timeout-ms:5000}") int connectTimeoutMs,
                            @Value("${meeting.person.voice.capture.read-timeout-ms:900000}") int readTimeoutMs) {
        this.transcriptionClient = transcriptionClient;
        this.audioPreparer = audioPreparer;
        // Timeouts have floors: a 300 ms connect timeout becomes 1000 ms, and a 10000 ms read
        // timeout becomes 30000 ms.
        this.restTemplate = VoiceprintRestTemplates.create(
                Math.max(1000, connectTimeoutMs), Math.max(30000, readTimeoutMs));
    }

    /**
     * True when a voiceprint endpoint can be resolved.
     */
    public boolean isConfigured() {
        // Uses the same resolution as capture, so false here means capture returns empty without a
        // request.
        return !resolveUrl().isBlank();
    }

    /**
     * Takes one voice signature. Never throws: any failure yields an empty result.
     */
    public Optional<Voiceprint> capture(Path mediaFile) {
        String url = resolveUrl();
        if (mediaFile == null || url.isBlank()) {
            return Optional.empty();
        }
        // try-with-resources closes the prepared audio after the request, including when the
        // request or parsing fails.
        try (TranscriptionAudioPreparer.PreparedAudio prepared = audioPreparer.prepare(mediaFile)) {
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("file", new FileSystemResource(prepared.path().toFile()));
            // max_seconds is sent only when positive; 0 or a negative value sends no limit field.
            if (maxSeconds > 0) {
                body.add("max_seconds", String.valueOf(maxSeconds));
            }
            ResponseEntity<String> response = restTemplate.postForEntity(
                    url, new HttpEntity<>(body, headers()), String.class);
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                // Only the status and URL are logged, not the response body.
                log.warn("Voiceprint service answered HTTP {} at {}", response.getStatusCode(), url);
                return Optional.empty();
            }
            return parse(response.getBody());
        } catch (Exception e) {
            // Failures from audio preparation and from the request end here; only the exception
            // class and message are logged.
            log.warn("No voice print was taken; the meeting is unaffected. errorType={} error={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Needs only the raw body: a missing, non-array or empty embedding, or JSON that cannot be
     * read, gives an empty result.
     */
    static Optional<Voiceprint> parse(String payload) {
        try {
            JsonNode root = MAPPER.readTree(payload);
            JsonNode embedding = root.path("embedding");
            if (!embedding.isArray() || embedding.isEmpty()) {
                return Optional.empty();
            }
            List<Float> vector = new ArrayList<>(embedding.size());
            for (JsonNode value : embedding) {
                // Each value is read as a double and narrowed to float, so the vector's precision
                // is float.
                vector.add((float) value.asDouble());
            }
            float[] raw = new float[vector.size()];
            for (int i = 0; i < raw.length; i++) {
                raw[i] = vector.get(i);
            }
            // Absent fields take these defaults: speechMs 0, quality 0, dominantShare 1,
            // speakerCount 1, embeddingModel "" and embeddingVersion 0.
            return Optional.of(new Voiceprint(
                    raw,
                    root.path("speechMs").asLong(0L),
                    root.path("quality").asDouble(0d),
                    root.path("dominantShare").asDouble(1d),
                    root.path("speakerCount").asInt(1),
                    root.path("embeddingModel").asText(""),
                    root.path("embeddingVersion").asInt(0)));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    String resolveUrl() {
        // A non-blank explicit setting always wins, after trimming, and is returned without any
        // path check.
        String explicit = configuredVoiceprintUrl == null ? "" : configuredVoiceprintUrl.trim();
        if (!explicit.isBlank()) {
            return explicit;
        }
        String diarizationUrl = transcriptionClient.resolveDiarizationUrl();
        if (diarizationUrl == null || diarizationUrl.isBlank()) {
            return "";
        }
        String trimmed = diarizationUrl.trim();
        // The suffix match ignores case, so an upper-case transcriptions suffix is also replaced.
        // A trailing slash or query string stops the match and yields "".
        if (!trimmed.toLowerCase(Locale.ROOT).endsWith(TRANSCRIPTIONS_PATH)) {
            // Only the transcriptions path can be rewritten to the sibling voiceprint endpoint.
            return "";
        }
        // For example, ".../svc/v1/audio/transcriptions" becomes ".../svc/v1/audio/voiceprint";
        // the prefix before the suffix is kept unchanged.
        return trimmed.substring(0, trimmed.length() - TRANSCRIPTIONS_PATH.length()) + VOICEPRINT_PATH;
    }

    private HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        String apiKey = configuredDiarizationApiKey == null ? "" : configuredDiarizationApiKey.trim();
        if (!apiKey.isBlank()) {
            // A bearer token is set only when the diarization key is non-blank after trimming;
            // otherwise the request has no Authorization header.
            headers.setBearerAuth(apiKey);
        }
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return headers;
    }

    /**
     * @param embeddingModel   recogniser that produced the vector
     * @param embeddingVersion recogniser model version; 0 = absent
     */
    public record Voiceprint(float[] embedding,
                             long speechMs,
                             double quality,
                             double dominantShare,
                             int speakerCount,
                             String embeddingModel,
                             int embeddingVersion) {
    }
}
