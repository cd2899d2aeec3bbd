/*
 * Sends audio to a speech-to-text HTTP endpoint and turns the replies into timed subtitle segments
 * and WebVTT text, with a separate single-request path for transcription with speakers. On the
 * aligned path, the provider, URL, model, key and response format are resolved once from
 * properties and the registry route. The media is then split into prepared chunks, and each chunk
 * is either read back from a durable checkpoint or posted as a multipart request under a
 * coordinator lease, with one retry on a configured fallback endpoint. Chunk replies are parsed,
 * shifted by the chunk start, and cut where a segment's midpoint falls in the chunk's leading
 * overlap. Spend is reserved up front for the whole audio, settled per freshly transcribed chunk,
 * marked failed on error and always closed.
 */
package com.eldanix.ai;

import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiSpend;
import com.eldanix.service.TranscriptionChunkCheckpointService;
import com.eldanix.video.WebVttUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class OpenAiAudioTranscriptionClient {

    private static final Logger log = LoggerFactory.getLogger(OpenAiAudioTranscriptionClient.class);

    /**
     * Last-resort endpoint, used only when no explicit URL is set, the provider is not
     * local-whisper and the registry supplies no stop.
     */
    @Value("${openai.audio.transcriptions.url:https://api.openai.com/v1/audio/transcriptions}")
    private String transcriptionsUrl;

    /**
     * Raw provider name; read only through getTranscriptionProvider, which maps aliases and blank
     * to canonical names.
     */
    @Value("${video.subtitles.transcription.provider:openai}")
    private String transcriptionProvider;

    /**
     * When non-blank, this URL wins over every other source in resolveTranscriptionsUrl, for every
     * provider.
     */
    @Value("${video.subtitles.transcription.url:}")
    private String configuredTranscriptionsUrl;

    @Value("${video.subtitles.transcription.api-key:}")
    private String configuredTranscriptionApiKey;

    @Value("${video.subtitles.transcription.model:}")
    private String configuredTranscriptionModel;

    @Value("${video.subtitles.transcription.language:}")
    private String configuredTranscriptionLanguage;

    /**
     * Adds vad_filter=true only for the local-whisper and fallback providers on the chunked path,
     * but for every request on the diarized path.
     */
    @Value("${video.subtitles.transcription.vad-filter:false}")
    private boolean transcriptionVadFilter;

    /**
     * Used only after a primary chunk request fails with a retryable error, and only if it differs
     * from the primary URL after trimming.
     */
    @Value("${video.subtitles.transcription.fallback.url:}")
    private String fallbackTranscriptionsUrl;

    @Value("${video.subtitles.transcription.fallback.model:}")
    private String fallbackTranscriptionModel;

    @Value("${video.subtitles.transcription.fallback.api-key:}")
    private String fallbackTranscriptionApiKey;

    /**
     * Both the model key used to look up the registry route and the default model for the openai
     * provider when the route has no stop.
     */
    @Value("${video.subtitles.ai.model.whisper:whisper-1}")
    private String whisperModel;

    @Value("${video.subtitles.ai.model.diarize:gpt-4o-transcribe-diarize}")
    private String diarizeModel;

    /**
     * A non-blank value marks diarization as self-hosted, which changes both the endpoint and the
     * key rules in transcribeDiarized.
     */
    @Value("${video.subtitles.diarization.url:}")
    private String configuredDiarizationUrl;

    @Value("${video.subtitles.diarization.api-key:}")
    private String configuredDiarizationApiKey;

    /**
     * Upper bound in bytes for a prepared chunk before upload; zero or a negative value turns the
     * check off.
     */
    @Value("${video.subtitles.ai.maxSourceBytes:${VIDEO_SUBTITLES_AI_MAX_SOURCE_BYTES:26214400}}")
    private long maxPreparedChunkBytes;

    private final RestTemplate restTemplate;
    private final TranscriptionAudioPreparer audioPreparer;
    private final TranscriptionWorkCoordinator workCoordinator;
    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiRouter router;

    /**
     * Optional bean; when it is absent, every chunk is sent upstream and no ready or failed state
     * is recorded.
     */
    @Autowired(required = false)
    private TranscriptionChunkCheckpointService chunkCheckpointService;

    public OpenAiAudioTranscriptionClient(TranscriptionAudioPreparer audioPreparer,
                                          TranscriptionWorkCoordinator workCoordinator,
                                          AiSpend spend, AiEstimate estimate,
                                          AiRouter router,
                                          @Value("${video.subtitles.transcription.connect-timeout-ms:5000}") int connectTimeoutMs,
                                          @Value("${video.subtitles.transcription.read-timeout-ms:600000}") int readTimeoutMs) {
        this.audioPreparer = audioPreparer;
        this.workCoordinator = workCoordinator;
        this.spend = spend;
        this.estimate = estimate;
        this.router = router;
        // Timeouts are clamped to minimums inside createTranscriptionRestTemplate, so small
        // configured values cannot make requests fail almost at once.
        this.restTemplate = createTranscriptionRestTemplate(connectTimeoutMs, readTimeoutMs);
    }

    /**
     * The budget owner of a transcription call.
     */
    public record Payer(UUID workspaceId, UUID userId) {
        /**
         * Stands in for a null payer so that the reservation context is always built from a
         * non-null record with null ids.
         */
        public static final Payer NONE = new Payer(null, null);
    }

    /**
     * Runs the full chunked, billed pipeline and keeps only the rendered WebVTT, dropping the
     * segments and the detected language.
     */
    public String transcribeToVtt(Path mediaFile, String apiKey, String language, Payer payer) {
        return transcribeAligned(mediaFile, apiKey, language, payer).vtt();
    }

    /**
     * The requested language, or the configured default language when none is requested.
     */
    public String effectiveRequestedLanguage(String language) {
        // Example: " fr " gives "fr"; null or blank gives the trimmed configured default, or ""
        // when none is configured.
        return normalized(language).isBlank() ? normalized(configuredTranscriptionLanguage) : language.trim();
    }

    public AlignedTranscription transcribeAligned(Path mediaFile, String apiKey, String language, Payer payer) {
        // Checked before any resolution, so a null file fails without touching the registry or
        // billing.
        if (mediaFile == null) {
            throw new IllegalArgumentException("mediaFile is required");
        }
        String provider = getTranscriptionProvider();
        String url = resolveTranscriptionsUrl(provider);
        String model = resolveTranscriptionModel(provider);
        String authKey = resolveTranscriptionApiKey(provider, apiKey);
        String responseFormat = responseFormatFor(provider, model);
        String requestLanguage = effectiveRequestedLanguage(language);
        // Only the openai provider demands a key here; local-whisper always resolves to a
        // non-blank key, and other providers may run without one.
        if ("openai".equals(provider) && (authKey == null || authKey.isBlank())) {
            throw new IllegalArgumentException("apiKey is required");
        }
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("transcriptionsUrl is required");
        }

        List<AlignedSegment> combined = new ArrayList<>();
        String detectedLanguage = null;
        // The prepared batch is closed after billing is closed, so chunk files stay available
        // through every upload and retry.
        try (TranscriptionAudioPreparer.PreparedAudioBatch prepared = audioPreparer.prepareBatch(mediaFile)) {
            List<TranscriptionAudioPreparer.PreparedChunk> chunks = prepared.chunks();
            // Reserves against the sum of all chunk durations before any request, so the budget
            // check sees the whole job at once.
            AiSpend.Reservation billing = openBilling(payer, model, audioSecondsOf(chunks));
            try {
                for (TranscriptionAudioPreparer.PreparedChunk chunk : chunks) {
                    ChunkResponse resp = transcribeChunk(chunk, url, model, authKey,
                            requestLanguage, provider, responseFormat, chunks.size());
                    // Checkpointed chunks cost nothing now, so they are not settled; settlement
                    // uses the model that actually answered, which differs after a fallback.
                    if (!resp.reused()) {
                        settle(billing, resp.model(), secondsOf(chunk));
                    }
                    TranscriptionResponseAdapter.Transcript parsed = TranscriptionResponseAdapter.parse(
                            resp.payload(), resp.responseFormat());
                    // The first chunk that reports a non-blank language decides it for the whole
                    // transcription; later chunks cannot override it.
                    if (detectedLanguage == null && !parsed.detectedLanguage().isBlank()) {
                        detectedLanguage = parsed.detectedLanguage();
                    }
                    // Uses the offsets returned in the response, which for a reused chunk come
                    // from the checkpoint rather than the current chunk.
                    appendOwnedSegments(combined, parsed, resp.startMs(), resp.overlapMs());
                }
            } catch (RuntimeException failure) {
                // Records the failure on the reservation and then rethrows the same exception;
                // bookkeeping errors are attached to it as suppressed.
                failBilling(billing, failure);
                throw failure;
            } finally {
                closeBilling(billing);
            }
        }
        // A blank speaker becomes null in the cue, while the AlignedSegment list keeps the blank
        // string.
        List<WebVttUtils.Cue> cues = combined.stream()
                .map(segment -> new WebVttUtils.Cue(segment.startSec(), segment.endSec(),
                        segment.text(), segment.speaker().isBlank() ? null : segment.speaker()))
                .toList();
        return new AlignedTranscription(WebVttUtils.fromCues(cues), List.copyOf(combined),
                detectedLanguage);
    }

    /**
     * Parses a WebVTT payload and appends its cues shifted to absolute time, using the same
     * overlap rule as appendOwnedSegments.
     */
    static void appendOwnedCues(List<WebVttUtils.Cue> target, String payload, long startMs, long overlapMs) {
        appendOwnedTranscript(target, TranscriptionResponseAdapter.parse(payload, "vtt"), startMs, overlapMs);
    }

    private static void appendOwnedTranscript(List<WebVttUtils.Cue> target,
                                              TranscriptionResponseAdapter.Transcript transcript,
                                              long startMs, long overlapMs) {
        // Segment times are relative to the chunk; adding the chunk start in seconds makes them
        // relative to the whole media.
        double offset = startMs / 1000.0;
        // Audio before this point is the overlap repeated from the previous chunk; the previous
        // chunk already owns it.
        double ownedStart = (startMs + overlapMs) / 1000.0;
        for (TranscriptionResponseAdapter.Segment segment : transcript.segments()) {
            WebVttUtils.Cue absolute = new WebVttUtils.Cue(
                    segment.startSec() + offset, segment.endSec() + offset, segment.text(),
                    segment.speaker().isBlank() ? null : segment.speaker());
            double midpoint = (absolute.startSec() + absolute.endSec()) / 2.0;
            // Example: startMs 60000 and overlapMs 2000 give ownedStart 62.0; a segment at 0.5–2.5
            // becomes 60.5–62.5 with midpoint 61.5 and is dropped, while 1.5–4.0 becomes 61.5–64.0
            // with midpoint 62.75 and is kept. With no overlap, every segment is kept.
            if (overlapMs == 0L || midpoint >= ownedStart) {
                target.add(absolute);
            }
        }
    }

    /**
     * Same ownership rule as appendOwnedTranscript, but builds AlignedSegment values and keeps the
     * speaker string unchanged.
     */
    private static void appendOwnedSegments(List<AlignedSegment> target,
                                            TranscriptionResponseAdapter.Transcript transcript,
                                            long startMs, long overlapMs) {
        double offset = startMs / 1000.0;
        double ownedStart = (startMs + overlapMs) / 1000.0;
        for (TranscriptionResponseAdapter.Segment segment : transcript.segments()) {
            double absoluteStart = segment.startSec() + offset;
            double absoluteEnd = segment.endSec() + offset;
            double midpoint = (absoluteStart + absoluteEnd) / 2.0;
            if (overlapMs == 0L || midpoint >= ownedStart) {
                target.add(new AlignedSegment(absoluteStart, absoluteEnd, segment.speaker(),
                        segment.text()));
            }
        }
    }

    private ChunkResponse transcribeChunk(TranscriptionAudioPreparer.PreparedChunk chunk, String url,
                                          String model,
                                          String authKey, String language, String provider,
                                          String responseFormat,
                                          int chunkCount) {
        Path mediaFile = chunk.path();
        // The checkpoint lookup comes before the lease, so reused chunks never wait for or hold a
        // work slot.
        if (chunkCheckpointService != null) {
            // The key covers the chunk file, provider, model, language, format, index and time
            // bounds, so changing any of them misses the cache.
            Optional<TranscriptionChunkCheckpointService.ReadyChunk> cached =
                    chunkCheckpointService.readyChunk(mediaFile, provider, model, language,
                            responseFormat, chunk.index(), chunk.startMs(), chunk.endMs(),
                            chunk.overlapMs());
            if (cached.isPresent()) {
                log.info("Reusing durable transcription checkpoint. provider={} chunk={}/{}",
                        provider, chunk.index() + 1, chunkCount);
                return new ChunkResponse(cached.get().payload(), cached.get().startMs(),
                        cached.get().overlapMs(), responseFormat, model, true);
            }
        }
        // The lease is held across the primary request and any fallback request, and released
        // before the failure is recorded.
        try (TranscriptionWorkCoordinator.Lease ignored = workCoordinator.acquire(chunkCount)) {
            try {
                ResponseEntity<String> upstream = transcribeChunkRequest(mediaFile, url, model, authKey,
                        language, provider, responseFormat, chunk.index());
                // The payload is persisted before returning, so a crash after this point lets a
                // rerun reuse the chunk instead of paying again.
                checkpointReady(chunk, provider, model, language, responseFormat, upstream.getBody());
                return new ChunkResponse(upstream.getBody(), chunk.startMs(), chunk.overlapMs(),
                        responseFormat, model, false);
            } catch (RestClientException primaryError) {
                String fallbackUrl = normalized(fallbackTranscriptionsUrl);
                // Falls back only for transport errors or 5xx replies, only when a fallback URL is
                // configured, and never back to the same URL.
                if (shouldFallback(primaryError) && !fallbackUrl.isBlank() && !fallbackUrl.equals(normalized(url))) {
                    log.warn("Primary transcription provider failed; trying configured fallback. provider={} chunk={} errorType={}",
                            provider, chunk.index(), primaryError.getClass().getSimpleName());
                    String fallbackModel = normalized(fallbackTranscriptionModel);
                    // The fallback provider always maps to the vtt format, so its reply is parsed
                    // as WebVTT regardless of the primary format.
                    String fallbackResponseFormat = responseFormatFor("fallback", fallbackModel);
                    ResponseEntity<String> upstream = transcribeChunkRequest(
                            mediaFile, fallbackUrl, fallbackModel, normalized(fallbackTranscriptionApiKey),
                            language, "fallback", fallbackResponseFormat, chunk.index());
                    // Stored under the fallback provider and model, not the primary ones used for
                    // the lookup above.
                    checkpointReady(chunk, "fallback", fallbackModel, language, fallbackResponseFormat,
                            upstream.getBody());
                    return new ChunkResponse(upstream.getBody(), chunk.startMs(), chunk.overlapMs(),
                            fallbackResponseFormat, fallbackModel, false);
                }
                // Client errors such as 4xx, or a missing fallback, propagate the original
                // exception unchanged.
                throw primaryError;
            }
        } catch (RuntimeException e) {
            if (chunkCheckpointService != null) {
                chunkCheckpointService.failed(mediaFile, provider, model, language, responseFormat,
                        e, chunk.index(), chunk.startMs(), chunk.endMs(), chunk.overlapMs());
            }
            throw e;
        }
    }

    private void checkpointReady(TranscriptionAudioPreparer.PreparedChunk chunk, String provider,
                                 String model, String language, String responseFormat,
                                 String payload) {
        // Blank payloads, including silent vtt chunks, are never stored as ready.
        if (chunkCheckpointService != null && payload != null && !payload.isBlank()) {
            chunkCheckpointService.ready(chunk.path(), provider, model, language, responseFormat, payload,
                    chunk.index(), chunk.startMs(), chunk.endMs(), chunk.overlapMs());
        }
    }

    /**
     * The reused flag decides whether billing is settled; the model and format tell the caller
     * which provider answered and how to parse the reply.
     */
    private record ChunkResponse(String payload, long startMs, long overlapMs,
                                 String responseFormat, String model, boolean reused) {
    }

    private static int secondsOf(TranscriptionAudioPreparer.PreparedChunk chunk) {
        // Example: startMs 0 and endMs 30500 give 30.5 s, rounded to 31; reversed bounds are
        // clamped to 0.
        return (int) Math.max(0L, Math.round((chunk.endMs() - chunk.startMs()) / 1000.0));
    }

    private static int audioSecondsOf(List<TranscriptionAudioPreparer.PreparedChunk> chunks) {
        int seconds = 0;
        for (TranscriptionAudioPreparer.PreparedChunk chunk : chunks) {
            seconds += secondsOf(chunk);
        }
        return seconds;
    }

    /**
     * Reserve the projected transcription spend. Returns null when no spend
     * tracking is wired.
     */
    private AiSpend.Reservation openBilling(Payer payer, String model, int audioSeconds) {
        // Without a spend bean, all billing helpers receive null and do nothing.
        if (spend == null) {
            return null;
        }
        Payer who = payer == null ? Payer.NONE : payer;
        // The estimate is based on whole minutes of audio.
        long estimated = estimate == null ? 0L
                : estimate.transcription(model, (int) Math.ceil(audioSeconds / 60.0));
        return spend.reserve(new AiSpend.Context(
                who.workspaceId(), who.userId(), "TRANSCRIPTION", model, estimated));
    }

    private static void settle(AiSpend.Reservation billing, String model, int audioSeconds) {
        if (billing != null) {
            billing.settle(model, AiSpend.Usage.audio(audioSeconds));
        }
    }

    private static void failBilling(AiSpend.Reservation billing, RuntimeException failure) {
        if (billing == null) {
            return;
        }
        try {
            // A failure while recording must not hide the transcription error, so it is attached
            // as suppressed and only its type is logged.
            billing.fail(failure.toString());
        } catch (RuntimeException bookkeeping) {
            failure.addSuppressed(bookkeeping);
            log.warn("Transcription failure was not recorded in AI usage: {}",
                    bookkeeping.getClass().getSimpleName());
        }
    }

    /** Releases the reservation, if any. */
    private static void closeBilling(AiSpend.Reservation billing) {
        if (billing != null) {
            billing.close();
        }
    }

    private ResponseEntity<String> transcribeChunkRequest(Path mediaFile, String url, String model,
                                                         String authKey, String language,
                                                         String provider, String responseFormat,
                                                         int chunkIndex) {
        // The size is checked before the multipart body is built, so an oversized chunk fails
        // without any network call.
        validatePreparedChunkSize(mediaFile, chunkIndex);
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new FileSystemResource(mediaFile.toFile()));
        // A blank model is omitted from the form instead of being sent empty, which is the case
        // for non-openai providers without a configured model.
        if (model != null && !model.isBlank()) {
            body.add("model", model);
        }
        addTranscriptionOptions(body, language, provider, model, responseFormat);

        ResponseEntity<String> resp = restTemplate.postForEntity(
                url,
                new HttpEntity<>(body, authMultipartHeaders(authKey)),
                String.class
        );
        // Rebuilds the response so callers receive the normalized body: an empty string for a
        // silent vtt chunk, never null.
        return ResponseEntity.status(resp.getStatusCode()).body(chunkPayload(resp, provider, chunkIndex, responseFormat));
    }

    static String chunkPayload(ResponseEntity<String> resp, String provider, int chunkIndex, String responseFormat) {
        // With the default RestTemplate error handler, 4xx and 5xx replies already throw before
        // this point; this check covers other non-2xx statuses and missing bodies.
        boolean missingBody = resp.getBody() == null;
        // Example: HTTP 200 with no body and format "VTT" is treated as a silent chunk and returns
        // ""; the same reply in verbose_json throws.
        boolean silentChunk = missingBody && "vtt".equals(normalized(responseFormat).toLowerCase());
        if (!resp.getStatusCode().is2xxSuccessful() || (missingBody && !silentChunk)) {
            throw new IllegalStateException("Audio transcription failed: provider=" + provider
                    + ", chunk=" + chunkIndex + ", HTTP " + resp.getStatusCode());
        }
        return missingBody ? "" : resp.getBody();
    }

    private void validatePreparedChunkSize(Path mediaFile, int chunkIndex) {
        if (maxPreparedChunkBytes <= 0L) {
            return;
        }
        try {
            long bytes = Files.size(mediaFile);
            if (bytes > maxPreparedChunkBytes) {
                throw new IllegalArgumentException("Prepared transcription chunk is too large: chunk=" + chunkIndex
                        + ", bytes=" + bytes + ", maxBytes=" + maxPreparedChunkBytes);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to inspect prepared transcription chunk " + chunkIndex, e);
        }
    }

    /**
     * Package-level entry point that derives the response format itself, so callers cannot pair a
     * model with a format it does not support.
     */
    void addTranscriptionOptions(MultiValueMap<String, Object> body, String language, String provider,
                                 String model) {
        addTranscriptionOptions(body, language, provider, model, responseFormatFor(provider, model));
    }

    private void addTranscriptionOptions(MultiValueMap<String, Object> body, String language, String provider,
                                         String model, String responseFormat) {
        TranscriptionProviderCapabilities capabilities = capabilitiesFor(provider, model);
        // Refuses models whose replies carry no segment times, because the subtitle pipeline
        // cannot align their text.
        if (!capabilities.supportsSegmentTimestamps()) {
            throw new IllegalArgumentException("TRANSCRIPTION_MODEL_HAS_NO_TIMESTAMPS: model=" + normalized(model)
                    + " cannot produce aligned subtitles; configure whisper-1 or local-whisper");
        }
        if (!capabilities.responseFormats().contains(responseFormat)) {
            throw new IllegalArgumentException("TRANSCRIPTION_RESPONSE_FORMAT_UNSUPPORTED: model=" + normalized(model)
                    + ", responseFormat=" + responseFormat);
        }
        body.add("response_format", responseFormat);
        // verbose_json gives segment times only when segment granularity is requested explicitly.
        if ("verbose_json".equals(responseFormat)) {
            body.add("timestamp_granularities[]", "segment");
        }
        if ("diarized_json".equals(responseFormat)) {
            body.add("chunking_strategy", "auto");
        }
        // A temperature of 0 is sent on every request.
        body.add("temperature", "0");
        if (language != null && !language.trim().isBlank()) {
            body.add("language", language.trim());
        }
        if (transcriptionVadFilter && ("local-whisper".equals(provider) || "fallback".equals(provider))) {
            // Provider extension; only sent to the local and fallback providers.
            body.add("vad_filter", "true");
        }
    }

    static TranscriptionProviderCapabilities capabilitiesFor(String provider, String model) {
        String normalizedProvider = normalized(provider).toLowerCase();
        String normalizedModel = normalized(model).toLowerCase();
        // Whisper-style handling covers the local and fallback providers, a blank model, and the
        // whisper-1 model on any provider.
        boolean selfHostedWhisper = "local-whisper".equals(normalizedProvider)
                || "fallback".equals(normalizedProvider)
                || normalizedModel.isBlank()
                || "whisper-1".equals(normalizedModel);
        if (selfHostedWhisper) {
            // The local and fallback providers are limited to vtt; whisper-1 on other providers
            // also allows verbose_json, which responseFormatFor then prefers.
            return new TranscriptionProviderCapabilities(true, true, false, false,
                    "local-whisper".equals(normalizedProvider) || "fallback".equals(normalizedProvider)
                            ? Set.of("vtt") : Set.of("verbose_json", "vtt"));
        }
        // Any model name containing "diarize" supports speakers and is limited to diarized_json.
        if (normalizedModel.contains("diarize")) {
            return new TranscriptionProviderCapabilities(false, true, false, true,
                    Set.of("diarized_json"));
        }
        // These models report no segment timestamps, so both option building and format selection
        // reject them.
        if (normalizedModel.startsWith("gpt-4o-transcribe")) {
            return new TranscriptionProviderCapabilities(false, false, false, false, Set.of("json"));
        }
        return new TranscriptionProviderCapabilities(false, false, false, false, Set.of("json"));
    }

    public static String responseFormatFor(String provider, String model) {
        TranscriptionProviderCapabilities capabilities = capabilitiesFor(provider, model);
        if (!capabilities.supportsSegmentTimestamps()) {
            throw new IllegalArgumentException("TRANSCRIPTION_MODEL_HAS_NO_TIMESTAMPS: model=" + normalized(model)
                    + " cannot produce aligned subtitles; configure whisper-1, diarize, or local-whisper");
        }
        // Formats are tried in a fixed order: diarized_json first, then verbose_json, then vtt.
        if (capabilities.responseFormats().contains("diarized_json")) {
            return "diarized_json";
        }
        if (capabilities.responseFormats().contains("verbose_json")) {
            return "verbose_json";
        }
        if (capabilities.responseFormats().contains("vtt")) {
            return "vtt";
        }
        throw new IllegalArgumentException("TRANSCRIPTION_RESPONSE_FORMAT_UNSUPPORTED: model=" + normalized(model));
    }

    static boolean shouldFallback(RestClientException error) {
        // True for errors that carry no HTTP status, such as connection failures or timeouts, and
        // for 5xx replies; false for 4xx replies.
        return !(error instanceof HttpStatusCodeException statusError)
                || statusError.getStatusCode().is5xxServerError();
    }

    private static String firstNonBlank(String preferred, String fallback) {
        String value = normalized(preferred);
        // The fallback value is returned as given, without trimming or a blank check.
        return value.isBlank() ? fallback : value;
    }

    private static String normalized(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Endpoint for diarized transcription: the dedicated diarization endpoint
     * when one is configured, otherwise the transcription endpoint. Empty when
     * no endpoint is configured at all.
     */
    public String resolveDiarizationUrl() {
        String configured = normalized(configuredDiarizationUrl);
        if (!configured.isBlank()) {
            return configured;
        }
        return resolveTranscriptionsUrl(getTranscriptionProvider());
    }

    public boolean isDiarizationConfigured() {
        if (!normalized(configuredDiarizationUrl).isBlank()) {
            return true;
        }
        // A local-whisper provider counts as configured for diarization only through the dedicated
        // diarization URL.
        return !isLocalWhisperProvider() && !resolveTranscriptionsUrl(getTranscriptionProvider()).isBlank();
    }

    /**
     * Transcription with speaker attribution in one pass. Throws when no key is
     * available for the hosted diarization endpoint.
     */
    public DiarizedTranscription transcribeDiarized(Path mediaFile, String apiKey, String language,
                                                    Payer payer) {
        if (mediaFile == null) {
            throw new IllegalArgumentException("mediaFile is required");
        }
        String diarizationUrl = resolveDiarizationUrl();
        if (diarizationUrl.isBlank()) {
            throw new IllegalStateException(
                    "Diarized transcription has no endpoint; set video.subtitles.diarization.url");
        }
        // Keyed on the dedicated endpoint, not the key: a self-hosted
        // diarization service may legitimately require none.
        boolean selfHosted = !normalized(configuredDiarizationUrl).isBlank();
        String effectiveKey = selfHosted
                ? firstNonBlank(configuredDiarizationApiKey, apiKey)
                : apiKey;
        // The hosted path uses only the caller's key; the registry and configured transcription
        // keys are not consulted here.
        if (!selfHosted && (effectiveKey == null || effectiveKey.isBlank())) {
            throw new IllegalArgumentException("apiKey is required");
        }

        // The reservation is opened with zero seconds because the audio length is known only from
        // the parsed reply.
        AiSpend.Reservation billing = openBilling(payer, diarizeModel, 0);
        ResponseEntity<String> resp;
        // The lease is taken before preparation; both are released before the status check and
        // parsing.
        try (TranscriptionWorkCoordinator.Lease ignored = workCoordinator.acquire(1);
             TranscriptionAudioPreparer.PreparedAudio prepared = audioPreparer.prepare(mediaFile)) {
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("file", new FileSystemResource(prepared.path().toFile()));
            body.add("model", diarizeModel);
            body.add("response_format", "diarized_json");
            body.add("chunking_strategy", "auto");
            body.add("temperature", "0");
            if (language != null && !language.trim().isBlank()) {
                body.add("language", language.trim());
            }
            // On this path the flag applies to every endpoint, not only the local and fallback
            // providers.
            if (transcriptionVadFilter) {
                // Provider extension.
                body.add("vad_filter", "true");
            }
            resp = restTemplate.postForEntity(diarizationUrl,
                    new HttpEntity<>(body, authMultipartHeaders(effectiveKey)), String.class);
        } catch (RuntimeException failure) {
            failBilling(billing, failure);
            throw failure;
        }
        // A non-2xx status or missing body is recorded as a billing failure before the exception
        // is thrown.
        if (!resp.getStatusCode().is2xxSuccessful() || resp.getBody() == null) {
            IllegalStateException refused = new IllegalStateException(
                    "Diarized transcription failed: HTTP " + resp.getStatusCode()
                            + " at " + diarizationUrl);
            failBilling(billing, refused);
            throw refused;
        }
        TranscriptionResponseAdapter.Transcript parsed = TranscriptionResponseAdapter.parse(
                resp.getBody(), "diarized_json");
        // Settlement uses the duration the service reports, rounded and clamped to at least 0, not
        // the local file length.
        settle(billing, diarizeModel, (int) Math.max(0L, Math.round(parsed.durationSec())));
        closeBilling(billing);
        // A blank detected language is returned as null so callers can test for absence.
        return new DiarizedTranscription(parsed.durationSec(), parsed.text(),
                parsed.segments().stream().map(segment -> new DiarizedSegment(
                        segment.startSec(), segment.endSec(), segment.speaker(), segment.text())).toList(),
                parsed.detectedLanguage().isBlank() ? null : parsed.detectedLanguage(),
                parsed.speakerProfiles().stream().map(profile -> new SpeakerVoiceProfile(
                        profile.speaker(), profile.embedding(), profile.speechMs(),
                        profile.sampleCount(), profile.quality())).toList(),
                parsed.embeddingModel(), parsed.embeddingVersion());
    }

    private HttpHeaders authMultipartHeaders(String apiKey) {
        HttpHeaders headers = new HttpHeaders();
        // A blank key sends no Authorization header, which the self-hosted and local endpoints
        // rely on.
        if (apiKey != null && !apiKey.isBlank()) {
            headers.setBearerAuth(apiKey);
        }
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return headers;
    }

    private static RestTemplate createTranscriptionRestTemplate(int connectTimeoutMs, int readTimeoutMs) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Example: a configured connect timeout of 500 ms becomes 1000 ms, and a read timeout of
        // 10000 ms becomes 30000 ms.
        requestFactory.setConnectTimeout(Math.max(1_000, connectTimeoutMs));
        requestFactory.setReadTimeout(Math.max(30_000, readTimeoutMs));
        return new RestTemplate(requestFactory);
    }

    public boolean isLocalWhisperProvider() {
        return "local-whisper".equals(getTranscriptionProvider());
    }

    public boolean isLocalWhisperConfigured() {
        return isLocalWhisperProvider() && !resolveTranscriptionsUrl(getTranscriptionProvider()).isBlank();
    }

    /** Resolved API key for the current provider, without a caller-supplied key. */
    public String getConfiguredTranscriptionApiKey() {
        // Passing null skips the caller key, so this yields the local-whisper key or the registry
        // stop key.
        return resolveTranscriptionApiKey(getTranscriptionProvider(), null);
    }

    public String currentProvider() {
        return getTranscriptionProvider();
    }

    public String currentModel() {
        return resolveTranscriptionModel(getTranscriptionProvider());
    }

    private String getTranscriptionProvider() {
        String raw = transcriptionProvider == null ? "" : transcriptionProvider.trim().toLowerCase();
        return switch (raw) {
            // Example: " Faster-Whisper " maps to local-whisper, blank maps to openai, and an
            // unknown name such as "custom" is kept in lower case.
            case "local", "whisper", "faster-whisper", "local-whisper" -> "local-whisper";
            case "openai", "" -> "openai";
            default -> raw;
        };
    }

    /** The stop the registry chose for whisper — present only when one is wired. */
    private Stop registryStop() {
        if (router == null) {
            return null;
        }
        Route route = router.resolve(AiFeature.TRANSCRIPTION, whisperModel);
        // Only the first stop of the route is used; an empty route behaves like having no router.
        return route.stops().isEmpty() ? null : route.stops().getFirst();
    }

    private String resolveTranscriptionsUrl(String provider) {
        String configured = configuredTranscriptionsUrl == null ? "" : configuredTranscriptionsUrl.trim();
        // An explicit URL overrides the local default, the registry stop and the default endpoint
        // alike.
        if (!configured.isBlank()) {
            return configured;
        }
        if ("local-whisper".equals(provider)) {
            // Default local whisper endpoint; video.subtitles.transcription.url overrides it.
            return "http://whisper:8000/v1/audio/transcriptions";
        }
        // Reached for openai and any unknown provider name; the stop builds its endpoint from the
        // given path.
        Stop stop = registryStop();
        if (stop != null) {
            return stop.endpoint("/audio/transcriptions");
        }
        return transcriptionsUrl == null ? "" : transcriptionsUrl.trim();
    }

    private String resolveTranscriptionModel(String provider) {
        String configured = configuredTranscriptionModel == null ? "" : configuredTranscriptionModel.trim();
        if (!configured.isBlank()) {
            return configured;
        }
        // Providers other than openai get a blank model unless one is configured, so no model
        // field is sent for them.
        if (!"openai".equals(provider)) {
            return "";
        }
        Stop stop = registryStop();
        return stop == null ? whisperModel : stop.modelId();
    }

    private String resolveTranscriptionApiKey(String provider, String apiKey) {
        if ("local-whisper".equals(provider)) {
            String configured = configuredTranscriptionApiKey == null ? "" : configuredTranscriptionApiKey.trim();
            // Local whisper always receives a non-blank key, and the literal provider name is used
            // when none is configured.
            return configured.isBlank() ? "local-whisper" : configured;
        }
        String own = apiKey == null ? "" : apiKey.trim();
        // A caller-supplied key takes precedence over the registry stop key for every provider
        // except local-whisper.
        if (!own.isBlank()) {
            return own;
        }
        Stop stop = registryStop();
        return stop == null || stop.apiKey() == null ? "" : stop.apiKey().trim();
    }

    public record DiarizedTranscription(double durationSec, String text,
                                        List<DiarizedSegment> segments, String detectedLanguage,
                                        List<SpeakerVoiceProfile> speakerProfiles,
                                        String embeddingModel, int embeddingVersion) {
        /**
         * Shorter constructors fill in no language, no speaker profiles, a blank embedding model
         * and version 0.
         */
        public DiarizedTranscription(double durationSec, String text, List<DiarizedSegment> segments) {
            this(durationSec, text, segments, null);
        }

        public DiarizedTranscription(double durationSec, String text, List<DiarizedSegment> segments,
                                     String detectedLanguage) {
            this(durationSec, text, segments, detectedLanguage, List.of(), "", 0);
        }
    }

    public record SpeakerVoiceProfile(String speaker, float[] embedding, long speechMs,
                                      int sampleCount, double quality) {
    }

    public record DiarizedSegment(double startSec, double endSec, String speaker, String text) {
    }

    /**
     * Parsed, chunk-offset-normalized transcript together with its WebVTT rendering.
     */
    public record AlignedTranscription(String vtt, List<AlignedSegment> segments, String detectedLanguage) {
        public AlignedTranscription(String vtt, List<AlignedSegment> segments) {
            this(vtt, segments, null);
        }
    }

    public record AlignedSegment(double startSec, double endSec, String speaker, String text) {
    }

    /**
     * Only supportsSegmentTimestamps and responseFormats are read by the shown code; the other
     * flags are carried in the record.
     */
    record TranscriptionProviderCapabilities(boolean supportsPrompt, boolean supportsSegmentTimestamps,
                                             boolean supportsWordTimestamps, boolean supportsDiarization,
                                             Set<String> responseFormats) {
    }

}
